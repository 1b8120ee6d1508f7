/*
 * Callback interface that receives an operation's result as a JSONObject.
 */
package com.solnonia.myplaysdk.app;

import org.json.JSONObject;

public interface OnCompleteListener {
	public void onComplete(JSONObject response);
}
