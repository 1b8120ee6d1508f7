/*
 * Wraps one private SharedPreferences file named by cacheName. save clears the file and rewrites
 * it in one editor. load copies the String and Long entries back into a new Bundle, and clear
 * empties the file.
 */
package com.solnonia.login.operator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solnonia.login.utils.L;

import java.util.Map;

/**
 * Keeps one cached record (a token, an auth code or a user info) in its own SharedPreferences
 * file. save replaces the whole record; String and Long values
 * are kept, others are skipped.
 */
public class CachingOperator {

	private final SharedPreferences preferences;

	public CachingOperator(Context context, String cacheName) {
		this.preferences = context.getApplicationContext()
				.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
	}

	public void save(Bundle bundle) {
		SharedPreferences.Editor editor = preferences.edit();
		// Clearing in the same editor removes keys missing from the new bundle; a token saved
		// without expires drops the old expires.
		editor.clear();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Long) {
					// Only Long is kept for numbers. An Integer or Boolean is logged and skipped,
					// and a null value is dropped without a log.
					editor.putLong(key, (Long) value);
				} else if (value != null) {
					L.d("CachingOperator skips " + key + " of type "
							+ value.getClass().getSimpleName());
				}
			}
		}
		// apply() updates the in-memory values at once, so a load right after sees them.
		editor.apply();
	}

	/**
	 * @return the saved record, or an empty bundle when nothing is saved
	 */
	public Bundle load() {
		Bundle bundle = new Bundle();
		// Only String and Long entries are copied back, matching what save writes.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			Object value = entry.getValue();
			String key = entry.getKey();
			if (value instanceof String) {
				bundle.putString(key, (String) value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long) value);
			}
		}
		return bundle;
	}

	public void clear() {
		preferences.edit().clear().apply();
	}
}
