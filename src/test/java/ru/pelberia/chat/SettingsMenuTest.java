/*
 * Robolectric tests of the sliding menu behind the chat and what it opens: settings with smiles,
 * templates, size sliders and cache clearing, and About with its purchase button. The lifecycle is
 * driven by hand. next takes the latest started intent, pauses the current activity and opens the
 * new one. back pauses, stops and destroys the top activity and resumes the one under it, so
 * anything the chat reads on resume shows the new settings. List rows and grid cells are scrolled
 * into view with cell before they are touched, because only visible positions have child views.
 */
package ru.pelberia.chat;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.robotmedia.billing.BillingController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sliding menu behind the chat and what it opens: settings (smiles, templates, sizes, cache)
 * and About.
 */
public class SettingsMenuTest extends SignedInApp {
	/**
	 * A smile code such as ".2." is offered as this base plus "2.gif".
	 */
	static final String SMILES = "http://smiles.example/smiles/usmiles/stat/Smiley";

	@Test
	public void swipeOnTheChatOpensTheMenuWithSettingsAndAbout() {
		MainActivity main = signIn("bob", "bob123");
		PreferenceActivity settings = openSettings(main);
		assertTrue(Screen.text().contains("Тема"));
		back(settings, main);
		main.findViewById(R.id.menu_about).performClick();
		assertTrue(next(main) instanceof AboutActivity);
	}

	@Test
	public void chosenSmilesAreOfferedInTheWriteDialog() {
		MainActivity main = signIn("alice", "alice123");
		PreferenceActivity settings = openSettings(main);
		Activity smiles = open(settings, "Smiles");
		GridView page = smilesPage(smiles);
		// The first page holds 24 smiles.
		assertEquals(24, page.getCount());
		List<String> none = new ArrayList<String>(), chosen = Arrays.asList(".2.", ".3.");
		// Tapping nothing, then tapping whatever came back highlighted, proves no smile starts
		// chosen.
		assertEquals(none, tap(page, tap(page, none)));
		// Each cell is read after its tap, so the result shows the state after toggling.
		assertEquals(chosen, tap(page, chosen));
		back(smiles, settings);
		// left before the list loads (here, with no network), the screen keeps the chosen smiles
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// The Smiles screen is opened and left with no network, before its list can load; the
		// chosen smiles must survive this.
		back(open(settings, "Smiles"), settings);
		shadowOf(network).setActiveNetworkInfo(online);
		smiles = open(settings, "Smiles");
		// Reopened with the network back, the smiles are highlighted without any tap.
		assertEquals(chosen, tap(smilesPage(smiles), none));
		back(smiles, settings);
		back(settings, main);

		EditText message = writeDialog(main, "ab", R.id.smiles);
		GridView offer = (GridView) content(ShadowDialog.getLatestDialog().findViewById(android.R.id.content));
		Screen.waitFor(() -> offer.getChildCount() == 2, WAIT);
		assertTrue(offer.getAdapter() instanceof GridAdapter);
		assertEquals(Arrays.asList(SMILES + "2.gif", SMILES + "3.gif"), Arrays.asList(offer.getItemAtPosition(0), offer.getItemAtPosition(1)));
		offer.performItemClick(offer.getChildAt(1), 1, 1);
		// The cursor sits between "a" and "b", and the smile goes in with a space on each side:
		// "a" + " .3. " + "b".
		assertEquals("a .3. b", message.getText().toString());
	}

	@Test
	public void templatesAreKeptAndInsertedByName() {
		MainActivity main = signIn("carol", "carol123");
		PreferenceActivity settings = openSettings(main);
		Activity templates = open(settings, "Templates");
		ListView list = (ListView) content(templates.findViewById(android.R.id.content));
		editTemplate(templates, list, -1, "Greeting", "Hello all", AlertDialog.BUTTON_POSITIVE);
		editTemplate(templates, list, -1, "Bye", "See you", AlertDialog.BUTTON_POSITIVE);
		editTemplate(templates, list, 0, "Hi", "Hello everybody", AlertDialog.BUTTON_POSITIVE);
		// Adds two templates, renames the first to Hi, and deletes the second with the neutral
		// button, which leaves one.
		editTemplate(templates, list, 1, null, null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, list.getCount());
		back(templates, settings);
		back(settings, main);

		EditText message = writeDialog(main, "ab", R.id.template);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, offer.getListView().getCount());
		Screen.waitFor(() -> offer.getListView().getChildCount() == 1, WAIT);
		assertEquals("Hi", ((TextView) offer.getListView().getChildAt(0).findViewById(R.id.name)).getText().toString());
		shadowOf(offer).clickOnItem(0);
		// Templates go in at the cursor with no spaces: "a" + "Hello everybody" + "b".
		assertEquals("aHello everybodyb", message.getText().toString());
	}

	@Test
	public void newFontSizeShowsOnReturnFromSettings() {
		MainActivity main = signIn("dave", "dave123");
		TextView row = (TextView) main.findViewById(R.id.txtMessage);
		float sp = main.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize returns pixels, so sp sizes are multiplied by scaledDensity: 14 sp is the
		// start and 30 sp is the right end.
		assertEquals(14 * sp, row.getTextSize(), 0.01);
		PreferenceActivity settings = openSettings(main);
		slide(settings, "ChatFontSize", true);
		back(settings, main);
		assertEquals(30 * sp, ((TextView) main.findViewById(R.id.txtMessage)).getTextSize(), 0.01);
	}

	@Test
	public void sizesKeepTheirBoundsAndClearingTheCacheAsksAndKeepsSmiles() throws Exception {
		MainActivity main = signIn("eve", "eve123");
		File smiles = new File(MainActivity.APP_DIRECTORY_PATH, "smiles");
		// The smiles folder appears on its own after sign-in; the test waits for it so it can
		// check later that clearing keeps it.
		Screen.waitFor(smiles::isDirectory, WAIT);
		File photo = new File(MainActivity.APP_DIRECTORY_PATH, "tmp/photo_105.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());
		PreferenceActivity settings = openSettings(main);
		slide(settings, "SmilesSize", true);
		slide(settings, "ChatFontSize", false);

		click(settings, "ClearCache");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// ClearCache first asks, and nothing is deleted while the question is open.
		assertTrue(ask.isShowing() && photo.exists());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming removes the whole tmp folder but leaves smiles.
		assertFalse(photo.getParentFile().exists());
		assertTrue(smiles.isDirectory());
		assertEquals(main.getString(R.string.cache_clearing_complete), ShadowToast.getTextOfLatestToast());
		back(settings, main);
		// The right end of SmilesSize stores 20 and the left end of ChatFontSize stores 8; the
		// defaults passed are read only if the key is unset.
		assertEquals(20, kernel().getPrefsInt("SmilesSize", 7));
		assertEquals(8, kernel().getPrefsInt("ChatFontSize", 14));
	}

	@Test
	public void aboutShowsTheVersionAndTheStandInAnswersUnpaid() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		openMenu(main);
		main.findViewById(R.id.menu_about).performClick();
		Activity about = next(main);
		PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
		String unpaid = info.versionName + "/" + info.versionCode + "\n" + main.getString(R.string.not_registered) + "\n";
		assertTrue(Screen.text().contains(unpaid + main.getString(R.string.buy)));
		View buy = about.findViewById(R.id.buy);
		buy.performClick();
		idle();
		// Without a purchase, Buy changes nothing: the flag stays off, the button stays on and the
		// text still says not registered.
		assertTrue(!MainChat.purchased && buy.isEnabled() && Screen.text().contains(unpaid));
		try {
			BillingController.setPurchasedForTest("mafia_without_ad", true);
			buy.performClick();
			assertTrue(MainChat.purchased && !buy.isEnabled());
			assertTrue(Screen.text().contains("/" + info.versionCode + "\n" + main.getString(R.string.registered) + "\n"));
		} finally {
			BillingController.setPurchasedForTest("mafia_without_ad", false);
			MainChat.purchased = false;
		}
	}

	static void openMenu(MainActivity main) {
		View decor = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Drags across the middle of the window from x=20 to width-20; at width 480, the ten moves
		// step by 44 px, from 64 up to 460.
		float y = decor.getHeight() / 2f, x = 20, to = decor.getWidth() - 20;
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (to - x) * i / 10, y, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
		Screen.waitFor(() -> main.getSlidingMenu().isMenuShowing(), WAIT);
	}

	static PreferenceActivity openSettings(MainActivity main) {
		openMenu(main);
		main.findViewById(R.id.menu_settings).performClick();
		return (PreferenceActivity) next(main);
	}

	static int position(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		// Walks every adapter position, categories included, and returns the first Preference
		// whose key matches.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		throw new AssertionError("No preference " + key);
	}

	static void click(PreferenceActivity settings, String key) {
		int i = position(settings, key);
		// The row view is null; the preference list handles the click by position.
		settings.getListView().performItemClick(null, i, i);
	}

	static Activity open(PreferenceActivity settings, String key) {
		click(settings, key);
		return next(settings);
	}

	/** Taps a size preference's bar at its left or right end. */
	static void slide(PreferenceActivity settings, String key, boolean right) {
		View bar = cell(settings.getListView(), position(settings, key)).findViewById(R.id.seekBar);
		long t = SystemClock.uptimeMillis();
		// Touching down and up at one end sets the bar to its lowest or highest value.
		float x = right ? bar.getWidth() - 1 : 0, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The first page of the Smiles screen, once the server's smiles are on it. */
	static GridView smilesPage(Activity smiles) {
		// The "1/2" label shows that the server's smiles are loaded and split into two pages.
		Screen.waitFor(() -> Screen.text().contains("1/2"), WAIT);
		ViewGroup pager = (ViewGroup) content(smiles.findViewById(android.R.id.content));
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager can hold more than one page at a time, so the page labelled 1/2 is picked
			// by its text.
			if (((TextView) pager.getChildAt(i).findViewById(R.id.page)).getText().toString().equals("1/2")) {
				GridView page = (GridView) pager.getChildAt(i).findViewById(R.id.smiles_grid);
				Screen.waitFor(() -> page.getChildCount() > 0, WAIT);
				return page;
			}
		}
		throw new AssertionError(Screen.text());
	}

	/** The row or cell at a position, scrolled into sight. */
	static View cell(AbsListView page, int i) {
		page.setSelection(i);
		Screen.waitFor(() -> page.getFirstVisiblePosition() <= i && i <= page.getLastVisiblePosition(), WAIT);
		// Children are numbered from the first visible position, so the position is shifted to
		// index them.
		return page.getChildAt(i - page.getFirstVisiblePosition());
	}

	/** Taps the cells of the given smiles; gives the smiles highlighted then. */
	static List<String> tap(GridView page, List<String> codes) {
		List<String> highlighted = new ArrayList<String>();
		for (int i = 0; i < page.getCount(); i++) {
			View cell = cell(page, i);
			String code = ((TextView) cell.findViewById(R.id.code)).getText().toString();
			if (codes.contains(code)) {
				page.performItemClick(cell, i, i);
			}
			// A cell with a background counts as highlighted.
			if (cell.getBackground() != null) {
				highlighted.add(code);
			}
		}
		return highlighted;
	}

	/** Opens the write dialog, types text with the cursor inside and taps a button. */
	static EditText writeDialog(MainActivity main, String text, int button) {
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog write = ShadowDialog.getLatestDialog();
		EditText message = (EditText) write.findViewById(R.id.message);
		message.setText(text);
		// Selection 1 puts the cursor between the two typed letters.
		message.setSelection(1);
		write.findViewById(button).performClick();
		idle();
		return message;
	}

	/** Opens the editor of a template (a new one at -1), fills it in and presses a button. */
	static void editTemplate(Activity templates, ListView list, int position, String name, String text, int button) {
		if (position < 0) {
			// Menu item 0 opens an empty editor for a new template.
			shadowOf(templates).clickMenuItem(0);
		} else {
			list.performItemClick(list.getChildAt(position), position, position);
		}
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		// A null name leaves the fields as they are, for delete.
		if (name != null) {
			((EditText) editor.findViewById(R.id.name)).setText(name);
			((EditText) editor.findViewById(R.id.message)).setText(text);
		}
		editor.getButton(button).performClick();
		idle();
		// Waits until every row has a view, so later calls can click rows by position.
		Screen.waitFor(() -> list.getChildCount() == list.getCount(), WAIT);
	}

	static View content(View frame) {
		return ((ViewGroup) frame).getChildAt(0);
	}

	static Instrumentation system() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	static void idle() {
		// Runs main-looper tasks due within the next 200 ms, which covers posted work and short
		// delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Opens the activity that from started; from pauses, as it does on a device. */
	static Activity next(Activity from) {
		// Takes the latest intent started anywhere in the application, not only by from.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		system().callActivityOnPause(from);
		return Screen.open(intent);
	}

	/** Back from top to the activity under it, which resumes. */
	static void back(Activity top, Activity under) {
		top.onBackPressed();
		system().callActivityOnPause(top);
		system().callActivityOnStop(top);
		system().callActivityOnDestroy(top);
		system().callActivityOnResume(under);
		idle();
	}
}
