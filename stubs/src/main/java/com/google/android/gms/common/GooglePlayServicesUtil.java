// Stand-in for Google Play services (com.google.android.gms.common), written for this project.
package com.google.android.gms.common;

import android.content.Context;

/** Always reports Google Play services as available. */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/**
	 * Answers SUCCESS whatever the device holds, unlike Google Play services, which reports a
	 * missing, disabled or outdated install.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			return true;
		default:
			return false;
		}
	}

	public static String getErrorString(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return "SUCCESS";
		case ConnectionResult.SERVICE_MISSING:
			return "SERVICE_MISSING";
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			return "SERVICE_VERSION_UPDATE_REQUIRED";
		case ConnectionResult.SERVICE_DISABLED:
			return "SERVICE_DISABLED";
		case ConnectionResult.SERVICE_INVALID:
			return "SERVICE_INVALID";
		default:
			return "UNKNOWN_ERROR_CODE";
		}
	}
}
