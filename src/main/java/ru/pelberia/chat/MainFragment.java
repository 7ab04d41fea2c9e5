/*
 * Each page registers a local receiver for "activity-fragment-intent" in onCreate and unregisters
 * it in onDestroy. Every matching broadcast goes to the subclass's onActivityMessageReceived, for
 * as long as the fragment exists, not only while its view is shown.
 */
package ru.pelberia.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A page of MainActivity's pager. It receives the local broadcast "activity-fragment-intent" that
 * the activity sends and hands it to onActivityMessageReceived.
 */
public abstract class MainFragment extends Fragment {
	private BroadcastReceiver mActivityMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onActivityMessageReceived(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate so the fragment gets broadcasts before its view is built.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mActivityMessageReceiver,
				new IntentFilter("activity-fragment-intent"));
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, while getActivity still gives the context the
		// receiver was registered with.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mActivityMessageReceiver);
		super.onDestroy();
	}

	public abstract void onActivityMessageReceived(Intent message);
}
