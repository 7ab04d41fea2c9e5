/*
 * Shows a sign-in screen in one of two layouts, one taking a login and one taking a user id, and
 * turns a successful sign-in into a stored Android account. A password submit runs the server
 * sign-in on a background task. The provider buttons and registration start other activities,
 * whose OK result comes back through onActivityResult. Both paths end in finishLogin, which reads
 * the same extras keys from an Intent, writes the account to AccountManager and returns the result
 * to the caller. curLayout records which layout is shown, and submit passes whether it is the id
 * layout to the server sign-in call.
 */
package ru.pelberia.didrov.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity which authenticates the user with the server.
 */
public class AuthorizationActivity extends AccountAuthenticatorActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Intent argument specifying the account type.
	 */
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";

	/**
	 * Intent argument specifying the account name.
	 */
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

	/**
	 * Intent argument specifying the adding new account.
	 */
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

	/**
	 * Parameter indicating user password.
	 */
	public static final String PARAM_USER_PASS = "USER_PASS";

	/**
	 * Parameter indicating user login
	 */
	public static final String PARAM_USER_LOGIN = "USER_LOGIN";

	/**
	 * Parameter indicating avatar url.
	 */
	public static final String PARAM_USER_AVATAR = "USER_AVATAR";

	/**
	 * Parameter indicating error message.
	 */
	public static final String KEY_ERROR_MESSAGE = "ERR_MSG";

	/**
	 * Request code for the OAuth and registration activities.
	 */
	private final int REQ_SIGNUP = 1;

	private AccountManager mAccountManager;
	/**
	 * Re-bound by setView after each setContentView, because the old field views are discarded
	 * with the old layout.
	 */
	private EditText user;
	private EditText password;
	/**
	 * Starts as the login layout; setView overwrites it on every switch, and submit reads it to
	 * choose the flag sent to userSignIn.
	 */
	private int curLayout = R.layout.authorization_login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountManager = AccountManager.get(getBaseContext());
		// When the caller supplies an account name, the id layout is shown with its user field
		// pre-filled with that name; otherwise the login layout is used.
		String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		if (accountName != null) {
			setView(R.layout.authorization_id);
			((EditText) this.findViewById(R.id.user_id)).setText(accountName);
		} else {
			setView(R.layout.authorization_login);
		}
	}


	/**
	 * Replaces the whole content view and re-attaches every listener, since the views of the
	 * previous layout are gone. Only the link leading to the other layout is wired. Both layouts
	 * must contain the error, provider, submit, restore, register, user_id and password views,
	 * because each is dereferenced here.
	 */
	void setView(int view) {
		curLayout = view;
		setContentView(view);
		findViewById(R.id.error).setVisibility(View.GONE);
		if (view == R.layout.authorization_login) {
			findViewById(R.id.login_by_id).setOnClickListener(this);
		} else if (view == R.layout.authorization_id) {
			findViewById(R.id.login_by_login).setOnClickListener(this);
		}
		findViewById(R.id.vk).setOnClickListener(this);
		findViewById(R.id.facebook).setOnClickListener(this);
		findViewById(R.id.odnoklassniki).setOnClickListener(this);
		findViewById(R.id.yandex).setOnClickListener(this);
		findViewById(R.id.auth_submit_button).setOnClickListener(this);
		findViewById(R.id.restore_password).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		user = (EditText) this.findViewById(R.id.user_id);
		// The touch listeners let onTouch clear the error markers that submit sets on these
		// fields.
		user.setOnTouchListener(this);
		password = (EditText) this.findViewById(R.id.password);
		password.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each provider button opens OAuthActivity with the caller's extras copied, so it can read
		// the account type, plus the provider code. All four use REQ_SIGNUP, so any OK result
		// flows on to finishLogin.
		if (v.getId() == R.id.vk) {
			Intent intent = new Intent(getBaseContext(), OAuthActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra(OAuthActivity.SITE, OAuthActivity.SITE_VK);
			startActivityForResult(intent, REQ_SIGNUP);
		} else if (v.getId() == R.id.facebook) {
			Intent intent = new Intent(getBaseContext(), OAuthActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra(OAuthActivity.SITE, OAuthActivity.SITE_FACEBOOK);
			startActivityForResult(intent, REQ_SIGNUP);
		} else if (v.getId() == R.id.odnoklassniki) {
			Intent intent = new Intent(getBaseContext(), OAuthActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra(OAuthActivity.SITE, OAuthActivity.SITE_ODNOKLASSNIKI);
			startActivityForResult(intent, REQ_SIGNUP);
		} else if (v.getId() == R.id.yandex) {
			Intent intent = new Intent(getBaseContext(), OAuthActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra(OAuthActivity.SITE, OAuthActivity.SITE_YANDEX);
			startActivityForResult(intent, REQ_SIGNUP);
		} else if (v.getId() == R.id.restore_password) {
			// Started without a request code, so its outcome never reaches onActivityResult.
			Intent intent = new Intent(this, RestorePassword.class);
			startActivity(intent);
		} else if (v.getId() == R.id.login_by_login) {
			// Switching layouts drops any text typed into the old fields.
			setView(R.layout.authorization_login);
		} else if (v.getId() == R.id.login_by_id) {
			setView(R.layout.authorization_id);
		} else if (v.getId() == R.id.register) {
			// Registration shares REQ_SIGNUP, so its OK result is handled exactly like an OAuth
			// result.
			Intent intent = new Intent(getBaseContext(), RegistrationActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivityForResult(intent, REQ_SIGNUP);
		} else if (v.getId() == R.id.auth_submit_button) {
			submit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The OAuth or sign up activity returned a successfully authenticated account
		if (requestCode == REQ_SIGNUP && resultCode == RESULT_OK) {
			// data must carry the extras keys finishLogin reads, as OAuthActivity builds them.
			finishLogin(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles onClick event of login button.
	 */
	public void submit() {
		findViewById(R.id.error).setVisibility(View.GONE);
		// Fields are checked in order, user first, so a press shows at most one error marker and
		// sends no request.
		if (user.length() == 0) {
			user.setError(getString(R.string.error_empty_field));
		} else if (password.length() == 0) {
			password.setError(getString(R.string.error_empty_field));
		} else {
			// Read on the UI thread before the task starts, and captured for the background call.
			final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.show();
			// doInBackground never lets an exception escape: any failure becomes an error-message
			// extra, so onPostExecute always gets an Intent and branches on that key.
			new AsyncTask<String, Void, Intent>() {
				@Override
				protected Intent doInBackground(String... params) {
					Bundle data = new Bundle();
					try {
						// The third argument is true only while the id layout is shown.
						final ServerAuthenticate.AuthResult authResult = AccountGeneral.sServerAuthenticate.userSignIn(AuthorizationActivity.this, user.getText().toString(), curLayout == R.layout.authorization_id, password.getText().toString());
						// The returned uId becomes the account name and sId the auth token; the
						// typed password is kept so finishLogin can store it.
						data.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.uId);
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, authResult.sId);
						data.putString(PARAM_USER_PASS, password.getText().toString());
						data.putString(PARAM_USER_LOGIN, authResult.login);
						data.putString(PARAM_USER_AVATAR, authResult.avatar);
					} catch (Exception e) {
						data.putString(KEY_ERROR_MESSAGE, e.getMessage());
					}
					final Intent res = new Intent();
					res.putExtras(data);
					return res;
				}

				@Override
				protected void onPostExecute(Intent intent) {
					// Dismissal can throw IllegalArgumentException when the dialog's window is no
					// longer attached; it is logged so that the result is still handled.
					try {
						progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					// On failure the message is shown inline and the screen stays open for another
					// attempt.
					if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
						findViewById(R.id.error).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.error)).setText(intent.getStringExtra(KEY_ERROR_MESSAGE));
					} else {
						finishLogin(intent);
					}
				}
			}.execute();
		}
	}


	/**
	 * When the caller asked to add a new account, the account is added with the password and the
	 * token is cached under AUTHTOKEN_TYPE. Otherwise only the password is replaced and no token
	 * is stored. The account must exist before setAuthToken and setUserData refer to it.
	 */
	private void finishLogin(Intent intent) {
		final String accName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		final String accPass = intent.getStringExtra(PARAM_USER_PASS);
		final String accLogin = intent.getStringExtra(PARAM_USER_LOGIN);
		final String accAvatar = intent.getStringExtra(PARAM_USER_AVATAR);
		final Account account = new Account(accName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
			String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			mAccountManager.addAccountExplicitly(account, accPass, null);
			mAccountManager.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE, authtoken);
		} else {
			mAccountManager.setPassword(account, accPass);
		}
		// User data is written in both branches, under the keys login and avatar.
		mAccountManager.setUserData(account, "login", accLogin);
		mAccountManager.setUserData(account, "avatar", accAvatar);
		// Hands the extras to the account manager response and also returns them to the starting
		// activity before closing.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText) v).setError(null);
		// Returning false lets the normal touch handling, such as focus and cursor placement, go
		// on after the error is cleared.
		return false;
	}
}
