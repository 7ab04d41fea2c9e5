/*
 * Each addAccount or getAuthToken call becomes a Session, which is both the response the
 * authenticator answers through and the future the caller waits on. begin binds the authenticator
 * service on the calling thread and then runs the call on a new thread. The answer comes back
 * through onResult or onError. An answer carrying an intent, when the caller gave an activity,
 * opens that activity on the main looper and leaves the session pending; any other answer goes to
 * finish. finish releases the latch that getResult waits on and posts the callback to the
 * session's handler. Each session keeps the Application it was made in and skips UI work once
 * another one runs.
 */
package host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part of AccountManager, which Robolectric's own shadow leaves out: addAccount and
 * getAuthToken go to the authenticator that the app's manifest registers (bound through its
 * service), an answer's intent opens its activity, and that activity's result comes back to the
 * caller. A token that the authenticator gives is stored, as the system does.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
			final String[] requiredFeatures, final Bundle options, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		// No account is passed, so onResult never stores a token for an added account.
		return new Session(null, authTokenType, activity, callback, handler) {
			@Override
			void call(IAccountAuthenticator authenticator) throws Exception {
				// A null options bundle becomes an empty one before it reaches the authenticator.
				authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
			}
		}.begin();
	}

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		// The options are dropped; only the activity decides whether an intent answer is opened.
		return getAuthToken(account, authTokenType, activity, callback, handler);
	}

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
		// With no activity, an answer that holds an intent is not opened; it finishes the session
		// and reaches the caller in the result bundle.
		return getAuthToken(account, authTokenType, null, callback, handler);
	}

	private AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		return new Session(account, authTokenType, activity, callback, handler) {
			@Override
			void call(IAccountAuthenticator authenticator) throws Exception {
				// The caller's options are not passed on; the authenticator always gets an empty
				// bundle.
				authenticator.getAuthToken(this, account, authTokenType, new Bundle());
			}
		}.begin();
	}

	/**
	 * One call to the authenticator: its response and the caller's future.
	 */
	private abstract class Session extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
		private final Account account;
		private final String authTokenType;
		private final Activity activity;
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		/**
		 * Counted down by finish; getResult blocks on it, and isDone reads its count.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		/** A session that outlives its test (the kernel's stop asks to sign in again) acts in no later one. */
		private final Application app = RuntimeEnvironment.getApplication();
		private Bundle result;
		private Exception error;

		Session(Account account, String authTokenType, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
			this.account = account;
			this.authTokenType = authTokenType;
			this.activity = activity;
			this.callback = callback;
			// With no handler, the callback runs on the main looper, so on the main thread.
			this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
		}

		abstract void call(IAccountAuthenticator authenticator) throws Exception;

		Session begin() {
			// The service is bound here, on the caller's thread, before the worker thread starts.
			final IAccountAuthenticator authenticator = bindAuthenticator();
			// The system calls the authenticator on its own thread, never on the caller's.
			new Thread() {
				@Override
				public void run() {
					try {
						call(authenticator);
					} catch (Exception e) {
						// Any exception from the call ends the session with that error; getResult
						// later rethrows a cancellation as-is and wraps anything else in
						// AuthenticatorException.
						finish(null, e);
					}
				}
			}.start();
			return this;
		}

		@Override
		public void onResult(final Bundle bundle) {
			// Only a caller that passed an activity gets its intent opened; otherwise the bundle
			// with KEY_INTENT finishes the session below.
			final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
			if (intent != null && activity != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (RuntimeEnvironment.getApplication() == app) {
							Screen.open(intent);
						}
					}
				});
				// The session is not finished here: it stays pending until the opened activity
				// answers through the response that the intent carries.
				return;
			}
			String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			// Only getAuthToken sessions have an account, so only their tokens are stored, under
			// the requested token type.
			if (account != null && token != null) {
				setAuthToken(account, authTokenType, token);
			}
			finish(bundle, null);
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// ERROR_CODE_CANCELED becomes OperationCanceledException, and every other code becomes
			// AuthenticatorException with the message.
			finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
					: new AuthenticatorException(message));
		}

		/**
		 * result and error are set before countDown, so a thread that returns from await sees
		 * both.
		 */
		private void finish(Bundle bundle, Exception e) {
			result = bundle;
			error = e;
			done.countDown();
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (RuntimeEnvironment.getApplication() == app) {
							callback.run(Session.this);
						}
					}
				});
			}
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
			try {
				// Waits with no bound; an interrupt is reported as a cancellation.
				done.await();
			} catch (InterruptedException e) {
				throw new OperationCanceledException(e);
			}
			if (error instanceof OperationCanceledException) {
				throw (OperationCanceledException) error;
			} else if (error != null) {
				throw new AuthenticatorException(error);
			}
			return result;
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
			// The timeout is ignored and the wait is unbounded, as in getResult().
			return getResult();
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Sessions cannot be cancelled; they end only through finish.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return done.getCount() == 0;
		}
	}

	/**
	 * Binds the service that the manifest registers for AccountManager.ACTION_AUTHENTICATOR_INTENT.
	 */
	@SuppressWarnings("unchecked")
	private static IAccountAuthenticator bindAuthenticator() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted first, so the app's own account calls during the session pass
		// Robolectric's permission checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		// The first matching service in the app's package is used; an empty list makes get(0)
		// throw IndexOutOfBoundsException.
		ResolveInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0);
		try {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			// The service is built and created through Robolectric, and the binder that onBind
			// returns is wrapped as the authenticator interface.
			return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(service, intent).create().get().onBind(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
