/*
 * Stores WebResources as JSON strings in the default shared preferences, one entry per id under
 * "webresources_" plus the id, and parses them back with WebResources.fromJson.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WebResourcesDao {

	private static final String PREFIX = "webresources_";
	private SharedPreferences preferences;
	
	public WebResourcesDao(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private String getKey(String id) {
		return PREFIX + id;
	}
	
	public WebResources findById(String id) {
		String key = getKey(id);
		String json = preferences.getString(key, null);
		// Null when no entry exists for the id or the stored text is not a JSON object.
		return (json != null) ? WebResources.fromJson(json) : null;
	}
	
	public void create(String id, WebResources webresources) {
		// commit writes synchronously, and create and update both overwrite any existing entry.
		preferences.edit().putString(getKey(id), webresources.toJsonString()).commit();
	}
	
	public void update(String id, WebResources webresources) {
		preferences.edit().putString(getKey(id), webresources.toJsonString()).commit();
	}
}
