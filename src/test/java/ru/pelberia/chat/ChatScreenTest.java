/*
 * Exercises MainActivity's chat page with a signed-in user against the stub server. It covers
 * reading the room, socket delivery, the refresh item, pull-to-refresh and periodic refresh,
 * game-event sounds, writing and filtering, moderator calls, links, room changes, late-loading
 * smiles, profiles and the back key. Preferences are written through prefs() before signIn so the
 * chat starts with them. Other users post through say() over HTTP, and the test polls with
 * waitShown and shows, which search the adapter's items. The per-instance tag makes each test's
 * texts unique, so messages posted by other tests are not mistaken for new ones.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import stubs.server.ChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/**
 * The chat page and MainActivity's chat jobs, signed in against the chat site's replacement.
 */
public class ChatScreenTest extends SignedInApp {
	/**
	 * A base-36 clock value; nanoTime 1295 would give "zz".
	 */
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Test
	public void readsTheRoomNewestFirst() {
		MainActivity main = signIn("alice", "alice123");
		// Without ShowRefreshButton no refresh item text is on screen.
		assertFalse(Screen.text().contains(main.getString(R.string.refresh)));
		MyArrayAdapter chat = chat(main);
		// Each adjacent pair must be non-increasing, so equal times pass.
		for (int i = 1; i < chat.getCount(); i++) {
			assertTrue(chat.getItem(i - 1).messageTime >= chat.getItem(i).messageTime);
		}
		assertFalse(shows(main, "removed by a moderator"));
		View bob = row(main, "Alice, this is private"), dave = row(main, "Hi Alice");
		assertEquals("bob", text(bob, R.id.txtUserName));
		assertEquals(R.drawable.no_avatar, shadowOf(((ImageView) bob.findViewById(R.id.imgUserImage)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.private_message).getVisibility());
		assertEquals(View.GONE, dave.findViewById(R.id.private_message).getVisibility());
		// Accepts H:MM or HH:MM within a day, such as 9:05 or 23:59; 09:05 and 24:00 fail.
		assertTrue(text(dave, R.id.txtMessageTime).matches("(1?\\d|2[0-3]):[0-5]\\d"));
		Spanned message = (Spanned) ((TextView) dave.findViewById(R.id.txtMessage)).getText();
		assertEquals("alice, Hi Alice, nice to see you", message.toString());
		// The bold span that covers the first character must end right after the name, so the
		// comma and the rest stay plain.
		StyleSpan name = message.getSpans(0, 1, StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, name.getStyle());
		assertEquals("alice".length(), message.getSpanEnd(name));
	}

	@Test
	public void aMessageForMeComesThroughTheSocketAndRingsOncePerBatch() throws IOException {
		List<ShadowMediaPlayer> players = sounds();
		prefs().putString("RefreshPeriod2", "0").putString("NotificationMessage", "file:///message.ogg").commit();
		MainActivity main = signIn("alice", "alice123");
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// The room's first page holds two messages for alice: old ones, so the filling stays quiet.
		assertEquals(0, played(players, "file:///message.ogg"));
		assertFalse(shadowOf(vibrator).isVibrating());
		// Waits for the socket first, so the post cannot go out before there is a socket to push
		// it.
		socketOpen();
		// towho=101 addresses the message in room 2 to the signed-in user.
		say("bob", "come to the game " + tag, "&rm=2&towho=101");
		waitShown(main, "come to the game " + tag);
		assertEquals(1, played(players, "file:///message.ogg"));
		assertArrayEquals(new long[] { 0, 300 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void theRefreshItemBringsNewMessages() throws IOException {
		prefs().putBoolean("UseWebSockets", false).putString("RefreshPeriod2", "0").putBoolean("ShowRefreshButton", true).commit();
		MainActivity main = signIn("alice", "alice123");
		assertTrue(Screen.text().contains(main.getString(R.string.refresh)));
		say("bob", "fresh " + tag, "&rm=2");
		// A second and a half of idle gives any update time to arrive, so the message's absence
		// means nothing fetches on its own.
		idle(1500);
		assertFalse(shows(main, tag));
		choose(main, R.id.menu_refresh);
		waitShown(main, "fresh " + tag);
	}

	@Test
	public void pullingLoadsOlderMessagesAndThePeriodNewerOnes() throws IOException {
		for (int i = 0; i < 35; i++) {
			say("bob", tag + " old " + i, "&rm=3");
		}
		prefs().putBoolean("UseWebSockets", false).putString("RefreshPeriod2", "1").commit();
		MainActivity main = signIn("alice", "alice123");
		enter(main, "3");
		// The newest present and the oldest missing shows the first load is a page, not the whole
		// room.
		assertTrue(shows(main, tag + " old 34"));
		assertFalse(shows(main, tag + " old 0"));
		pull(main);
		waitShown(main, tag + " old 0");
		say("bob", tag + " new", "&rm=3");
		waitShown(main, tag + " new");
	}

	@Test
	public void gameEventsRingButNotWhileTheRoomFills() {
		List<ShadowMediaPlayer> players = sounds();
		SharedPreferences.Editor prefs = prefs().putString("RefreshPeriod2", "0");
		for (String event : new String[] { "Day", "Night", "Death", "End" }) {
			prefs.putString("Notification" + event, "file:///" + event);
		}
		prefs.commit();
		MainActivity main = signIn("alice", "alice123");
		enter(main, "10");
		assertTrue(shows(main, "Night falls") && shows(main, "Dave was killed") && shows(main, "Day comes"));
		// sounds() records every player created, so zero means no sound was even prepared while
		// the room filled.
		assertEquals(0, players.size());
		socketOpen();
		ChatServer.gameEvent("10", "end", "The town wins " + tag);
		waitShown(main, "The town wins " + tag);
		assertEquals(1, played(players, "file:///End"));
		// One player in all, so the end event set off no other sound.
		assertEquals(1, players.size());
	}

	@Test
	public void writesAMessage() throws IOException {
		MainActivity main = signIn("alice", "alice123");
		// The count of earlier posts locates the new one by index, whatever other tests posted.
		int posted = ChatServer.postedMessages().size();
		choose(main, R.id.menu_write_message);
		Dialog write = ShadowDialog.getLatestDialog();
		EditText message = (EditText) write.findViewById(R.id.message);
		assertEquals(View.GONE, write.findViewById(R.id.send_to_companions).getVisibility());
		write.findViewById(R.id.send_message).performClick();
		assertEquals(main.getString(R.string.error_empty_message), message.getError());
		write.findViewById(R.id.template).performClick();
		assertEquals(main.getString(R.string.no_templates), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		message.setText("Hi  " + tag);
		// The cursor goes after "Hi ", between the two spaces. The smile text goes in there as the
		// code with a space on each side, giving "Hi  .1.  " followed by the tag.
		message.setSelection(3);
		write.findViewById(R.id.smiles).performClick();
		// The smile grid is inside the newest dialog's window; position 0 is the first smile.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
		assertEquals("Hi  .1.  " + tag, message.getText().toString());
		// Inserting a smile posts nothing by itself.
		assertEquals(posted, ChatServer.postedMessages().size());
		write.findViewById(R.id.send_message).performClick();
		Screen.waitFor(() -> !write.isShowing(), WAIT);
		waitShown(main, tag);
		Map<String, String> sent = ChatServer.postedMessages().get(posted);
		assertEquals("Hi  .1.  " + tag, sent.get("text"));
		assertEquals("101", sent.get("from"));
		assertEquals("false", sent.get("badonly"));

		// With no active network the send shows an alert instead of posting.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		choose(main, R.id.menu_write_message);
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.message)).setText("lost " + tag);
		again.findViewById(R.id.send_message).performClick();
		// The negative button gives up on sending; the text must stay in the open dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screen.waitFor(() -> main.getString(R.string.message_not_sent).equals(ShadowToast.getTextOfLatestToast()), WAIT);
		assertTrue(again.isShowing());
		// Every dialog shown so far is checked, so a progress dialog left open by the failed send
		// would be caught.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
	}

	@Test
	public void filtersTheGameRoomAndWritesToCompanions() throws IOException {
		MainActivity main = signIn("alice", "alice123");
		enter(main, "10");
		// alice plays on the bad side in room 10
		choose(main, R.id.menu_write_message);
		Dialog write = ShadowDialog.getLatestDialog();
		CheckBox companions = (CheckBox) write.findViewById(R.id.send_to_companions);
		assertEquals(View.VISIBLE, companions.getVisibility());
		companions.performClick();
		((EditText) write.findViewById(R.id.message)).setText("Bob tonight " + tag);
		write.findViewById(R.id.send_message).performClick();
		waitShown(main, "Bob tonight " + tag);
		List<Map<String, String>> posted = ChatServer.postedMessages();
		assertEquals("true", posted.get(posted.size() - 1).get("badonly"));

		choose(main, R.id.menu_filter_game);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		ListView bits = filter.getListView();
		// The list fills asynchronously; all five rows must exist before their checks are read.
		Screen.waitFor(() -> bits.getChildCount() == 5, WAIT);
		for (int i = 0; i < 5; i++) {
			assertTrue(bits.isItemChecked(i));
		}
		for (int i = 0; i < 4; i++) {
			// Each click toggles one of the first four items off, leaving only the fifth ticked.
			bits.performItemClick(bits.getChildAt(i), i, i);
		}
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the players only: the presenter (uid 2) is not one of them
		Screen.waitFor(() -> !shows(main, "Day comes"), WAIT);
		assertTrue(shows(main, "Bob tonight " + tag));
		assertTrue(main.menuFilter.isChecked());
		// another filter searches every message, not only the ones shown now
		MyArrayAdapter.MyFilter other = (MyArrayAdapter.MyFilter) chat(main).getFilter();
		other.filter(MyArrayAdapter.FILTER_PRESENTER);
		Screen.waitFor(() -> shows(main, "Day comes"), WAIT);
		assertFalse(shows(main, "Bob tonight " + tag));
		// a message with no recipient is not for me
		ListItemObject toAll = new ListItemObject();
		// A fresh nanoTime id keeps the added item distinct from those already loaded.
		toAll.messageId = System.nanoTime();
		toAll.fromId = "103";
		toAll.toId = "";
		toAll.messageText = "To all " + tag;
		assertTrue(chat(main).addItem(toAll));
		other.filter(MyArrayAdapter.FILTER_FOR_ME);
		Screen.waitFor(() -> !shows(main, "Day comes"), WAIT);
		assertFalse(shows(main, "To all " + tag));
		// Choosing the filter item again while a filter is on removes it, bringing back every
		// message and unticking the menu item.
		choose(main, R.id.menu_filter_game);
		Screen.waitFor(() -> shows(main, "Day comes"), WAIT);
		assertFalse(main.menuFilter.isChecked());
	}

	@Test
	public void callsAModerator() {
		MainActivity main = signIn("alice", "alice123");
		int calls = ChatServer.moderatorCalls().size();
		choose(main, R.id.menu_moderator);
		Dialog call = ShadowDialog.getLatestDialog();
		EditText reason = (EditText) call.findViewById(R.id.comment);
		call.findViewById(R.id.call).performClick();
		assertEquals(main.getString(R.string.error_empty_reason), reason.getError());
		reason.setText("Spam " + tag);
		call.findViewById(R.id.call).performClick();
		Screen.waitFor(() -> main.getString(R.string.moderator_called).equals(ShadowToast.getTextOfLatestToast()), WAIT);
		List<Map<String, String>> called = ChatServer.moderatorCalls();
		assertEquals(calls + 1, called.size());
		assertEquals("Spam " + tag, called.get(calls).get("cause"));
		assertEquals("101", called.get(calls).get("uid"));
		assertEquals("2", called.get(calls).get("room"));
	}

	@Test
	public void opensTheLettersSignedIn() throws IOException {
		MainActivity main = signIn("alice", "alice123");
		choose(main, R.id.menu_letters);
		Intent letters = lastStarted(main);
		assertEquals(Intent.ACTION_VIEW, letters.getAction());
		assertEquals("http://wap.didrov.ru/mail.php?mbox=1&PHPSESSID=" + kernel().getSID(), letters.getDataString());
		assertTrue(read(letters.getDataString()).contains("Mailbox of alice"));
	}

	@Test
	public void changesTheRoomFromWhoWhere() throws IOException {
		prefs().putString("RefreshPeriod2", "0").commit();
		say("bob", "In the flood " + tag, "&rm=3");
		MainActivity main = signIn("alice", "alice123");
		main.viewPager.setCurrentItem(1);
		ListView rooms = list(main.getFragment(1));
		// Rows arrive asynchronously; waits for more than three before searching them by name.
		Screen.waitFor(() -> rooms.getAdapter().getCount() > 3, WAIT);
		click(rooms, "Talk");
		click(rooms, "Flood");
		Screen.waitFor(() -> shows(main, "In the flood " + tag), WAIT);
		assertEquals(0, main.viewPager.getCurrentItem());
		assertEquals("3", kernel().getRoomId());
		assertFalse(shows(main, "Welcome to the chat"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("ChangeRoom"));
		socketOpen();
		say("bob", "Still flooding " + tag, "&rm=3");
		waitShown(main, "Still flooding " + tag);
	}

	@Test
	public void aRefreshStillOnItsWayStaysInItsRoom() throws IOException {
		prefs().putBoolean("UseWebSockets", false).putString("RefreshPeriod2", "0").commit();
		say("bob", "In the flood " + tag, "&rm=3");
		MainActivity main = signIn("alice", "alice123");
		say("bob", "Late in the hall " + tag, "&rm=2");
		kernel().refreshChat(false, null);
		kernel().changeRoom("3");
		waitShown(main, "In the flood " + tag);
		// A second of idle gives that earlier refresh time to land.
		idle(1000);
		assertFalse(shows(main, "Late in the hall " + tag));
	}

	@Test
	public void aSmileLoadedLateStaysInItsOwnRow() {
		MainActivity main = signIn("alice", "alice123");
		String smile = "http://smiles.example/late/" + tag + ".gif";
		MyArrayAdapter rows = new MyArrayAdapter(main, new ArrayList<ListItemObject>());
		for (String text : new String[] { "[img]" + smile + "[/img] smiling", "plain" }) {
			ListItemObject message = new ListItemObject();
			message.fromId = "102";
			message.messageId = System.nanoTime();
			message.messageText = Utils.bbcode(text);
			rows.addItem(message);
		}
		// newest first: the smile's row is taken again for the plain message while the smile loads
		ListView list = list(main.getFragment(0));
		View row = rows.getView(1, null, list);
		rows.getView(0, row, list);
		// The smile is saved under the app directory by its URL path after the host, so its
		// appearance marks the download as done.
		File file = new File(MainActivity.APP_DIRECTORY_PATH + "late/" + tag + ".gif");
		Screen.waitFor(file::exists, WAIT);
		// A short idle lets any update after the download run before the check.
		idle(200);
		assertEquals("plain", text(row, R.id.txtMessage));
	}

	@Test
	public void aSenderOpensTheirProfile() {
		MainActivity main = signIn("alice", "alice123");
		row(main, "Alice, this is private").findViewById(R.id.txtUserName).performClick();
		Intent profile = lastStarted(main);
		assertEquals(UserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals("102", profile.getStringExtra("uid"));
		row(main, "Hi Alice").findViewById(R.id.imgUserImage).performClick();
		assertEquals("104", lastStarted(main).getStringExtra("uid"));
	}

	@Test
	public void backClosesTheMenuThenAsksBeforeLeaving() {
		prefs().putBoolean("ShowNotification", true).putBoolean("KeepScreenOn", true).commit();
		MainActivity main = signIn("alice", "alice123");
		Notification notice = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		main.showMenu();
		Dialog before = ShadowDialog.getLatestDialog();
		back(main);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertSame(before, ShadowDialog.getLatestDialog());
		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_question), shadowOf(ask).getMessage());
		assertEquals(main.getString(R.string.yes), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// "yes" runs exit(), whose System.exit would end the tests; "no" leaves the chat as it is.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screen.waitFor(() -> !ask.isShowing(), WAIT);
		assertFalse(main.isFinishing());
		assertNotNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
	}

	// ---- input, and what the screen shows ----

	static SharedPreferences.Editor prefs() {
		// Editor on the app's default preferences; callers chain puts and must commit.
		return PreferenceManager.getDefaultSharedPreferences(kernel()).edit();
	}

	/**
	 * Another user writes through the site: signs in, then posts to chat.php with more of the query.
	 */
	static void say(String login, String text, String query) throws IOException {
		// Each test login's site password is the login plus 123. The session id is cut from the
		// reply's SID element; if the reply has none, the whole reply comes back unchanged and is
		// used as the id.
		String auth = read("https://wap.chat.example/auth.php?user=" + login + "&ps=" + login + "123");
		String sid = auth.replaceAll("(?s).*<SID>(.*)</SID>.*", "$1");
		// The extra query follows the encoded text, so it can set the room with &rm= or the
		// recipient with &towho=.
		read("http://wap.chat.example/chat.php?PHPSESSID=" + sid + "&msg=" + URLEncoder.encode(text, "UTF-8") + query);
	}

	/**
	 * Waits until the app's chat socket is signed in as alice, who gets messages through it.
	 */
	static void socketOpen() {
		// The server counts open sockets per user id, and 101 is the id of the user these tests
		// sign in as.
		Screen.waitFor(() -> ChatServer.sockets("101") > 0, WAIT);
	}

	static String read(String url) throws IOException {
		// The whole body is read as UTF-8, and try-with-resources closes the stream even if
		// reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Enters a room through a room link, which LinksHandler takes.
	 */
	static void enter(MainActivity main, String room) {
		Uri link = Uri.parse("mafia://http://wap.chat.didrov.ru/chat.php?mafia=1&rm=" + room);
		Screen.open(new Intent(Intent.ACTION_VIEW, link).setClass(main, LinksHandler.class));
		// Waits for all three at once: main back on top, the kernel in the new room, and rows
		// loaded.
		Screen.waitFor(() -> Screen.top() == main && room.equals(kernel().getRoomId()) && chat(main).getCount() > 0, WAIT);
	}

	/**
	 * Chooses an item of the options menu, as a tap on it does.
	 */
	static void choose(MainActivity main, int id) {
		// Sends the item through the window's options panel, so the activity's menu handling runs
		// as it would for a tap.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static void back(MainActivity main) {
		// Sends a full key press, down then up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Pulls the chat list down from its top.
	 */
	static void pull(MainActivity main) {
		// One down at y 10, then moves every 20 px to y 600 and an up there. Event times rise
		// along the drag, so the move to y 200 is stamped t+200.
		View list = main.getFragment(0).getView().findViewById(R.id.pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	static void click(ListView list, String name) {
		Adapter rooms = list.getAdapter();
		for (int i = 0; i < rooms.getCount(); i++) {
			// Only rows that are maps are rooms; the first whose room value starts with the given
			// name is clicked.
			if (rooms.getItem(i) instanceof Map && ((Map<?, ?>) rooms.getItem(i)).get("room").toString().startsWith(name)) {
				list.performItemClick(null, i, rooms.getItemId(i));
				return;
			}
		}
		// Fails with the whole screen's text, so a missing room is easy to diagnose.
		throw new AssertionError("No room " + name + ":\n" + Screen.text());
	}

	static void idle(long millis) {
		// Waits out wall-clock time; the limit is millis plus WAIT, so the wait cannot time out
		// before the end is reached.
		long end = System.currentTimeMillis() + millis;
		Screen.waitFor(() -> System.currentTimeMillis() > end, millis + WAIT);
	}

	static boolean shows(MainActivity main, String text) {
		MyArrayAdapter chat = chat(main);
		for (int i = 0; i < chat.getCount(); i++) {
			// Searches the adapter's items, which reflect the current filter, not the rows laid
			// out on screen.
			if (chat.getItem(i).messageText.contains(text)) {
				return true;
			}
		}
		return false;
	}

	static void waitShown(MainActivity main, String text) {
		Screen.waitFor(() -> shows(main, text), WAIT);
	}

	static ListView list(android.support.v4.app.Fragment page) {
		// The pull-to-refresh wrapper holds the actual ListView.
		return ((PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/**
	 * The chat row that shows the text, scrolled to.
	 */
	static View row(MainActivity main, String text) {
		ListView list = list(main.getFragment(0));
		MyArrayAdapter chat = chat(main);
		for (int i = 0; i < chat.getCount(); i++) {
			if (chat.getItem(i).messageText.contains(text)) {
				// Scrolls so the matching item's row gets laid out, offset by the header views;
				// with several matches the last one is scrolled to.
				list.setSelection(list.getHeaderViewsCount() + i);
			}
		}
		View[] row = { null };
		Screen.waitFor(() -> {
			// Stops at the first laid-out row whose message contains the text; rows without a
			// message view are skipped.
			for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
				TextView message = (TextView) list.getChildAt(i).findViewById(R.id.txtMessage);
				row[0] = message != null && message.getText().toString().contains(text) ? list.getChildAt(i) : null;
			}
			return row[0] != null;
		}, WAIT);
		return row[0];
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search in child order; the first match wins, and null comes back when none
		// matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Intent lastStarted(MainActivity main) {
		Intent last = null;
		// Each call removes one intent from the started queue, so the loop ends with the newest
		// and leaves the queue empty.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) {
			last = next;
		}
		return last;
	}

	/**
	 * Every sound opens; the players made are kept.
	 */
	static List<ShadowMediaPlayer> sounds() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source gets an empty MediaInfo, so any player can prepare. The create listener
		// adds each new player's shadow to the returned list, which keeps filling after it is
		// returned.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	static int played(List<ShadowMediaPlayer> players, String sound) {
		int count = 0;
		for (ShadowMediaPlayer player : players) {
			// A player counts once it has started, finished or been released, so a sound that
			// already ended is still counted.
			if (Uri.parse(sound).equals(player.getSourceUri()) && (player.getState() == STARTED || player.getState() == PLAYBACK_COMPLETED || player.getState() == END)) {
				count++;
			}
		}
		return count;
	}
}
