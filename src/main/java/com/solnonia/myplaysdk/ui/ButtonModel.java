/*
 * Holds one menu button parsed from JSON, either a level-one button or a level-two child, and
 * orders buttons by their SEQ value. Level-one buttons also track whether they were ever clicked.
 * The flag is stored in SharedPreferences under the id joined to a release number, and it decides
 * between the normal icon and the hint icon.
 */
package com.solnonia.myplaysdk.ui;

import android.content.SharedPreferences;

import com.solnonia.myplaysdk.business.LoginInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonModel implements Comparable<ButtonModel> {
	
	static final String TYPE_CUSTOMER = "C";
	/**
	 * Values of HINT_RULES, which getIconUrl uses to pick the icon.
	 */
	static final int HINT_NONE = 0;
	static final int HINT_ONCE = 1;
	static final int HINT_ALWAYS = 2;
	/**
	 * Field initialisers run before the constructor body, so this is set before the ever-clicked
	 * lookup below.
	 */
	private SharedPreferences pref = LoginInfo.pref;
	
	private String id;
	private String name;
	private int release;
	private String type;
	private int level;
	private int sequence;
	private String iconUrl;
	private String menuIconUrl;
	private String hintIconUrl;
	private int hintRule;
	private int customerRelease;
	private boolean everClicked;	
	private List<ButtonModel> buttonModels;
	
	public ButtonModel(JSONObject jo) {
		try {
			id = jo.getString("BUTTON_ID");
			name = jo.getString("BUTTON_NAME");
			release = jo.getInt("RELEASE");
			type = jo.getString("BUTTON_TYPE");
			level = jo.getInt("LEVELS");
			sequence = jo.getInt("SEQ");
			// Only level-one buttons read icons, the clicked flag and children; other levels keep
			// just id, name, release, type, level and sequence.
			if (level == 1) {
				// Customer buttons use the bar-wide customer release in the key, and others use
				// their own release. For example, id A1 with release 3 gives the key A1_3, so
				// raising the release starts a new key that reads false.
				if (type.equals(TYPE_CUSTOMER)) {
					customerRelease = ButtonBarModel.getInstance().getCustomerRelease();
					everClicked = pref.getBoolean(id+"_"+customerRelease, false);
				} else {
					everClicked = pref.getBoolean(id+"_"+release, false);
				}
				iconUrl = jo.optString("ICON_URL");
				menuIconUrl = jo.optString("MENU_ICON_URL");
				hintIconUrl = jo.optString("HINT_ICON_URL");
				// optInt returns 0 when the key is absent, which means HINT_NONE.
				hintRule = jo.optInt("HINT_RULES");
				
				JSONArray ja = jo.optJSONArray("BUTTON_LV2_INFO");
				if (ja != null) {
					buttonModels = new ArrayList<ButtonModel>();
					for (int i=0; i < ja.length(); i++) {
						JSONObject Lv2Button = ja.getJSONObject(i);
						buttonModels.add(new ButtonModel(Lv2Button));
					}
					Collections.sort(buttonModels);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int compareTo(ButtonModel another) {
		// Sorts in ascending SEQ order. For example, sequences 2 and 5 give -3, so the button with
		// 2 comes first.
		return sequence - another.sequence;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Under HINT_ONCE, a button that has never been clicked shows hintIconUrl and switches to
	 * iconUrl once clicked. Unknown rule values fall back to iconUrl.
	 */
	public String getIconUrl() {
		String url;
		switch (hintRule) {
		case HINT_ONCE:
			url = everClicked ? iconUrl : hintIconUrl;
			break;
		case HINT_ALWAYS:
			url = hintIconUrl;
			break;
		case HINT_NONE:
		default:
			url = iconUrl;
			break;
		}
		return url;
	}

	public String getMenuIconUrl() {
		return menuIconUrl;
	}

	public List<ButtonModel> getButtons() {
		return buttonModels;
	}

	/**
	 * Only the first call while the flag is false changes anything; after that every call is
	 * ignored. It writes through the pref argument, not the field, and commit() writes
	 * synchronously.
	 */
	public void setEverClicked(boolean b, SharedPreferences pref) {
		if (everClicked == false) {
			everClicked = b;
			if (type.equals(TYPE_CUSTOMER))
				pref.edit().putBoolean(id+"_"+customerRelease, b).commit();
			else
				pref.edit().putBoolean(id+"_"+release, b).commit();
		}
	}
}
