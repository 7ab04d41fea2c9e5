package ru.pelberia.chat;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import host.Screen;
import ru.pelberia.didrov.authenticator.AuthorizationActivity;

/**
 * Starts the app as Android does and signs in through its own sign-in screen against the chat
 * site's replacement.
 */
@RunWith(HostRunner.class)
public abstract class SignedInApp {
	static final long WAIT = 20000;

	MainActivity signIn(String login, String password) {
		MainActivity main = (MainActivity) Screen.launch();
		Screen.waitFor(() -> Screen.top() instanceof AuthorizationActivity, WAIT);
		submit(Screen.top(), login, password);
		Screen.waitFor(() -> Screen.top() == main && chat(main) != null && chat(main).getCount() > 0, WAIT);
		return main;
	}

	static void submit(Activity signIn, String user, String password) {
		((EditText) signIn.findViewById(R.id.user_id)).setText(user);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.auth_submit_button).performClick();
	}

	static MyArrayAdapter chat(MainActivity main) {
		MainChat page = (MainChat) main.getFragment(0);
		return page == null ? null : page.mAdapter;
	}

	static MyApplication kernel() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's timers would go on into the next test.
	 */
	@After
	public void stopKernel() {
		kernel().stop();
	}
}
