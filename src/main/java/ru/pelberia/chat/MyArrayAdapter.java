/*
 * Keeps chat messages for a list view, newest first, and draws each one as a row with avatar,
 * sender name, time, private mark and HTML text. Smile images in that text come from local files.
 * Two lists are kept: m_allMessages has every accepted message, while m_fMessages, which is also
 * the ArrayAdapter's own storage, holds only those passing the current filter bit mask. addItem
 * drops duplicate ids, plays event sounds and marks messages for the local user; the next
 * notifyDataSetChanged then vibrates and plays the message sound, and both stay silent while an
 * empty list is first filled. Missing smiles are fetched on a background thread, and the row is
 * redrawn on the UI thread if it still shows the same text.
 */
package ru.pelberia.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MyArrayAdapter extends ArrayAdapter<ListItemObject>
{
	/**
	 * Receives the event string of each new game event that addItem accepts, after its sound has
	 * been started.
	 */
	public interface OnEventListener
	{
		public void onEvent(String event);
	}

	private class MessageViewHolder
	{
		ImageView senderImage;
		ImageView privateImage;
		TextView  senderName;
		TextView  messageText;
		TextView  messageTime;
	}
	
	private Activity m_activity = null;
	private ArrayList<ListItemObject> m_fMessages = null;
	private ArrayList<ListItemObject> m_allMessages = null;
	/**
	 * Every id accepted since construction or the last clear. It is kept apart from the filtered
	 * list so that a message hidden by the filter still counts as a duplicate.
	 */
	private ArrayList<Long> mIds = new ArrayList<Long>();
	/**
	 * Holder of the row built by the latest getView call; the smile getter created there reads it
	 * while Html.fromHtml runs.
	 */
	MessageViewHolder holder = null;
	private OnEventListener mOnEventListener;
	/**
	 * Highest message id that has triggered an event, so an older event arriving later triggers
	 * nothing.
	 */
	private long lastEventId = 0;
	/**
	 * Sender ids accepted by FILTER_GAMERS. setInGameList stores the caller's list itself.
	 */
	private ArrayList<String> m_inGameList = new ArrayList<String>();
	/**
	 * Static, so all adapters share decoded smiles. Weak values let a drawable be collected, after
	 * which it is decoded from its file again.
	 */
	static final Map<String, WeakReference<Drawable>> mDrawableCache = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<Drawable>>());
	/**
	 * Reread from the "SmilesSize" preference on every notifyDataSetChanged and passed to
	 * getScaledBitmap.
	 */
	private int smileSize = 7;
	private boolean notifyAboutIncomeMessage = false;
	private SharedPreferences prefs;
	private boolean fillingEmptyList;
	private MyApplication kernel;

	public MyArrayAdapter(Activity activity, List<ListItemObject> objects)
	{
		super(activity, R.layout.list_item, objects);
		m_activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		// The cast requires an ArrayList. ArrayAdapter keeps the same list as its storage, so
		// super.clear and super.add also change m_fMessages.
		m_fMessages = (ArrayList<ListItemObject>) objects;
		lastEventId = 0;
		fillingEmptyList = true;
		kernel = (MyApplication) activity.getApplication();
		for (int i = 0; i < m_fMessages.size(); i++) {
			mIds.add(m_fMessages.get(i).messageId);
		}
		if (m_allMessages == null) {
			// A separate copy, so that shrinking m_fMessages through the filter never loses
			// messages.
			m_allMessages = (ArrayList<ListItemObject>) m_fMessages.clone();
		}
	}
	
	/**
	 * Sorts both lists newest first with itemsComparator.
	 */
	public void sortItems() {
		Collections.sort(m_fMessages, itemsComparator);
		Collections.sort(m_allMessages, itemsComparator);
	}

	public void setInGameList(ArrayList<String> inGameList) {
		m_inGameList = inGameList;
	}

	/**
	 * Returns false, and changes nothing, for an id already seen. Otherwise it puts the message at
	 * index 0 of the full list, and of the shown list when it passes the filter.
	 */
	public boolean addItem(final ListItemObject obj) {
		if (mIds.contains(obj.messageId)) {
			Log.d("Chat", "Message " + obj.messageId + " already exists");
			return false;
		}
		Log.d("Chat", "Message " + obj.messageId + " - OK");
		mIds.add(obj.messageId);
		if (obj.toId != null && obj.toId.length() > 0) {
			int to = Integer.valueOf(obj.toId);
			// A recipient id of 0 means no recipient. Otherwise the absolute value is compared, so
			// "-42" counts as addressed to user "42". Like sounds, this stays quiet while an empty
			// list is being filled.
			if (to != 0 && String.valueOf(Math.abs(to)).equals(kernel.getUid()) && !fillingEmptyList) {
				notifyAboutIncomeMessage = true;
			}
		}
		// Example: with lastEventId 100, an event on message 95 is ignored, while one on message
		// 120 plays its sound, if set, and becomes the new lastEventId.
		if (obj.event != null && obj.event.length() > 0 && lastEventId < obj.messageId && !fillingEmptyList) {
			if (obj.event.equals("day")) {
				playNotificationSound(m_activity, prefs, "NotificationDay");
			} else if (obj.event.equals("night")) {
				playNotificationSound(m_activity, prefs, "NotificationNight");
			} else if (obj.event.equals("death")) {
				playNotificationSound(m_activity, prefs, "NotificationDeath");
			} else if (obj.event.equals("end")) {
				playNotificationSound(m_activity, prefs, "NotificationEnd");
			}
			// Updated even for an event string with no sound, so the listener still hears it once.
			lastEventId = obj.messageId;
			if (mOnEventListener != null) {
				mOnEventListener.onEvent(obj.event);
			}
		}
		// A mask of 0 means no filter, so every message is shown.
		if (mConstraint == 0 || isQualified(obj)) {
			m_fMessages.add(0, obj);
		}
		m_allMessages.add(0, obj);
		return true;
	}

	public void setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
	}

	/**
	 * Also where a pending "message for me" notification fires, so one refresh after several adds
	 * vibrates once.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		smileSize = kernel.getPrefsInt("SmilesSize", 7);
		super.notifyDataSetChanged();
		// After the first refresh following construction or clear, new messages may notify.
		fillingEmptyList = false;
		if (notifyAboutIncomeMessage) {
			notifyAboutIncomeMessage = false;
			Log.i("Chat", "Vibrate!");
			if (prefs.getBoolean("VibrateOnNewMessageForMe", true)) {
				vibrate();
			}
			playNotificationSound(m_activity, prefs, "NotificationMessage");
		}
	}

	/**
	 * The preference holds a sound URI string; a missing or empty value plays nothing. A player
	 * that fails to create returns null and is skipped, and each started player releases itself
	 * when playback ends.
	 */
	static void playNotificationSound(Context context, SharedPreferences prefs, String name) {
		try {
			String path = prefs.getString(name, null);
			if (path != null && path.length() > 0) {
				MediaPlayer player = MediaPlayer.create(context, Uri.parse(path));
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.start();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pattern {0, 300} vibrates with no delay for 300 ms, and a repeat index of -1 plays it
	 * once.
	 */
	public void vibrate() {
		Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		long[] vPattern = new long[2];
		vPattern[1] = 300l;
	    vibrator.vibrate(vPattern, -1);
	}
	
	/**
	 * Returns to the just-built state, including fillingEmptyList, so reloading history makes no
	 * sounds.
	 */
	@Override
	public void clear() {
		super.clear();
		lastEventId = 0;
		m_fMessages.clear();
		m_allMessages.clear();
		mIds.clear();
		fillingEmptyList = true;
	}

	@Override
	public int getCount() {
		return (m_fMessages != null) ? m_fMessages.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int listItemLayout;
		if (MainActivity.THEME.equals("blue")) {
			listItemLayout = R.layout.blue_theme_list_item;
		} else {
			listItemLayout = R.layout.list_item;
		}
		// Inflates and looks up child views only for a new row; a recycled row brings its holder
		// in its tag.
		if (convertView == null) {
			holder = new MessageViewHolder();
			convertView = LayoutInflater.from(m_activity).inflate(listItemLayout, parent, false);
			holder.senderImage = (ImageView) convertView.findViewById(R.id.imgUserImage);
			holder.privateImage = (ImageView) convertView.findViewById(R.id.private_message);
			holder.senderName = (TextView) convertView.findViewById(R.id.txtUserName);
			holder.messageText = (TextView) convertView.findViewById(R.id.txtMessage);
			holder.messageTime = (TextView) convertView.findViewById(R.id.txtMessageTime);
			convertView.setTag(holder);
		}
		else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		final ListItemObject message = m_fMessages.get(position);
		// Each row gets its own listener bound to the sender id, so tapping the avatar or name
		// opens that sender's profile.
		ListItemsClickListener onClickListener = new ListItemsClickListener(message.fromId);
		if (message.senderPhoto != null && message.senderPhoto.length() != 0) {
			UserInfo.loadImage(m_activity, message.senderPhoto, holder.senderImage);
		} else {
			holder.senderImage.setImageResource(R.drawable.no_avatar);
		}
		holder.senderImage.setOnClickListener(onClickListener);
		holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
		// Looks in the shared cache first, then in the local file. If neither has the smile, it
		// starts a download and returns a 1×1 bitmap so the text can still be laid out.
		Html.ImageGetter igLoader = new Html.ImageGetter()
		{
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable;
				if (mDrawableCache.containsKey(source)) {
					WeakReference<Drawable> wr = mDrawableCache.get(source);
					if (wr != null) {
						drawable = wr.get();
						if (drawable != null) {
							return drawable;
						}
					}
				}
				drawable = getDrawableFromFile(source);
				if (drawable == null) {
					smileDownloader(source, message.messageText, holder.messageText);
					drawable = new BitmapDrawable(m_activity.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				}
				return drawable;
			}
		};
		// The row's text view remembers which text it shows, so a late smile download can tell
		// whether the row was recycled for another message.
		holder.messageText.setTag(message.messageText);
		holder.messageText.setText(Html.fromHtml(message.messageText, igLoader, null));
		// Font size comes from the "ChatFontSize" preference, 14 by default.
		holder.messageText.setTextSize(kernel.getPrefsInt("ChatFontSize", 14));
		holder.privateImage.setVisibility(message.isPrivate?View.VISIBLE:View.GONE);
		holder.senderName.setText(message.senderName);
		holder.senderName.setOnClickListener(onClickListener);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(message.messageTime);
		holder.messageTime.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + Utils.padDate(calendar.get(Calendar.MINUTE)));
		if (MainActivity.THEME.equals("black")) {
			convertView.findViewById(R.id.layoutMessageRow).setBackgroundResource(R.drawable.border_black);
		}
		return convertView;
	}
	
	/**
	 * Orders by messageTime descending: times 500 and 300 give -1, so 500 comes first; equal times
	 * give 0.
	 */
	static Comparator<ListItemObject> itemsComparator = new Comparator<ListItemObject>() {
		@Override
		public int compare(ListItemObject first, ListItemObject second)
		{
			return (first.messageTime > second.messageTime) ? -1 : ((first.messageTime < second.messageTime) ? 1 : 0);
		}
	};

	private Filter filter;
	/**
	 * Bit mask of FILTER_ flags; 0 shows every message.
	 */
	private int mConstraint;
	/**
	 * Sender id that FILTER_BY_NICK accepts, or null.
	 */
	private String mFilterData;

	@Override
	public Filter getFilter()
	{
		if (filter == null) {
			filter = new MyFilter();
		}
		return filter;
	}

	/**
	 * The criteria live in mConstraint and mFilterData, not in the CharSequence that Filter passes
	 * along, which stays null.
	 */
	class MyFilter extends Filter
	{
		void filter(int constraint) {
			mConstraint = constraint;
			mFilterData = null;
			// Filter runs performFiltering on a worker thread and publishResults on the UI thread.
			super.filter(null);
		}

		void filter(int constraint, String data) {
			mConstraint = constraint;
			mFilterData = data;
			super.filter(null);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults result = new FilterResults();
			if (mConstraint > 0) {
				ArrayList<ListItemObject> found = new ArrayList<ListItemObject>();
				// Every message is searched, on a snapshot that addItem on the UI thread cannot change.
				for (ListItemObject o : (ArrayList<ListItemObject>) m_allMessages.clone()) {
					if (isQualified(o)) {
						found.add(o);
					}
				}
				result.values = found;
				result.count  = found.size();
			} else {
				// A copy, so the list handed to the UI thread is not the one addItem keeps
				// changing.
				result.values = m_allMessages.clone();
				result.count = m_allMessages.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Clears only the shown list; m_allMessages, mIds and lastEventId stay as they are,
			// unlike this class's clear.
			MyArrayAdapter.super.clear();
			if (results != null && results.values != null) {
				for (ListItemObject o : (ArrayList<ListItemObject>) results.values) {
					MyArrayAdapter.super.add(o);
				}
			}
			notifyDataSetChanged();
		}
	}

	void viewUserInfo(String uid) {
		Intent intent = new Intent(m_activity, UserInfo.class);
		intent.putExtra("uid", uid);
		m_activity.startActivity(intent);
	}

	class ListItemsClickListener implements View.OnClickListener
	{
		String uid;

		ListItemsClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			viewUserInfo(uid);
		}
	}

	/**
	 * The leading zero makes these octal literals, so the values are 1, 2, 4, 8, 16 and 32, one
	 * bit each.
	 */
	static final int FILTER_FROM_ME     = 00000001;
	static final int FILTER_FOR_ME      = 00000002;
	static final int FILTER_PRESENTER   = 00000004;
	static final int FILTER_MESSENGER   = 00000010;
	static final int FILTER_GAMERS      = 00000020;
	static final int FILTER_BY_NICK     = 00000040;

	/**
	 * Flags combine by OR: a message passes if any set flag matches it. Example: mask 3 (FROM_ME |
	 * FOR_ME) accepts messages from the local uid and messages addressed to it.
	 */
	private boolean isQualified(ListItemObject object) {
		if (mConstraint == 0) return true;
		if ((mConstraint & FILTER_FROM_ME) != 0) {
			if (object.fromId.equals(kernel.getUid())) {
				return true;
			}
		}
		if ((mConstraint & FILTER_FOR_ME) != 0) {
			// If either id fails to parse, including a null toId, to stays 0 or myId stays 0, so
			// this flag does not match.
			int to = 0, myId = 0;
			try {
				to   = Integer.valueOf(object.toId);
				myId = Integer.valueOf(kernel.getUid());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			if (to != 0 && Math.abs(to) == myId) {
				return true;
			}
		}
		if ((mConstraint & FILTER_PRESENTER) != 0) {
			// Sender ids "2" and "5" are matched exactly as strings.
			if (object.fromId.equals("2")) {
				return true;
			}
		}
		if ((mConstraint & FILTER_MESSENGER) != 0) {
			if (object.fromId.equals("5")) {
				return true;
			}
		}
		if ((mConstraint & FILTER_GAMERS) != 0) {
			if (m_inGameList.contains(object.fromId)) {
				return true;
			}
		}
		if ((mConstraint & FILTER_BY_NICK) != 0) {
			if (mFilterData != null && object.fromId.equals(mFilterData)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps the URL's path and query onto the app directory, and returns null when the canonical
	 * result is not inside it. Example: "/smiles/a.gif" gives a file under the directory, while
	 * "/../x" resolves outside and gives null.
	 */
	private static File localFileFor(URL url) throws IOException {
		String base = new File(MainActivity.APP_DIRECTORY_PATH + "/").getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		File f = new File(MainActivity.APP_DIRECTORY_PATH + url.getFile());
		return f.getCanonicalPath().startsWith(prefix) ? f : null;
	}

	Drawable getDrawableFromFile(String source) {
		try {
			URL url = new URL(source);
			File f = localFileFor(url);
			if (f != null && f.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (bmp != null) {
					bmp = getScaledBitmap(m_activity, bmp, smileSize);
					// A density of 0 stops the drawable from rescaling the bitmap again, so the
					// size set by getScaledBitmap is the size drawn.
					bmp.setDensity(0);
					Drawable drawable = new BitmapDrawable(m_activity.getResources(), bmp);
					// Html image spans draw at the drawable's bounds, so they must be set to the
					// bitmap size.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					mDrawableCache.put(source, new WeakReference<Drawable>(drawable));
					return drawable;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Factor = density / (0.7 + (20 - smileSize) / 10). Example: density 2.0 and size 7 give 2.0 /
	 * 2.0 = 1, no change; density 1.5 gives 0.75. A bigger smileSize gives a bigger image.
	 */
	static Bitmap getScaledBitmap(Context context, Bitmap src, int smileSize) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float m = dm.density / ((0.7f + (20 - smileSize) / 10.0f));
			src = Bitmap.createScaledBitmap(src, (int) (src.getWidth() * m), (int) (src.getHeight() * m), true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return src;
	}
	
	void smileDownloader(final String source, final String message, final TextView textView) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(source);
					File f = localFileFor(url);
					// Nothing is fetched when the file already exists or the path falls outside
					// the app directory.
					if (f != null && !f.exists()) {
						URLConnection connection = url.openConnection();
						InputStream is = connection.getInputStream();
						// The smile is written to a part file and renamed once complete, so a broken
						// download leaves no file that passes for the smile.
						File part = new File(f.getAbsolutePath() + ".part");
						FileOutputStream os = null;
						try {
							File dir = new File(f.getParent());
							dir.mkdirs();
							os = new FileOutputStream(part);
							byte[] buffer = new byte[4096];
							int length;
							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
							}
						} finally {
							if (os != null) {
								os.close();
							}
							is.close();
						}
						part.renameTo(f);
						m_activity.runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										Html.ImageGetter igCached = new Html.ImageGetter()
										{
											@Override
											public Drawable getDrawable(String s) {
												return getDrawableFromFile(s);
											}
										};
										// Redraws only if the row's tag still holds this message
										// text, using a getter that reads the now-present file.
										if (message.equals(textView.getTag())) {
											textView.setText(Html.fromHtml(message, igCached, null));
										}
									}
								});

					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}.start();
	}
}
