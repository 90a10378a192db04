/*
 * Keeps one static, process-wide list of auth listeners. FacebookConnector reports log-in outcomes
 * through onLoginSuccess and onLoginError, which call every registered listener in the order it
 * was added. Listeners stay registered until they are removed.
 */
package com.velravia.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook log-in ended.
 */
public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	private static List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		// There is no duplicate check: a listener added twice is called twice per event, and one
		// remove drops only one copy.
		authListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// Looping over a copy lets a listener remove itself during its callback without a
		// ConcurrentModificationException.
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}
}
