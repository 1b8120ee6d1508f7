// Stand-in for the carrier SSO app's client library (com.solnonia.android.ssoutil): the login
// answer, a return code and named extra values; not the vendor's code.
package com.solnonia.android.ssoutil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoginData {

	private final String retCode;
	private final Map<String, String> extraInfo;

	public LoginData(String retCode, Map<String, String> extraInfo) {
		this.retCode = retCode;
		this.extraInfo = extraInfo == null
				? Collections.<String, String>emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, String>(extraInfo));
	}

	public String getRetCode() {
		return retCode;
	}

	/**
	 * @return the value under key, or null when the answer has none
	 */
	public String getExtraInfo(String key) {
		return extraInfo.get(key);
	}
}
