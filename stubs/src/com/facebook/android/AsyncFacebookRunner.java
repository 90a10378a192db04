// Stand-in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: each request is
// answered by the Facebook stand-in on a background thread, like the real runner.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.os.Bundle;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				String response;
				try {
					response = facebook.request(graphPath, parameters, httpMethod);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}
}
