package ru.pelberia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import stubs.server.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends SignedInApp {

	@Test
	public void senderClickedInChatShowsProfile() {
		MainActivity main = signIn("alice", "alice123");
		// The expected counts are fixed base values plus whatever any test has already posted or
		// voted for uid 103 on the shared ChatServer, so the check holds in any test order.
		long posts = 310 + ChatServer.postedMessages().stream().filter(m -> m.get("from").equals("103")).count();
		long votes = 5 + ChatServer.actions().stream().filter(a -> a.get("action").equals("vote") && a.get("to").equals("103")).count();
		UserInfo p = fromChat(main, "103");
		assertEquals("carol|Carol|в сети|Perm|" + posts + "|05/01/1995|женский|09/09/2011|" + votes + "|1", fields(p));
		// The avatar loads after the text fields, so the test waits for its drawable rather than
		// asserting at once.
		Screen.waitFor(() -> ((ImageView) p.findViewById(R.id.avatar)).getDrawable() != null, WAIT);
	}

	@Test
	public void profileIsCachedRefreshedAndClosedOnErrors() {
		signIn("alice", "alice123");
		UserInfo p = fromLink("105");
		// Fields are nick, name, online, city, posts, birthday, sex, registration date, votes and
		// gifts; the pattern fixes the nick, a "-" name, a "-" birthday, the unset sex and the
		// registration date, and lets online, city and posts be anything.
		assertTrue(fields(p), fields(p).matches("eve\\|-(\\|[^|]*){3}\\|-\\|не указан\\|02/02/2013.*"));
		String votes = text(p, R.id.votes);
		pick(p, "Проголосовать");
		toast("Your vote for eve has been counted");
		p.finish();
		// Reopening after a vote still shows the old count, so the profile must come from a cache
		// and not from a new request.
		UserInfo again = fromLink("105");
		assertEquals(votes, text(again, R.id.votes));
		click(again, "Обновить");
		// Only Обновить fetches again; a stored "5" must then read "6".
		Screen.waitFor(() -> text(again, R.id.votes).equals(String.valueOf(Integer.parseInt(votes) + 1)), WAIT);
		pick(again, "Проголосовать");
		toast("You have already voted for eve");
		// With no active network, the refresh raises an alert whose negative button closes the
		// profile.
		networkOff(again);
		click(again, "Обновить");
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.waitFor(again::isFinishing, WAIT);

		// An intent with no uid gives the error_uid alert, and its positive button finishes the
		// activity.
		Activity none = Screen.open(new Intent(kernel(), UserInfo.class));
		assertEquals(none.getString(R.string.error_uid), shadowOf(alert()).getMessage());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(none::isFinishing, WAIT);
	}

	@Test
	public void messageFromProfileGoesPrivatelyToTheUser() {
		UserInfo p = fromChat(signIn("alice", "alice123"), "104");
		RadioGroup type = (RadioGroup) p.findViewById(R.id.message_type);
		assertEquals(R.id.radio_to_all, type.getCheckedRadioButtonId());
		type.check(R.id.radio_private_message);
		// nanoTime makes the text unique, so the last posted message can only be this one.
		String text = "for dave only " + System.nanoTime();
		((EditText) p.findViewById(R.id.message)).setText(text);
		p.findViewById(R.id.send_message).performClick();
		toast(p.getString(R.string.message_sent));
		assertTrue(p.isFinishing());
		Map<String, String> sent = last(ChatServer.postedMessages());
		// 101 is the signed-in user and 104 the profile's owner, so "to" proves the post went
		// privately.
		assertEquals(text + "|101|104", sent.get("text") + "|" + sent.get("from") + "|" + sent.get("to"));
	}

	@Test
	public void messageBlockOnlyForOthersAndChecksText() {
		MainActivity main = signIn("alice", "alice123");
		// The message block is hidden on the user's own profile (101) and on uid 5.
		assertEquals(View.GONE, fromLink("101").findViewById(R.id.message_block).getVisibility());
		assertEquals(View.GONE, fromLink("5").findViewById(R.id.message_block).getVisibility());
		// With SendPrivate set, the private radio button becomes the default choice.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("SendPrivate", true).commit();
		UserInfo p = fromLink("103");
		assertEquals(View.VISIBLE, p.findViewById(R.id.message_block).getVisibility());
		assertEquals(R.id.radio_private_message, ((RadioGroup) p.findViewById(R.id.message_type)).getCheckedRadioButtonId());
		int posted = ChatServer.postedMessages().size();
		p.findViewById(R.id.send_message).performClick();
		// An empty text only marks the field with an error; the post count stays the same.
		assertEquals(p.getString(R.string.error_empty_message), ((EditText) p.findViewById(R.id.message)).getError().toString());
		assertEquals(posted, ChatServer.postedMessages().size());
	}

	@Test
	public void moreListsServerLinksAndActs() {
		signIn("alice", "alice123");
		UserInfo p = fromLink("103");
		click(p, "Ещё");
		// The list reads the entries' "name" values in the order the dialog shows them.
		assertEquals("[Add to friends, Add to bookmarks, Photo album, Проголосовать, Игнорировать, Пожаловаться]", names().toString());
		alert().dismiss();
		pick(p, "Photo album");
		Intent browser = shadowOf(p).getNextStartedActivity();
		// Photo album starts a plain VIEW intent for the photos page with the uid in the query.
		assertEquals(Intent.ACTION_VIEW + " http://wap.example/photos.php?uid=103", browser.getAction() + " " + browser.getDataString());
		pick(p, "Add to bookmarks");
		toast("carol has been added to your bookmarks");
		pick(p, "Add to friends");
		toast("carol is already in your friends");
		pick(p, "Пожаловаться");
		Dialog complain = ShadowDialog.getLatestDialog();
		complain.findViewById(R.id.complain).performClick();
		// An empty complaint is refused with an error on the comment field, and the dialog stays
		// open.
		assertEquals(p.getString(R.string.error_empty_message), error(complain, R.id.comment));
		((EditText) complain.findViewById(R.id.comment)).setText("spam in the hall");
		complain.findViewById(R.id.complain).performClick();
		toast("Your complaint about carol has been sent to the moderators");
		assertFalse(complain.isShowing());
		// Sending closes the dialog and records a complain action from 101 to 103 with the comment
		// as text.
		assertEquals("{action=complain, from=101, to=103, text=spam in the hall}", last(ChatServer.actions()).toString());
	}

	@Test
	public void moderatorWarnsAndIgnores() {
		// This user (104) gets a Warn entry in the Ещё list; the check for an empty reason uses
		// error_empty_reason.
		signIn("dave", "dave123");
		UserInfo p = fromLink("102");
		pick(p, "Warn");
		Dialog warn = ShadowDialog.getLatestDialog();
		warn.findViewById(R.id.send_warning).performClick();
		assertEquals(p.getString(R.string.error_empty_reason), error(warn, R.id.comment));
		((EditText) warn.findViewById(R.id.comment)).setText("mind your words");
		warn.findViewById(R.id.send_warning).performClick();
		toast(p.getString(R.string.warning_sent));
		assertEquals("{action=warn, from=104, to=102, text=mind your words}", last(ChatServer.actions()).toString());

		pick(p, "Игнорировать");
		Dialog ignore = ShadowDialog.getLatestDialog();
		EditText hours = (EditText) ignore.findViewById(R.id.time);
		// Hours are checked in three steps: empty sets a field error, a non-number gives a toast
		// and keeps the dialog open, and 3 closes it with a toast.
		hours.setText("");
		ignore.findViewById(R.id.ignore).performClick();
		assertEquals(p.getString(R.string.error_empty_message), hours.getError().toString());
		hours.setText("x");
		ignore.findViewById(R.id.ignore).performClick();
		toast("Give the number of hours (0 means forever)");
		assertTrue(ignore.isShowing());
		hours.setText("3");
		ignore.findViewById(R.id.ignore).performClick();
		toast("bob is ignored for 3 h");
		assertFalse(ignore.isShowing());

		// An unknown uid still opens a profile, and voting there answers "No such user".
		pick(fromLink("999"), "Проголосовать");
		toast("No such user");

		networkOff(p);
		pick(p, "Warn");
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.comment)).setText("again");
		again.findViewById(R.id.send_warning).performClick();
		// With no network the warning fails: the negative button on the connection alert ends with
		// warning_not_sent.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toast(p.getString(R.string.warning_not_sent));
	}

	@Test
	public void avatarOpensInsideOrAsSavedImage() {
		MainActivity main = signIn("alice", "alice123");
		UserInfo p = fromLink("103");
		// The InternalPhotoViewer preference is read on each click, so flipping it between clicks
		// switches the viewer.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("InternalPhotoViewer", true).commit();
		p.findViewById(R.id.avatar).performClick();
		Intent inside = shadowOf(p).getNextStartedActivity();
		// substring(1) drops the leading dot of the short class name, which leaves "ViewPicture".
		assertEquals("ViewPicture http://wap.example/avatars/103.png", inside.getComponent().getShortClassName().substring(1) + " " + inside.getStringExtra("url"));
		Activity viewer = Screen.open(inside);
		Screen.waitFor(() -> ((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getDrawable() != null, WAIT);

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("InternalPhotoViewer", false).commit();
		p.findViewById(R.id.avatar).performClick();
		// The one-element array lets the lambda keep the intent it took, because
		// getNextStartedActivity removes it from the queue.
		Intent[] view = {null};
		Screen.waitFor(() -> (view[0] = shadowOf(p).getNextStartedActivity()) != null, WAIT);
		assertEquals(Intent.ACTION_VIEW + " image/*", view[0].getAction() + " " + view[0].getType());
		File file = new File(view[0].getData().getPath());
		// The image is saved under APP_DIRECTORY_PATH/tmp and must not be empty before it is
		// handed to another app.
		assertTrue(file.getPath().startsWith(new File(MainActivity.APP_DIRECTORY_PATH, "tmp").getPath()));
		assertTrue(file.length() > 0);
	}

	@Test
	public void longPressCopiesAField() {
		signIn("alice", "alice123");
		UserInfo p = fromLink("103");
		// A long press on a field opens a menu whose first entry, copy, puts the field's text on
		// the clipboard.
		assertTrue(p.findViewById(R.id.city).performLongClick());
		AlertDialog menu = alert();
		assertEquals(p.getString(R.string.copy), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals("Perm", ((ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	/**
	 * Finds the first chat message whose fromId is uid, builds its row with getView and clicks the
	 * user name, then opens the activity that the click started.
	 */
	UserInfo fromChat(MainActivity main, String uid) {
		MyArrayAdapter chat = chat(main);
		int i = 0;
		while (!uid.equals(chat.getItem(i).fromId)) i++;
		chat.getView(i, null, new ListView(main)).findViewById(R.id.txtUserName).performClick();
		return loaded((UserInfo) Screen.open(shadowOf(main).getNextStartedActivity()));
	}

	UserInfo fromLink(String uid) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mafia://inside.php?uid=" + uid));
		ResolveInfo handler = kernel().getPackageManager().resolveActivity(link, 0);
		link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		Activity links = Screen.open(link);
		return loaded((UserInfo) Screen.open(shadowOf(links).getNextStartedActivity()));
	}

	/**
	 * Returns only after the latest alert dialog is gone or hidden, so callers do not act while a
	 * dialog raised during loading is still up.
	 */
	static UserInfo loaded(UserInfo p) {
		Screen.waitFor(() -> alert() == null || !alert().isShowing(), WAIT);
		return p;
	}

	static String fields(Activity p) {
		// An empty nick means the profile has not arrived yet, so the other fields are read only
		// once it is set.
		Screen.waitFor(() -> text(p, R.id.nick).length() > 0, WAIT);
		String s = text(p, R.id.nick);
		for (int id : new int[] {R.id.name, R.id.online, R.id.city, R.id.posts, R.id.birthday, R.id.sex, R.id.registration_date, R.id.votes, R.id.gifts}) s += "|" + text(p, id);
		return s;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * String.valueOf turns a missing error into "null", which lets tests compare it as text.
	 */
	static String error(Dialog d, int id) {
		return String.valueOf(((EditText) d.findViewById(id)).getError());
	}

	static void click(Activity a, String label) {
		View v = find(a.getWindow().getDecorView(), label);
		// The label is the failure message; the assert fails when no view has that text or the
		// view does not handle the click.
		assertTrue(label, v != null && v.performClick());
	}

	/**
	 * Depth-first search for the first TextView, buttons included as subclasses, whose text equals
	 * label.
	 */
	static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null) return f;
		}
		return null;
	}

	static List<String> names() {
		ListView list = alert().getListView();
		List<String> names = new ArrayList<String>();
		// Each entry in the Ещё list is a map, and its "name" value is the label shown.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
		return names;
	}

	static void pick(Activity p, String name) {
		click(p, "Ещё");
		// The index comes from names(), so entries are chosen by label even if their order
		// changes.
		shadowOf(alert()).clickOnItem(names().indexOf(name));
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void toast(String text) {
		Screen.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
	}

	static void networkOff(Activity a) {
		// A null active network makes the app see no connection until a test sets one again.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static Map<String, String> last(List<Map<String, String>> records) {
		// Throws on an empty list; callers use it only after something has been recorded.
		return records.get(records.size() - 1);
	}
}
