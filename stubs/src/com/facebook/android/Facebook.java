// Stand-in for the Facebook Android SDK's com.facebook.android.Facebook (no Facebook here).
// It has no account until a test calls setTestAccount(profileJson); without one, authorize fails
// with a FacebookError. With one, authorize makes the session valid, "me" answers the profile and
// a "me/feed" POST answers a new post id.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static String testAccount;
	private static int postCount;
	private boolean sessionValid;

	public Facebook(String appId) {
	}

	/** Test hook: the profile JSON (id, username, email, first_name, last_name, birthday, gender); null for none. */
	public static void setTestAccount(String profileJson) {
		testAccount = profileJson;
	}

	public boolean isSessionValid() {
		return sessionValid && testAccount != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (testAccount == null) {
			listener.onFacebookError(new FacebookError("No Facebook account on this device"));
		} else {
			sessionValid = true;
			listener.onComplete(new Bundle());
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Answers a Graph API request of the signed-in account. */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			throw new FacebookError("An active access token must be used to query information about the current user.");
		}
		if ("me".equals(graphPath)) {
			return testAccount;
		}
		if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
			try {
				String id = new JSONObject(testAccount).optString("id") + "_" + (++postCount);
				return new JSONObject().put("id", id).toString();
			} catch (Exception e) {
				throw new FacebookError(e.toString());
			}
		}
		throw new FacebookError("Unknown path components: /" + graphPath);
	}
}
