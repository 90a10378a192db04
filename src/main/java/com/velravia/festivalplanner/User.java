/*
 * Wraps the first object of the server's user array and serves its fields through opt getters that
 * fall back to defaults. The setters store every value as a string in that same object. saveData()
 * wraps the object, changes included, in a new one-element array, so it can be cached and later
 * parsed again by this constructor.
 */
package com.velravia.festivalplanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, read from the server's user response: a JSON array whose first object holds
 * id, username, password (md5), email, firstname, lastname, gender, avatar_url, credits and
 * email_update. saveData() gives the same form back.
 */
public class User {

	private JSONObject data;

	public User(String response) {
		try {
			// If the response is not an array, is empty or has no object first, getJSONObject
			// throws. Data then becomes an empty object, so every getter returns its default: 0,
			// "" or "0" for credits.
			data = new JSONArray(response).getJSONObject(0);
		} catch (JSONException e) {
			data = new JSONObject();
		}
	}

	public int getUserId() { return data.optInt("id"); }
	public String getUsername() { return data.optString("username"); }
	public String getPassword() { return data.optString("password"); }
	public String getLastname() { return data.optString("lastname"); }
	public String getAvatarUrl() { return data.optString("avatar_url"); }
	public String getCredits() { return data.optString("credits", "0"); }
	public int getEmail_update() { return data.optInt("email_update"); }

	public void setAvatarUrl(String avatarUrl) { put("avatar_url", avatarUrl); }
	public void setCredits(String credits) { put("credits", credits); }
	/**
	 * The flag is stored as a string, but optInt parses it back, so setEmail_update(1) makes
	 * getEmail_update() return 1.
	 */
	public void setEmail_update(int emailUpdate) { put("email_update", "" + emailUpdate); }
	public void setPassword(String password) { put("password", password); }

	private void put(String key, String value) {
		try {
			// The exception is swallowed, so a put that fails leaves the field as it was.
			data.put(key, value);
		} catch (JSONException e) {
		}
	}

	public String saveData() {
		return new JSONArray().put(data).toString();
	}
}
