/*
 * Parses the button bar configuration JSON into icon URLs, release numbers and a list of
 * ButtonModel entries sorted by sequence, and publishes the result as a static singleton.
 * ButtonModel reads the customer release from that singleton while it is being parsed.
 */
package com.solnonia.myplaysdk.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonBarModel {
	
	/**
	 * The last ButtonBarModel constructed wins; this stays null until the first one is built.
	 */
	private static ButtonBarModel instance;

	public static ButtonBarModel getInstance() {
		return instance;
	}
	
	private int totalRelease;
	private int customerRelease;
	private String floatIconUrl;
	private String floatIconOpenedUrl;
	private String closeIconUrl;
	List<ButtonModel> buttonModels;
	
	public ButtonBarModel(JSONObject jo) {
		// This is assigned before BUTTON_INFO is parsed, because each ButtonModel constructor
		// calls getInstance().getCustomerRelease().
		instance = this;
		try {
			totalRelease = jo.getInt("TOTAL_RELEASE");
			customerRelease = jo.getInt("CUSTOMER_RELEASE");
			floatIconUrl = jo.getString("ROOT_ICON_URL");
			floatIconOpenedUrl = jo.getString("ROOT_ICON_OPEN_URL");
			closeIconUrl = jo.getString("CLOSE_ICON_URL");
			
			// When BUTTON_INFO is absent, buttonModels stays null rather than empty.
			JSONArray ja = jo.optJSONArray("BUTTON_INFO");
			if (ja != null) {
				buttonModels = new ArrayList<ButtonModel>();
				for (int i=0; i < ja.length(); i++) {
					JSONObject buttonInfo = ja.getJSONObject(i);
					buttonModels.add(new ButtonModel(buttonInfo));
				}
				Collections.sort(buttonModels);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCustomerRelease() {
		return customerRelease;
	}

	public String getFloatIconUrl() {
		return floatIconUrl;
	}

	public String getFloatIconOpenedUrl() {
		return floatIconOpenedUrl;
	}

	public String getCloseIconUrl() {
		return closeIconUrl;
	}

	public List<ButtonModel> getButtonModels() {
		return buttonModels;
	}

}
