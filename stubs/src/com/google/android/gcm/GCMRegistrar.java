// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar): there is no push
// service here, so nothing registers and the registration id stays empty.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}
}
