/*
 * Holds named lists of strings and converts them to and from a JSON object of string arrays.
 * fromJson builds an instance by reading seven fixed keys, and toJsonString writes back every key
 * currently in the map, so a round trip keeps those seven keys.
 */
package ch.cynotro.coins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebResources {

	private static final boolean LOG = false;
	
	private Map<String, List<String>> resources;

	public WebResources() {
		resources = new HashMap<String, List<String>>();
	}

	public List<String> get(String key) {
		return resources.get(key);
	}
	
	public void set(String key, List<String> list) {
		resources.put(key, list);
	}

	public static WebResources fromJson(String json) {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
		if(obj != null) {
			// A key that is missing or is not an array still gets an empty list, so get returns a
			// non-null list for each of these seven keys after parsing.
			String[] keys = {"websites", "announcements", "explorers", "message_boards", "chats", "sources", "flags"};
			WebResources webResources = new WebResources();
			for(String key : keys) {
				List<String> list = new ArrayList<String>();
				JSONArray arr = null;
				try {
					arr = obj.getJSONArray(key);
				} catch (JSONException e) {
				}
				if(arr != null) {
					for(int i=0; i<arr.length(); i++) {
						try {
							// Elements that getString rejects are dropped without notice, so the
							// list can be shorter than the array.
							String res = arr.getString(i);
							list.add(res);
						} catch (JSONException e) {
						}
					}
				}
				webResources.set(key, list);
			}
			return webResources;
		} else {
			return null;
		}
	}

	public String toJsonString() {
		JSONObject obj = new JSONObject();
		for(String key : resources.keySet()) {
			try {
				JSONArray arr = new JSONArray();
				for(int i=0; i<resources.get(key).size(); i++) {
					arr.put(resources.get(key).get(i));
				}
				obj.put(key, arr);
			} catch (JSONException e) {
			}
		}
		return obj.toString();
	}
}
