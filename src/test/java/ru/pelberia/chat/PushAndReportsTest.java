/*
 * Robolectric tests of startup push registration, handling of incoming pushes, and ACRA reports
 * sent from settings or after a crash. The NewProcess runner gives every test a fresh ACRA state.
 * push imitates a GCM broadcast, runs the service it starts and waits for its wake lock to be
 * released. approve opens ACRA's CrashReportDialog, writes a comment and confirms, and report and
 * pushes read what ChatServer recorded. Texts carry System.nanoTime, so each test finds its own
 * records on the shared server.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import host.HostRunner;
import host.Screen;
import stubs.server.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and notices (GCM stand-in), and ACRA's reports, through the app as it starts.
 */
@RunWith(PushAndReportsTest.NewProcess.class)
public class PushAndReportsTest extends SignedInApp {

	@Test
	public void theStartRegistersForPushesAndTheSiteRecordsTheIdOnce() throws Exception {
		// The count is taken before signing in, so exactly one new push action from uid 105 proves
		// the id was sent once.
		long before = pushes("105");
		MainActivity main = signIn("eve", "eve123");
		SharedPreferences gcm = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		String id = gcm.getString(MainActivity.PROPERTY_REG_ID, "");
		assertFalse(id.isEmpty());
		// The registration id is stored in the "MainActivity" preferences together with the
		// versionCode it was obtained under.
		assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode, gcm.getInt("appVersion", 0));
		Screen.waitFor(() -> pushes("105") > before, WAIT);
		assertEquals(id, ChatServer.pushIds().get("105"));
		assertEquals(before + 1, pushes("105"));
	}

	@Test
	public void aNotificationPushPostsNoticeTwoThatOpensTheAppWhoseStartCancelsIt() {
		String text = "Night falls " + System.nanoTime();
		push(new Intent().putExtra("message", "{\"type\":\"notification\",\"title\":\"Mafia\",\"message\":\"" + text + "\"}"));
		// A notification push is posted under id 2, with the JSON's title and message.
		Notification notice = notices().getNotification(2);
		assertNotNull(notice);
		assertEquals("Mafia", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// Opening the notice's content intent starts MainActivity, whose start cancels notice 2.
		assertTrue(Screen.open(shadowOf(notice.contentIntent).getSavedIntent()) instanceof MainActivity);
		assertNull(notices().getNotification(2));
	}

	@Test
	public void otherPushesAreOnlyLoggedAndEveryPushReleasesItsWakeLock() {
		String text = "Untitled " + System.nanoTime();
		// Of these six pushes only the first is shown; the others have another type, no message,
		// non-JSON text, a deleted_messages type or no extras at all.
		push(new Intent().putExtra("message", "{\"type\":\"notification\",\"message\":\"" + text + "\"}"));
		push(new Intent().putExtra("message", "{\"type\":\"news\",\"message\":\"not shown\"}"));
		push(new Intent().putExtra("message", "{\"type\":\"notification\"}"));
		push(new Intent().putExtra("message", "not json"));
		push(new Intent().putExtra("message_type", "deleted_messages"));
		push(new Intent());
		Notification notice = notices().getNotification(2);
		assertEquals(1, notices().size());
		// With no title in the JSON, the notice falls back to the app name.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
				String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void sendLogInSettingsSendsAReportAfterAcrasDialog() {
		MainActivity main = signIn("bob", "bob123");
		main.findViewById(R.id.menu_settings).performClick();
		PrefActivity settings = (PrefActivity) Screen.open(shadowOf(main).getNextStartedActivity());
		ListView list = settings.getListView();
		// The SendLog row is found by comparing each adapter item with the preference itself.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference("SendLog"))
				list.performItemClick(null, i, i);
		String comment = "Sent from settings " + System.nanoTime();
		// ACRA asks for its dialog first; the report reaches the server only after the comment is
		// confirmed.
		approve(comment);
		Screen.waitFor(() -> report(comment) != null, WAIT);
		assertTrue(report(comment).get("text").contains("Report requested by developer"));
	}

	@Test
	public void aCrashSendsAReportAfterAcrasDialog() {
		signIn("carol", "carol123");
		String crash = "Crashed " + System.nanoTime(), comment = "After the crash " + System.nanoTime();
		// -1 means exit has not been called yet; checkExit replaces it with the status.
		AtomicInteger exit = new AtomicInteger(-1);
		// ACRA asks for its dialog and ends the process, which the system starts again to show it;
		// here only the thread that would end it ends.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit.set(status);
				// The SecurityException would otherwise go to the thread's uncaught handler again;
				// a no-op handler lets the thread end quietly.
				Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> { });
				throw new SecurityException("the process ends");
			}
		});
		try {
			new Thread(() -> { throw new IllegalStateException(crash); }).start();
			Screen.waitFor(() -> exit.get() != -1, WAIT);
		} finally {
			// Removes the manager even if the wait times out, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		approve(comment);
		Screen.waitFor(() -> report(comment) != null, WAIT);
		assertTrue(report(comment).get("text").contains(crash));
	}

	/** Hands a GCM message to the app as Play services do and runs the service it starts. */
	private static void push(Intent message) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package, as a GCM receive intent carries it.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		// Idling the main looper delivers the broadcast; Robolectric records the service the
		// receiver starts but does not run it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", service);
		try {
			Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
			// The service is created and run by hand with start id 1.
			Robolectric.buildService(type, service).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Every push must end with the latest wake lock released, even when nothing is shown.
		Screen.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), WAIT);
	}

	private static org.robolectric.shadows.ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Opens ACRA's dialog once the app asks for it, writes a comment and presses OK; nothing is sent before. */
	private static void approve(String comment) {
		Application app = RuntimeEnvironment.getApplication();
		// peek waits without removing the intent, which get then takes.
		Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
		Screen.open(intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		editText(dialog.getWindow().getDecorView()).setText(comment);
		// Nothing with this comment may exist before OK is pressed.
		assertNull(report(comment));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search for the first EditText under view, or null if there is none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static Map<String, String> report(String text) {
		for (Map<String, String> report : ChatServer.reports())
			if (report.get("text").contains(text))
				return report;
		return null;
	}

	private static long pushes(String uid) {
		// Counts push actions from uid; registrations from other users do not count.
		return ChatServer.actions().stream().filter(a -> "push".equals(a.get("action")) && uid.equals(a.get("from"))).count();
	}

	/**
	 * Each test is a new process, as ACRA expects: its init, kept in statics, is not left bound to an
	 * earlier test's application.
	 */
	public static class NewProcess extends HostRunner {
		public NewProcess(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
			// The field is looked up through the sandbox's class loader, so the ACRA class this
			// test runs against is the one reset.
			Field application = sandbox.getRobolectricClassLoader().loadClass("org.acra.ACRA").getDeclaredField("mApplication");
			application.setAccessible(true);
			// Clearing the static application before setup lets ACRA initialise again for this
			// test's application.
			application.set(null, null);
			super.beforeTest(sandbox, method, bootstrapped);
		}
	}
}
