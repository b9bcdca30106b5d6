package com.landania.android.univelo.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landania.android.univelo.map.ViewUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Preferences writer reading and writing sets of station ids (favorite stations, alert stations)
 * 
 */
public class PreferencesWriter {
	
	private SharedPreferences preferences;
	
	/**
	 * @param preferences Preferences the ids are kept in
	 */
	public PreferencesWriter(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Read the ids stored under the given key
	 * 
	 * @param key Preference key
	 * @return The ids, empty if none
	 */
	public HashSet<Long> readIds(String key) {
		HashSet<Long> ids = new HashSet<Long>();
		// Ids are kept as one comma-joined string, e.g. {3, 7} as "3,7". Empty parts are skipped,
		// so a missing key reads as no ids. A part that is not a number throws
		// NumberFormatException.
		for (String id : preferences.getString(key, "").split(",")) {
			if (id.length() > 0) {
				ids.add(Long.valueOf(id));
			}
		}
		return ids;
	}
	
	/**
	 * Write the ids under the given key, replacing the stored ones
	 * 
	 * @param key Preference key
	 * @param ids Ids to store
	 */
	public void writeIds(String key, Set<Long> ids) {
		// The write goes through ViewUtils.apply, so on API 9 and up it may still be pending when
		// this returns. The joined order follows the set's iteration order.
		ViewUtils.apply(preferences.edit().putString(key, TextUtils.join(",", ids)));
	}
	
	/**
	 * Add an id to the ids stored under the given key
	 * 
	 * @param key Preference key
	 * @param id Id to add
	 */
	public void addId(String key, Long id) {
		// This is a read-modify-write with no locking. Adding an id that is already stored leaves
		// the stored value unchanged.
		HashSet<Long> ids = readIds(key);
		ids.add(id);
		writeIds(key, ids);
	}
}
