/*
 * Launches the app as on a new install, waits up to 20 seconds for the sign-in screen to come on
 * top, and checks that it was opened to add a new account of type "ru.didrov", that it carries an
 * account manager response to answer, and that it has a submit button.
 */
package ru.pelberia.chat;

import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import host.Screen;
import ru.pelberia.didrov.authenticator.AuthorizationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class StartTest {

	@Test
	public void newInstallAsksToSignInThroughTheAuthenticator() {
		Screen.launch();
		Screen.waitFor(() -> Screen.top() instanceof AuthorizationActivity, 20000);
		Activity signIn = Screen.top();
		assertTrue(signIn.getIntent().getBooleanExtra(AuthorizationActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
		assertEquals("ru.didrov", signIn.getIntent().getStringExtra(AuthorizationActivity.ARG_ACCOUNT_TYPE));
		assertNotNull(signIn.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		assertNotNull(signIn.findViewById(R.id.auth_submit_button));
	}
}
