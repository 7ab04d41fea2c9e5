// Stand-in for Google Analytics for Android v3 (com.google.analytics.tracking.android), written for this project.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** Tracks nothing. */
public class EasyTracker {
	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
