/*
 * Routes every failure callback of the request listener into onFacebookError(FacebookError). The
 * overload with state drops its state, and the three exception callbacks wrap the exception's
 * toString() in a new FacebookError. A subclass that overrides that one method therefore sees
 * every failure, while the default only logs the message.
 */
package com.velravia.library;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * A request listener whose failures all end in onFacebookError(FacebookError), which subclasses
 * may override; they write onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e) {
		// Prefixing "" makes a null message log as the text "null".
		Log.e("Facebook", "" + e.getMessage());
	}

	public void onFacebookError(FacebookError e, Object state) {
		onFacebookError(e);
	}

	public void onIOException(IOException e, Object state) {
		onFacebookError(new FacebookError(e.toString()));
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		onFacebookError(new FacebookError(e.toString()));
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		onFacebookError(new FacebookError(e.toString()));
	}
}
