/*
 * Builds one Facebook object for the given app id and an async runner on top of it. login() opens
 * the authorize dialog on the stored activity with the stored permissions and turns its four
 * outcomes into SessionEvents calls. requestMe and postMessageOnWall send graph requests through
 * the runner, which uses the same Facebook object the log-in authorizes, and report to the
 * caller's listener.
 */
package com.velravia.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Facebook log-in and requests for an activity; the log-in result goes to SessionEvents.
 */
public class FacebookConnector {

	private Facebook facebook;
	private AsyncFacebookRunner runner;
	private Activity activity;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.runner = new AsyncFacebookRunner(facebook);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public void login() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}
			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}
			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
			}
			public void onCancel() {
				// Cancelling counts as a failure, so listeners get onAuthFail with this fixed
				// text; there is no separate cancel event.
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	public void requestMe(AsyncFacebookRunner.RequestListener listener) {
		runner.request("me", listener);
	}

	public void postMessageOnWall(String message, AsyncFacebookRunner.RequestListener listener) {
		Bundle params = new Bundle();
		params.putString("message", message);
		// A POST to the user's feed with the text in the "message" parameter; the trailing null is
		// the state object handed back to the listener's callbacks.
		runner.request("me/feed", params, "POST", listener, null);
	}
}
