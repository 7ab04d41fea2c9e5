/*
 * Shows chat rooms as an expandable tree with the users in each, filled from an XML room list
 * fetched by refresh(). refresh() rebuilds the shared listItems maps (id, parent, room,
 * users_list, alert, module), then the inner adapter marks which rooms have children and flattens
 * the tree into visible rows, descending only into rooms the user opened. Refreshes come from
 * pull-to-refresh and from a timer that the application's start and stop events create and cancel.
 * Tapping a parent row toggles it, while tapping a leaf opens or offers the mafia app, or saves
 * the room id under ChangeRoom and moves the pager to page 0.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WhoWhere extends MainFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		mainLayout = (LinearLayout) inflater.inflate(R.layout.chat_who_where,
		    container, false);

		kernel = (MyApplication) (getActivity().getApplication());
		// Takes the theme's default background; if the attribute is unset, the resource id falls
		// back to 0.
		TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(
		    new int[] { R.attr.background_default });
		mainLayout.setBackgroundResource(attributes.getResourceId(0, 0));

		// listItems must exist before the adapter is built, because the adapter's
		// notifyDataSetChanged reads it directly.
		listItems = new ArrayList<HashMap<String, String>>();
		adapter = new MultiLevelExpandableListAdapter(getActivity());
		mPullRefreshListView = (PullToRefreshListView) mainLayout
		    .findViewById(R.id.pull_refresh_list);

		// The empty view is added to the activity's content and then attached to the list, so it
		// shows while no rows are visible.
		View empty = inflater.inflate(R.layout.main_empty, null);
		getActivity().addContentView(empty,
		    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT));
		mPullRefreshListView.getRefreshableView().setEmptyView(empty);

		mPullRefreshListView
		    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			    @Override
			    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				    refresh();
			    }
		    });
		mPullRefreshListView.setAdapter(adapter);
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {
				// The id equals the row position because getItemId returns the position, so it
				// indexes curItems directly. A false result means the row has no children and was
				// not toggled.
				if (!adapter.onItemClick((int) id)) {
					MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {

						@SuppressWarnings("unchecked")
						HashMap<String, String> tmp = (HashMap<String, String>) adapter
						    .getItem((int) id);

						// refresh keeps only the modules "", "quiz" and "mafia", so this branch is
						// taken for mafia rooms.
						if (tmp.get("module").startsWith("mafia")) {
							boolean installed = false;
							try {
								// getPackageInfo throws NameNotFoundException when the package is
								// absent, which leaves installed false and leads to the install
								// prompt.
								PackageInfo info = mainActivity.getPackageManager()
								    .getPackageInfo("ru.pelberia.mafia", 0);
								if (info != null) {
									installed = true;
								}
							}
							catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							if (installed) {
								Intent intent = mainActivity.getPackageManager()
								    .getLaunchIntentForPackage("ru.pelberia.mafia");
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								startActivity(intent);
							}
							else {
								AlertDialog.Builder alert = new AlertDialog.Builder(
								    mainActivity);
								alert.setMessage(R.string.install_mafia_question);
								alert.setTitle(R.string.mafia);
								alert.setPositiveButton(android.R.string.yes,
								    new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog,
									        int whichButton) {
										    Intent openlink = new Intent(Intent.ACTION_VIEW,
										        Uri.parse("https://apps.example/soft/android/mafia/Mafia.apk"));
										    startActivity(openlink);
									    }
								    });
								alert.setNegativeButton(android.R.string.no, null);
								alert.show();
							}
						}
						else {
							// The preference is written only when the tapped room differs from the
							// current one; the pager switches to page 0 either way.
							if (!tmp.get("id").equals(kernel.getRoomId())) {
								SharedPreferences sharedPrefs = PreferenceManager
								    .getDefaultSharedPreferences(mainActivity);
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("ChangeRoom", tmp.get("id"));
								editor.commit();
							}
							mainActivity.viewPager.setCurrentItem(0);
						}
					}
				}
			}
		});

		// onStart schedules refresh immediately and then every 60000 ms (one minute) on the
		// timer's thread; onStop cancels that timer.
		stateListener = new MyApplication.StateListener() {
			@Override
			public void onStop() {
				Log.d("Chat", "WhoWhere stop");
				if (timer != null) {
					timer.cancel();
				}
			}

			@Override
			public void onStart() {
				Log.d("Chat", "WhoWhere start");
				// A cancelled Timer cannot take new tasks, so each start builds a fresh one and
				// replaces the reference.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						refresh();
					}
				}, 0, 60000);
			}
		};
		// Registered here and removed in onDestroyView, so each created view has exactly one
		// listener.
		kernel.addOnReadyListener(stateListener);
		return mainLayout;
	}

	/**
	 * The listener goes with the view that added it. The timer runs on while the page is only
	 * recreated, and ends with the fragment.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		kernel.removeOnReadyListener(stateListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// timer stays null if onStart never fired, hence the check.
		if (timer != null) {
			timer.cancel();
		}
	}

	protected Timer timer;
	private MyApplication.StateListener stateListener;

	/**
	 * curItems holds the rows currently shown, in tree order; opened holds the ids of expanded
	 * rooms, which survive refreshes because they are keyed by id rather than position.
	 */
	class MultiLevelExpandableListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<HashMap<String, String>> curItems;
		private ArrayList<String> opened;

		MultiLevelExpandableListAdapter(Context context) {
			super();
			mContext = context;
			curItems = new ArrayList<HashMap<String, String>>();
			opened = new ArrayList<String>();
		}

		/**
		 * Toggles the room's id in opened and rebuilds the rows; returns true only for rooms with
		 * children so the caller handles leaf taps itself.
		 */
		public boolean onItemClick(int position) {
			HashMap<String, String> item = curItems.get(position);
			if (item.get("hasChild").equals("true")) {
				if (opened.contains(item.get("id"))) {
					opened.remove(item.get("id"));
				}
				else {
					opened.add(item.get("id"));
				}
				notifyDataSetChanged();
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Recomputes hasChild from the whole listItems on every call, then rebuilds curItems from
		 * the root rooms whose parent is "0", starting at nesting -1 so the roots get nesting 0.
		 */
		public void notifyDataSetChanged() {
			// Mark every room that is the parent of at least one other room
			for (int i = 0; i < listItems.size(); i++) {
				String id = listItems.get(i).get("id");
				boolean hasChild = false;
				for (int j = 0; j < listItems.size(); j++) {
					// Example: room id 1 with parent 0 and room id 2 with parent 1 give hasChild
					// "true" for room 1 and "false" for room 2.
					if (listItems.get(j).get("parent").equals(id)) {
						hasChild = true;
						break;
					}
				}
				listItems.get(i).put("hasChild", hasChild ? "true" : "false");
			}
			curItems.clear();
			makeCurList("0", -1);
			super.notifyDataSetChanged();
		}

		// Flattens the room tree into the visible list, descending only into opened rooms
		private void makeCurList(String parent, int nesting) {
			int childNesting = nesting + 1;
			for (int index = 0; index < listItems.size(); index++) {
				HashMap<String, String> tmp = listItems.get(index);
				if (tmp.get("parent").equals(parent)) {
					tmp.put("nesting", String.valueOf(childNesting));
					curItems.add(tmp);
					if (tmp.get("hasChild").equals("true")) {
						if (opened.contains(tmp.get("id"))) {
							makeCurList(tmp.get("id"), childNesting);
						}
					}
				}
			}
		}

		public int getCount() {
			return curItems.size();
		}

		public Object getItem(int position) {
			return curItems.get(position);
		}

		/**
		 * The position doubles as the id, which the click listener relies on to index curItems.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is not reused; each call inflates the parent or child layout that matches
		 * the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> item = curItems.get(position);
			boolean hasChild = item.get("hasChild").equals("true");
			LinearLayout cView = (LinearLayout) LayoutInflater.from(mContext).inflate(
			    hasChild ? R.layout.chat_who_where_item_parent
			        : R.layout.chat_who_where_item_child, parent, false);
			if (hasChild) {
				((ImageView) cView.findViewById(R.id.state)).setImageResource(opened
				    .contains(item.get("id")) ? R.drawable.expand
				    : R.drawable.collapse2);
			}
			else {
				TextView usersList = (TextView) cView.findViewById(R.id.users_list);
				// Child rows hide the user list entirely when the room has no names.
				if (TextUtils.isEmpty(item.get("users_list"))) {
					usersList.setVisibility(View.GONE);
				}
				else {
					usersList.setVisibility(View.VISIBLE);
					usersList.setText(Html.fromHtml(item.get("users_list")));
				}
			}
			// nesting falls back to 0 if the stored value cannot be parsed.
			int nesting = 0;
			try {
				nesting = Integer.valueOf(item.get("nesting"));
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			TextView room = (TextView) cView.findViewById(R.id.room);
			room.setText(Html.fromHtml(item.get("room")));
			// Indents 10 pixels per level, so a room at nesting 2 gets 20 pixels of left padding.
			room.setPadding(10 * nesting, 0, 0, 0);
			cView.findViewById(R.id.alert).setVisibility(
			    item.get("alert").equals("true") ? View.VISIBLE : View.GONE);

			return cView;
		}
	}

	@Override
	public void onActivityMessageReceived(Intent message) {
		// The top padding comes from the message's "padding" extra, 0 if it is absent.
		mainLayout.setPadding(0, message.getIntExtra("padding", 0), 0, 0);
	}

	private PullToRefreshListView mPullRefreshListView;
	private MultiLevelExpandableListAdapter adapter;
	private LinearLayout mainLayout;
	private MyApplication kernel;
	private ArrayList<HashMap<String, String>> listItems;

	void refresh() {
		kernel.requestGet(getActivity(), false, "http://wap.chat.example/whowhere.php?section=2&allrooms=1&",
		    new DataLoader.OnFinishListener() {
			    @Override
			    public void onFinish(int code, Document xmlDoc) {
				    // A missing element or attribute, or a null document, throws
				    // NullPointerException and ends parsing at that room, leaving the rooms read
				    // so far in listItems.
				    try {
					    listItems.clear();
					    // Reads the children of the first rooms element; every kept child is
					    // expected to carry module, name, reg, id, alert and upid attributes.
					    NodeList rooms = xmlDoc.getElementsByTagName("rooms").item(0).getChildNodes();
					    for (int i = 0; i < rooms.getLength(); i++) {
						    StringBuffer username_list = new StringBuffer();
						    Node room = rooms.item(i);
						    String module = room.getAttributes().getNamedItem("module").getNodeValue();
						    if (!module.equals("") && !module.equals("quiz")
						        && !module.equals("mafia")) {
							    continue;
						    }
						    int count = 0;
						    if (room.hasChildNodes()) {
							    NodeList users = room.getChildNodes();
							    // count is the number of child nodes of the room and is what
							    // appears in the name, for example "Lobby" with three children
							    // becomes "Lobby (3)".
							    count = users.getLength();
							    for (int ii = 0; ii < count; ii++) {
								    Node user = users.item(ii);
								    if (user != null) {
									    if (user.hasChildNodes()) {
										    // Friends are bold, the current user (matched by uid)
										    // is red, and everyone else is plain; a friend who is
										    // also the current user stays bold.
										    if (user.getAttributes().getNamedItem("friend").getNodeValue()
										        .equals("true")) {
											    username_list.append("<b>" + user.getFirstChild().getNodeValue()
											        + "</b>");
										    }
										    else if (user.getAttributes().getNamedItem("id").getNodeValue()
										        .equals(kernel.getUid())) {
											    username_list.append("<font color=\"red\">"
											        + user.getFirstChild().getNodeValue() + "</font>");
										    }
										    else {
											    username_list.append(user.getFirstChild().getNodeValue());
										    }
										    // Commas go between names by index, giving for example
										    // "a, <b>b</b>, c" for three users.
										    if (ii < count - 1) {
											    username_list.append(", ");
										    }
									    }
								    }
							    }
						    }
						    HashMap<String, String> tmp = new HashMap<String, String>();
						    String room_name = room.getAttributes().getNamedItem("name").getNodeValue();
						    if (count > 0) {
							    room_name = room_name + " (" + count + ")";
						    }
						    // Rooms whose reg attribute is "true" show their name in red.
						    if (room.getAttributes().getNamedItem("reg").getNodeValue()
						        .equals("true")) {
							    tmp.put("room", "<font color=\"red\">" + room_name + "</font>");
						    }
						    else {
							    tmp.put("room", room_name);
						    }
						    tmp.put("id", room.getAttributes().getNamedItem("id").getNodeValue());
						    tmp.put("users_list", username_list.toString());
						    tmp.put("alert", room.getAttributes().getNamedItem("alert").getNodeValue());
						    tmp.put("module", room.getAttributes().getNamedItem("module")
						        .getNodeValue());
						    // The upid attribute becomes the parent key that the adapter uses to
						    // build the tree; "0" marks a root room.
						    tmp.put("parent", room.getAttributes().getNamedItem("upid").getNodeValue());
						    listItems.add(tmp);
					    }
					    adapter.notifyDataSetChanged();
				    }
				    catch (NullPointerException e) {
					    e.printStackTrace();
					    // The list shows what was read, not rows that the cleared data no longer holds.
					    adapter.notifyDataSetChanged();
				    }
				    // A timer-driven refresh does not put the list into its refreshing state, so
				    // completion is signalled only when a pull started it.
				    if (mPullRefreshListView.isRefreshing()) {
					    mPullRefreshListView.onRefreshComplete();
				    }
			    }
		    });
	}
}
