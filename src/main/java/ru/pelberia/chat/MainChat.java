/*
 * The fragment inflates the list layout, makes a MyArrayAdapter for it and registers with
 * MyApplication for chat refreshes and clears. Messages move from the kernel's queue into the
 * adapter on each chat refresh and, while the fragment is resumed, every QUEUE_PERIOD
 * milliseconds; each batch is sorted before the list is redrawn. Pulling the list loads history
 * through the kernel, and the refresh that follows ends the pull indicator. A room stored under
 * the ChangeRoom preference is taken on resume and whenever that key changes.
 */
package ru.pelberia.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Page 0 of MainActivity: the room's messages, newest first.
 */
public class MainChat extends MainFragment {
	/**
	 * Set by AboutActivity when the purchase is confirmed.
	 */
	static boolean purchased = false;
	/**
	 * Messages that reach MyApplication through the WebSocket wait in its queue until this period
	 * takes them.
	 */
	private final int QUEUE_PERIOD = 1000;

	MyArrayAdapter mAdapter;
	private MyApplication kernel;
	private LinearLayout mainLayout;
	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences prefs;
	/**
	 * Made without a looper argument, so it posts to the looper of the thread that creates the
	 * fragment.
	 */
	private Handler handler = new Handler();

	private Runnable queueReader = new Runnable() {
		@Override
		public void run() {
			showQueuedMessages();
			// Reposting itself keeps the reader running every second until onPause removes it.
			handler.postDelayed(this, QUEUE_PERIOD);
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener changeRoomListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Removing the key in checkChangeRoom fires this listener again, and that second call
			// finds null and does nothing.
			if ("ChangeRoom".equals(key)) {
				checkChangeRoom();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (LinearLayout) inflater.inflate(R.layout.chat_who_where, container, false);
		kernel = (MyApplication) getActivity().getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The theme's background_default attribute is resolved to a resource id, with 0 when the
		// theme lacks it; the array is recycled after use.
		TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.background_default });
		mainLayout.setBackgroundResource(attributes.getResourceId(0, 0));
		attributes.recycle();

		mAdapter = new MyArrayAdapter(getActivity(), new ArrayList<ListItemObject>());
		mAdapter.setOnEventListener(new MyArrayAdapter.OnEventListener() {
			@Override
			public void onEvent(String event) {
				// A game event changes the players and the sides: the next chat.php states them.
				Log.d("Chat", "Event: " + event);
				kernel.refreshChat(false, null);
			}
		});
		mPullRefreshListView = (PullToRefreshListView) mainLayout.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				kernel.loadHistory();
			}
		});
		mPullRefreshListView.setAdapter(mAdapter);

		kernel.setOnChatRefreshListener(new MyApplication.OnChatRefreshListener() {
			@Override
			public void onChatRefresh(Document document, HashMap<String, String> users, HashMap<String, String> avatars,
					long queryStartTime) {
				// The players are read before new messages are added, so those messages are shown
				// against the current game list.
				readGame(document);
				showQueuedMessages();
				if (mPullRefreshListView.isRefreshing()) {
					// Ends the pull indicator started by onRefresh, once the kernel's answer has
					// arrived.
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});
		kernel.setOnChatCleanedListener(new MyApplication.OnKernelEventListener() {
			@Override
			public void onKernelEvent() {
				mAdapter.clear();
			}
		});
		// Paired with the unregister in onDestroyView, so a torn-down view gets no room changes.
		prefs.registerOnSharedPreferenceChangeListener(changeRoomListener);
		return mainLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkChangeRoom();
		// Settings may have changed the font and smile sizes. An empty list is still to be filled.
		if (mAdapter.getCount() > 0) {
			mAdapter.notifyDataSetChanged();
		}
		// Starts the periodic queue reader; it runs at once and then every QUEUE_PERIOD.
		handler.post(queueReader);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(queueReader);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		prefs.unregisterOnSharedPreferenceChangeListener(changeRoomListener);
	}

	@Override
	public void onActivityMessageReceived(Intent message) {
		// Only the top padding is set, from the "padding" extra, with 0 when it is absent.
		mainLayout.setPadding(0, message.getIntExtra("padding", 0), 0, 0);
	}

	private void showQueuedMessages() {
		ArrayList<ListItemObject> messages = kernel.getMessagesQueue();
		if (messages.size() > 0) {
			for (ListItemObject message : messages) {
				mAdapter.addItem(message);
			}
			// The whole batch is added first, then sorted once and redrawn with a single notify.
			mAdapter.sortItems();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The room that WhoWhere or LinksHandler stored under ChangeRoom is taken once.
	 */
	private void checkChangeRoom() {
		String room = prefs.getString("ChangeRoom", null);
		if (room != null) {
			// The key is removed with commit before the room changes, so the same stored room is
			// never taken twice.
			prefs.edit().remove("ChangeRoom").commit();
			kernel.changeRoom(room);
		}
	}

	/**
	 * In a game room chat.php names the players and whether the user plays on the bad side:
	 * &lt;game bad="1"&gt;&lt;player id="..."/&gt;...&lt;/game&gt;.
	 */
	private void readGame(Document document) {
		ArrayList<String> inGameList = new ArrayList<String>();
		boolean bad = false;
		try {
			// Only the first game element is read.
			Node game = document.getElementsByTagName("game").item(0);
			if (game != null) {
				// A missing bad attribute, or a child node without an id attribute, throws
				// NullPointerException, which is caught below; whatever players were read by then
				// are still applied.
				bad = game.getAttributes().getNamedItem("bad").getNodeValue().equals("1");
				NodeList players = game.getChildNodes();
				for (int i = 0; i < players.getLength(); i++) {
					inGameList.add(players.item(i).getAttributes().getNamedItem("id").getNodeValue());
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Applied even when no game element exists, which leaves an empty player list and bad
		// false.
		mAdapter.setInGameList(inGameList);
		kernel.setBad(bad);
	}
}
