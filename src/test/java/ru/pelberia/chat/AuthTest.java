/*
 * Drives the account screens against the stub chat server: sign-in by login or by numeric id,
 * token renewal at each launch, choosing among several stored accounts, social sign-in through a
 * web view, registration with a captcha, and password restore. Each test reaches a screen through
 * signInScreen or a launch, fills fields through submit or setText, then polls with Screen.waitFor
 * until the reply shows on screen. Results are checked on the screens, through error texts,
 * finishing and result codes. They are also checked in the AccountManager, where assertAccount
 * reads back password, login, avatar and cached token for an account of type ru.didrov.
 */
package ru.pelberia.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.Screen;
import ru.pelberia.didrov.authenticator.AccountGeneral;
import ru.pelberia.didrov.authenticator.AuthorizationActivity;
import ru.pelberia.didrov.authenticator.OAuthActivity;
import ru.pelberia.didrov.authenticator.RegistrationActivity;
import ru.pelberia.didrov.authenticator.RestorePassword;
import stubs.server.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends SignedInApp {

	/**
	 * Launches the app and blocks, up to WAIT, until the authorization screen is the top activity,
	 * which it returns for the test to fill in.
	 */
	private static Activity signInScreen() {
		Screen.launch();
		Screen.waitFor(() -> Screen.top() instanceof AuthorizationActivity, WAIT);
		return Screen.top();
	}

	/**
	 * AccountManager bound to the context from kernel(); the authenticator's accounts are read and
	 * written through it.
	 */
	private static AccountManager accounts() {
		return AccountManager.get(kernel());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The account name is the numeric user id. Password and login must match exactly, an avatar
	 * entry need only exist, and peekAuthToken must find a non-empty token. peekAuthToken only
	 * reads the cache, so the token must have been stored by the sign-in itself.
	 */
	private static void assertAccount(String id, String login, String password) {
		Account account = new Account(id, "ru.didrov");
		assertEquals(password, accounts().getPassword(account));
		assertEquals(login, accounts().getUserData(account, "login"));
		assertTrue(accounts().getUserData(account, "avatar") != null);
		assertTrue(accounts().peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE).length() > 0);
	}

	/**
	 * Blocks until the screen's error view turns visible, which is where replies the server
	 * rejects are shown.
	 */
	private static void waitForError(Activity activity) {
		Screen.waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE, WAIT);
	}

	@Test
	public void signInByLogin() {
		Activity signIn = signInScreen();
		submit(signIn, "", "alice123");
		assertEquals(signIn.getString(R.string.error_empty_field), ((EditText) signIn.findViewById(R.id.user_id)).getError());
		submit(signIn, "alice", "");
		assertEquals(signIn.getString(R.string.error_empty_field), ((EditText) signIn.findViewById(R.id.password)).getError());
		assertNull("nothing is sent", ShadowDialog.getLatestDialog());

		submit(signIn, "alice", "wrong");
		waitForError(signIn);
		assertEquals("Wrong password", text(signIn, R.id.error));

		submit(signIn, "alice", "alice123");
		// The screen finishes only after a successful reply, so isFinishing is the signal to wait
		// on before reading the result code.
		Screen.waitFor(signIn::isFinishing, WAIT);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertAccount("101", "alice", "alice123");
	}

	@Test
	public void signInById() {
		Activity signIn = signInScreen();
		// After the id toggle the other toggle, login_by_login, is present, and the first field
		// now takes the numeric id 102.
		signIn.findViewById(R.id.login_by_id).performClick();
		assertTrue(signIn.findViewById(R.id.login_by_login) != null);
		submit(signIn, "102", "bob123");
		Screen.waitFor(signIn::isFinishing, WAIT);
		assertAccount("102", "bob", "bob123");
	}

	@Test
	public void tokenIsRenewedAtEachStartAndSignInIsAskedWhenItFails() throws Exception {
		// Signing in caches the session id as the account's token. A second launch must renew it,
		// giving a new non-empty SID that is cached again. A wrong stored password makes the
		// renewal fail and brings back the sign-in screen prefilled with id 103, and signing in
		// there puts the right password back.
		MainActivity main = signIn("carol", "carol123");
		Account carol = new Account("103", "ru.didrov");
		String first = kernel().getSID();
		// getAuthToken returns a future; getResult blocks until the authenticator answers, and the
		// token it hands back must be the SID the kernel uses.
		assertEquals(first, accounts().getAuthToken(carol, AccountGeneral.AUTHTOKEN_TYPE, null, false, null, null)
				.getResult().getString(AccountManager.KEY_AUTHTOKEN));

		MainActivity again = (MainActivity) Screen.launch();
		// The three conditions together mean neither the old SID nor an empty one counts as
		// renewed.
		Screen.waitFor(() -> kernel().isAuthenticated() && !first.equals(kernel().getSID()) && kernel().getSID().length() > 0, WAIT);
		assertEquals(kernel().getSID(), accounts().peekAuthToken(carol, AccountGeneral.AUTHTOKEN_TYPE));

		// A stored password that no longer matches makes the next launch's silent sign-in fail,
		// which is the path that must fall back to the sign-in screen.
		accounts().setPassword(carol, "changed elsewhere");
		Screen.launch();
		Screen.waitFor(() -> Screen.top() instanceof AuthorizationActivity, WAIT);
		Activity signIn = Screen.top();
		assertEquals("103", text(signIn, R.id.user_id));
		submit(signIn, "103", "carol123");
		Screen.waitFor(() -> signIn.isFinishing() && kernel().isAuthenticated(), WAIT);
		assertEquals("carol123", accounts().getPassword(carol));
		// The second launch produced a new MainActivity instance rather than reusing the first.
		assertTrue(main != again);
	}

	@Test
	public void withSeveralAccountsTheUserChoosesOne() {
		// Two accounts with passwords and logins but no tokens. With more than one account the
		// launch shows a chooser instead of signing in at once.
		accounts().addAccountExplicitly(new Account("104", "ru.didrov"), "dave123", null);
		accounts().setUserData(new Account("104", "ru.didrov"), "login", "dave");
		accounts().addAccountExplicitly(new Account("105", "ru.didrov"), "eve123", null);
		accounts().setUserData(new Account("105", "ru.didrov"), "login", "eve");
		MainActivity main = (MainActivity) Screen.launch();
		Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.choose_account), shadowOf(choose).getTitle().toString());
		// Chooser rows read "login [id]", in the order the accounts were added, so position 1 is
		// the second one, id 105.
		assertEquals("eve [105]", choose.getListView().getAdapter().getItem(1));
		shadowOf(choose).clickOnItem(1);
		// Rows in the chat are awaited as well, so the chosen account was fully used, not only
		// signed in.
		Screen.waitFor(() -> kernel().isAuthenticated() && chat(main).getCount() > 0, WAIT);
		assertEquals("105", kernel().getUid());
	}

	@Test
	public void socialSignIn() {
		// Each provider button starts OAuthActivity for result, and opening that intent must load
		// a page on the provider's host. The sites and buttons arrays are matched by position, so
		// they must stay in the same order.
		Activity signIn = signInScreen();
		String[] sites = { "oauth.vk.com", "graph.facebook.com", "www.odnoklassniki.ru", "oauth.yandex.ru" };
		int[] buttons = { R.id.vk, R.id.facebook, R.id.odnoklassniki, R.id.yandex };
		Intent vk = null;
		for (int i = 0; i < buttons.length; i++) {
			signIn.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
			// Keeps only the first button's intent, whose flow is completed below.
			vk = vk == null ? intent : vk;
			assertEquals(sites[i], android.net.Uri.parse(shadowOf(webView(Screen.open(intent))).getLastLoadedUrl()).getHost());
		}
		Activity oauth = Screen.open(vk);
		WebView webView = webView(oauth);
		// The client must intercept a redirect to the site's auth page carrying a code, returning
		// true. The code is "k" plus nanoTime, unique per run, and the login checked below starts
		// with the provider name, an underscore and that code.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://wap.sample-site.example/auth.php?atype=vk&code=k" + System.nanoTime()));
		Screen.waitFor(oauth::isFinishing, WAIT);
		Intent result = shadowOf(oauth).getResultIntent();
		// Results do not pass between these activities on their own, so the OAuth result is handed
		// to the sign-in screen by hand. The sign-in screen then finishes at once, as the next
		// line checks without waiting.
		shadowOf(signIn).receiveResult(vk, shadowOf(oauth).getResultCode(), result);
		assertTrue(signIn.isFinishing());
		String id = result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		assertTrue(accounts().getUserData(new Account(id, "ru.didrov"), "login").startsWith("vk_k"));
		assertEquals(result.getStringExtra(AuthorizationActivity.PARAM_USER_PASS), accounts().getPassword(new Account(id, "ru.didrov")));
	}

	/**
	 * The content root holds the WebView as its first child; the cast fails if that layout
	 * changes.
	 */
	private static WebView webView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void registration() {
		// Refresh must give a new captcha image and code, and each required field is checked empty
		// in turn. A password mismatch is reported by the server. The registration result is
		// handed back to sign-in, and the new e-mail then works for password restore.
		Activity signIn = signInScreen();
		signIn.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		RegistrationActivity registration = (RegistrationActivity) Screen.open(intent);
		ImageView captcha = (ImageView) registration.findViewById(R.id.captcha);
		Screen.waitFor(() -> captcha.getDrawable() != null, WAIT);
		Drawable first = captcha.getDrawable();
		// The stub server remembers the last captcha code it issued, so the test can type it
		// without reading the image.
		String firstCode = ChatServer.lastCaptchaCode();
		registration.findViewById(R.id.refresh).performClick();
		Screen.waitFor(() -> captcha.getDrawable() != first, WAIT);
		assertNotEquals(firstCode, ChatServer.lastCaptchaCode());

		int[] fields = { R.id.login, R.id.password1, R.id.password2, R.id.code };
		// The five-digit clock suffix keeps runs from reusing a login; nanoTime ending in 42817
		// gives new42817.
		String login = "new" + (System.nanoTime() % 100000);
		String[] values = { login, "secret1", "secret2", ChatServer.lastCaptchaCode() };
		// Each pass taps register while field i is still empty, expects its empty-field error,
		// then fills it, so the errors come in this order: login, password1, password2, code.
		for (int i = 0; i < fields.length; i++) {
			registration.findViewById(R.id.register).performClick();
			assertEquals(registration.getString(R.string.error_empty_field), ((EditText) registration.findViewById(fields[i])).getError());
			((EditText) registration.findViewById(fields[i])).setText(values[i]);
		}
		((EditText) registration.findViewById(R.id.email)).setText(login + "@example.com");
		registration.findViewById(R.id.register).performClick();
		// The mismatch shows in the error view, not as a field error, and appears asynchronously,
		// hence the wait.
		waitForError(registration);
		assertEquals("The passwords do not match", text(registration, R.id.error));

		((EditText) registration.findViewById(R.id.password2)).setText("secret1");
		registration.findViewById(R.id.register).performClick();
		Screen.waitFor(registration::isFinishing, WAIT);
		// Handed to sign-in by hand as in the social flow; the account name in the result is the
		// new user id.
		shadowOf(signIn).receiveResult(intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
		String id = shadowOf(registration).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		assertAccount(id, login, "secret1");
		assertTrue(signIn.isFinishing());

		// Opened directly rather than through sign-in, to confirm the server now knows the
		// registered e-mail.
		RestorePassword restore = (RestorePassword) Screen.open(new Intent(kernel(), RestorePassword.class));
		assertEquals("The password for " + login + " has been sent to " + login + "@example.com", restore(restore, login + "@example.com"));
	}

	/**
	 * Types the address and taps restore, then waits until the latest alert is no longer the
	 * progress dialog, meaning the answer dialog has replaced it. Returns that answer's message.
	 */
	private static String restore(RestorePassword restore, String email) {
		((EditText) restore.findViewById(R.id.email)).setText(email);
		restore.findViewById(R.id.restore_password).performClick();
		Screen.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), WAIT);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void restorePassword() {
		// An empty e-mail is rejected with a field error. An unknown address gives a message, and
		// dismissing it leaves the screen open. A known address gives the "sent" message, and
		// dismissing that one finishes the screen.
		Activity signIn = signInScreen();
		signIn.findViewById(R.id.restore_password).performClick();
		RestorePassword restore = (RestorePassword) Screen.open(shadowOf(signIn).getNextStartedActivity());
		restore.findViewById(R.id.restore_password).performClick();
		assertEquals(restore.getString(R.string.error_empty_field), ((EditText) restore.findViewById(R.id.email)).getError());

		assertEquals("No user has the e-mail nobody@example.com", restore(restore, "nobody@example.com"));
		AlertDialog unknown = ShadowAlertDialog.getLatestAlertDialog();
		unknown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> !unknown.isShowing(), WAIT);
		assertFalse(restore.isFinishing());

		// Clears the record of alerts, so the next restore waits for the new answer rather than
		// finding the old answer dialog still latest.
		ShadowAlertDialog.reset();
		assertEquals("The password for alice has been sent to alice@example.com", restore(restore, "alice@example.com"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(restore::isFinishing, WAIT);
	}
}
