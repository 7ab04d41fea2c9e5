/*
 * Checks the room-list page that a tap on the title opens, taps on its rooms, links inside chat
 * messages, the recreation of a page and the sliding menu, all through touch events on a signed-in
 * app. Helpers find views by what they show: row looks up a laid-out room row by its name, html
 * turns styled text into markup so that colour and bold can be asserted, and post waits for the
 * row of a sent message. Every gesture goes through drag, which dispatches the touches and then
 * draws and advances the main looper so that animations and posted work finish before the next
 * assertion. Robolectric records started activities instead of opening them, so the tests read
 * those intents and, as follow does, open them by hand with Screen.open.
 */
package ru.pelberia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import host.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WhoWhereTest extends SignedInApp {

	/**
	 * Html.toHtml writes red text as this opening span, so RED + "alice<" matches a red span that
	 * holds exactly alice up to its closing tag.
	 */
	static final String RED = "<span style=\"color:#FF0000;\">";

	@Test
	public void whoWhereShowsTheRoomTree() {
		MainActivity main = whoWhere("alice", "alice123");
		// Talk starts collapsed: its icon is collapse2 and Main hall, one of its rooms, has no row
		// yet.
		View talk = row(main, "Talk");
		assertEquals(R.drawable.collapse2, icon(talk));
		assertNull(row(main, "Main hall"));
		assertNull(row(main, "Casino"));
		assertEquals(View.VISIBLE, row(main, "Mafia").findViewById(R.id.alert).getVisibility());
		tap(main, talk);
		assertEquals(R.drawable.expand, icon(row(main, "Talk")));
		View hall = row(main, "Main hall");
		assertTrue(html(hall, R.id.users_list).contains(RED + "alice<"));
		// The label counts the names in the user list: for "a, b, c" the split gives 3, and the
		// label must read "Main hall (3)".
		int in = ((TextView) hall.findViewById(R.id.users_list)).getText().toString().split(", ").length;
		assertEquals("Main hall (" + in + ")", ((TextView) hall.findViewById(R.id.room)).getText().toString());
		assertEquals(View.GONE, hall.findViewById(R.id.alert).getVisibility());
		assertTrue(html(row(main, "Members only"), R.id.room).contains(RED + "Members only<"));
		String users = "";
		// carol may be in any of these rooms, so their lists are joined before her bold name is
		// looked for.
		for (String room : new String[] { "Main hall", "Flood", "Members only", "Mafia", "Quiz" }) {
			users += html(row(main, room), R.id.users_list);
		}
		assertTrue(users.contains("<b>carol</b>"));
		tap(main, row(main, "Talk"));
		assertNull(row(main, "Main hall"));
	}

	@Test
	public void aPlainRoomOpensInTheChat() {
		MainActivity main = whoWhere("eve", "eve123");
		// Refreshing first shows that eve is not yet listed in Quiz, so her red entry later can
		// only come from entering the room.
		pull(main);
		Screen.waitFor(() -> !html(row(main, "Quiz"), R.id.users_list).contains("eve"), WAIT);
		tap(main, row(main, "Quiz"));
		// The pager moves to the chat at once, while the room id and its messages arrive later,
		// hence the wait.
		assertEquals(0, main.viewPager.getCurrentItem());
		Screen.waitFor(() -> "11".equals(kernel().getRoomId()) && shows(main, "capital of France"), WAIT);
		tapTitle(main);
		pull(main);
		Screen.waitFor(() -> html(row(main, "Quiz"), R.id.users_list).contains(RED + "eve<"), WAIT);
	}

	@Test
	public void aMafiaRoomStartsTheGameOrOffersIt() {
		MainActivity main = whoWhere("dave", "dave123");
		tap(main, row(main, "Mafia"));
		// Without the game's package the tap asks to install it, and yes starts a view of the
		// download address.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.install_mafia_question), shadowOf(ask).getMessage().toString());
		yes(ask);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://apps.example/soft/android/mafia/Mafia.apk", download.getDataString());

		// Registering the package with an activity that answers MAIN in the LAUNCHER category lets
		// the package manager resolve a launch activity for it, so the second tap starts that
		// activity instead of asking.
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		PackageInfo game = new PackageInfo();
		game.packageName = "ru.pelberia.mafia";
		pm.installPackage(game);
		ComponentName start = new ComponentName("ru.pelberia.mafia", "ru.pelberia.mafia.Start");
		pm.addActivityIfNotPresent(start);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(start, launcher);
		tap(main, row(main, "Mafia"));
		assertEquals(start, shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void aProfileLinkInAMessageOpensTheProfile() {
		MainActivity main = signIn("dave", "dave123");
		// The nanoTime suffix makes the message unique, so that post finds this row and not one
		// from an earlier post with the same links.
		TextView message = post(main, "[url=mafia://inside.php?uid=102]bob[/url] " + System.nanoTime());
		Activity links = follow(main, message, 0);
		// The handler starts the profile for a result; the test opens that intent itself and
		// checks that the handler stays until the result comes back.
		Intent profile = shadowOf(links).getNextStartedActivityForResult().intent;
		assertEquals("102", profile.getStringExtra("uid"));
		Activity user = Screen.open(profile);
		Screen.waitFor(() -> "bob".equals(((TextView) user.findViewById(R.id.nick)).getText().toString()), WAIT);
		assertFalse(links.isFinishing());
		user.finish();
		shadowOf(links).receiveResult(profile, Activity.RESULT_CANCELED, null);
		assertTrue(links.isFinishing());
	}

	@Test
	public void roomAndOtherMafiaLinks() {
		MainActivity main = signIn("bob", "bob123");
		TextView message = post(main, "[url=mafia://http://wap.didrov.ru/inside.php?uid=101]a[/url] "
				+ "[url=mafia://http://wap.chat.didrov.ru/chat.php?rm=11&mafia=1]q[/url] "
				+ "[url=mafia://http://example.org/page]o[/url] [url=mafia://https://example.org/safe]s[/url] "
				+ "[url=mafia://market://details?id=ru.pelberia.mafia]m[/url] "
				+ System.nanoTime());
		// Link 0 points at a user page, so it starts the profile for a result, just as the short
		// inside.php form does.
		Activity links = follow(main, message, 0);
		assertEquals("101", shadowOf(links).getNextStartedActivityForResult().intent.getStringExtra("uid"));
		String[] outside = { "http://example.org/page", "https://example.org/safe", "market://details?id=ru.pelberia.mafia" };
		for (int i = 0; i < outside.length; i++) {
			links = follow(main, message, 2 + i);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.open_browser_question), shadowOf(ask).getMessage().toString());
			assertFalse(links.isFinishing());
			yes(ask);
			assertEquals(Uri.parse(outside[i]), shadowOf(links).getNextStartedActivity().getData());
			assertTrue(links.isFinishing());
		}
		// the room link last: the room's change redraws the message's row
		assertTrue(follow(main, message, 1).isFinishing());
		Screen.waitFor(() -> "11".equals(kernel().getRoomId()) && shows(main, "capital of France"), WAIT);
		// A view intent without any data also makes the handler finish at once.
		assertTrue(Screen.open(new Intent(Intent.ACTION_VIEW).setClass(main, LinksHandler.class)).isFinishing());
	}

	@Test
	public void aRecreatedPageLeavesNoListenerBehind() throws Exception {
		MainActivity main = whoWhere("alice", "alice123");
		// The list object itself is held, so its size after the detach and the attach shows what
		// those steps added or removed.
		Field field = MyApplication.class.getDeclaredField("mStateListeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(kernel());
		int count = listeners.size();
		// what the pager does with a page that leaves its range and comes back
		FragmentManager fragments = main.getSupportFragmentManager();
		// executePendingTransactions runs each commit now, so the page's view is torn down and
		// rebuilt before the count is compared.
		fragments.beginTransaction().detach(main.getFragment(1)).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(main.getFragment(1)).commit();
		fragments.executePendingTransactions();
		assertEquals(count, listeners.size());
	}

	@Test
	public void theMenuSlidesOnlyOnTheChatPage() {
		MainActivity main = signIn("alice", "alice123");
		drag(main, 40, 300, 280, 300);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		drag(main, 290, 300, 20, 300);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// With the menu closed, a leftward drag pages to the room list; there a rightward drag
		// only pages back, and only the next one, on the chat page, opens the menu.
		drag(main, 290, 300, 20, 300);
		assertEquals(1, main.viewPager.getCurrentItem());
		drag(main, 40, 300, 280, 300);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(0, main.viewPager.getCurrentItem());
		drag(main, 40, 300, 280, 300);
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}

	/**
	 * Signs in and taps the title, then waits until the room rows are laid out; callers rely on
	 * the pager standing on page 1 afterwards.
	 */
	MainActivity whoWhere(String login, String password) {
		MainActivity main = signIn(login, password);
		tapTitle(main);
		Screen.waitFor(() -> row(main, "Quiz") != null, WAIT);
		assertEquals(1, main.viewPager.getCurrentItem());
		return main;
	}

	/** Writes a message through the menu and gives the chat row that shows it. */
	static TextView post(MainActivity main, String text) {
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		dialog.findViewById(R.id.send_message).performClick();
		// The row is matched on the part of the text from its last space on, because the [url]
		// markup before it is shown as link text and not as written; text must contain a space,
		// since substring(-1) throws.
		ListView list = ((PullToRefreshListView) main.getFragment(0).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// A one-element array carries the found row out of the lambda, which can only capture
		// effectively final locals.
		TextView[] row = new TextView[1];
		Screen.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				row[0] = (TextView) list.getChildAt(i).findViewById(R.id.txtMessage);
				if (row[0] != null && row[0].getText().toString().endsWith(text.substring(text.lastIndexOf(' ')))) {
					return true;
				}
			}
			return false;
		}, WAIT);
		return row[0];
	}

	/** Clicks the n-th link of a message and opens the activity that the system picks for it. */
	static Activity follow(MainActivity main, TextView message, int n) {
		((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[n].onClick(message);
		// The span's click only records an intent; it is resolved against the package manager and
		// opened with that component set, so the app's own link handler runs.
		Intent intent = shadowOf(main).getNextStartedActivity();
		intent.setComponent(new ComponentName(main, main.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
		return Screen.open(intent);
	}

	static boolean shows(MainActivity main, String text) {
		// Scans the adapter's items rather than the laid-out rows, so a message counts even when
		// it is scrolled out of view.
		for (int i = 0; i < chat(main).getCount(); i++) {
			if (chat(main).getItem(i).messageText.contains(text)) {
				return true;
			}
		}
		return false;
	}

	static void yes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the caller checks for a
		// started activity or a finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.getFragment(1).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static View row(MainActivity main, String room) {
		ListView list = list(main);
		// Only laid-out children are searched, so a room under a collapsed group or out of view
		// gives null; startsWith lets "Main hall" match a label such as "Main hall (5)".
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.room);
			if (name != null && name.getText().toString().startsWith(room)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static int icon(View row) {
		// Robolectric's shadow tells which resource the drawable came from, so icons are compared
		// by resource id.
		return shadowOf(((ImageView) row.findViewById(R.id.state)).getDrawable()).getCreatedFromResId();
	}

	static String html(View row, int id) {
		CharSequence text = ((TextView) row.findViewById(id)).getText();
		return text instanceof Spanned ? Html.toHtml((Spanned) text) : text.toString();
	}

	static void tapTitle(MainActivity main) {
		View title = main.findViewById(R.id.title);
		int[] at = new int[2];
		title.getLocationInWindow(at);
		// A point 10 px inside the title's right edge, halfway down, as both start and end, so
		// drag sends no moves.
		drag(main, at[0] + title.getWidth() - 10, at[1] + title.getHeight() / 2f, at[0] + title.getWidth() - 10, at[1] + title.getHeight() / 2f);
	}

	static void tap(Activity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		drag(a, at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 10);
	}

	/** Pulls the who-where list down from its top. */
	static void pull(MainActivity main) {
		int[] at = new int[2];
		list(main).getLocationInWindow(at);
		// Starts 20 px below the list's top and pulls 380 px down, the gesture the pull-to-refresh
		// list answers with a refresh.
		drag(main, at[0] + 100, at[1] + 20, at[0] + 100, at[1] + 400);
	}

	/** A touch from one point to another, then the frames that follow it. */
	static void drag(Activity a, float x0, float y0, float x1, float y1) {
		// All events share the down time t: ten moves follow at 10 ms steps and the up comes at t
		// + 120. From (40, 300) to (280, 300) the moves reach x = 64, 88, ..., 280.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		View screen = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the window and advancing the looper 20 ms, 25 times, lets 500 ms of animation,
		// scrolling and posted work run before the caller checks the result.
		for (int i = 0; i < 25; i++) {
			screen.draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
