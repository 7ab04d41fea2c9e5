/*
 * The authenticator answers through bundles: addAccount and a getAuthToken that cannot produce a
 * token both return a KEY_INTENT for AuthorizationActivity, carrying the caller's response so that
 * activity can answer later. getAuthToken otherwise returns the account's name, type and token.
 * Signing in here goes through AccountGeneral.sServerAuthenticate with the password the account
 * manager holds.
 */
package ru.pelberia.didrov.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account authenticator of the "ru.didrov" accounts: adds accounts through
 * AuthorizationActivity and gives their tokens.
 */
public class DidrovRuAuthenticator extends AbstractAccountAuthenticator {
	private final Context mContext;

	public DidrovRuAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		final Intent intent = new Intent(mContext, AuthorizationActivity.class);
		intent.putExtra(AuthorizationActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(AuthorizationActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		// The response travels in the intent so AuthorizationActivity can answer the caller that
		// is still waiting.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * Gives the stored token, else a new one from signing in by id with the stored password, else
	 * the sign-in screen for this account.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		final AccountManager am = AccountManager.get(mContext);
		// peekAuthToken returns only a token the account manager already stores; it makes no
		// server call.
		String authToken = am.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(authToken)) {
			final String password = am.getPassword(account);
			// Without a stored password no sign-in is tried, and the sign-in screen intent is
			// returned.
			if (password != null) {
				try {
					// The sign-in runs on the thread that called getAuthToken; any exception is
					// printed, and the call falls through to the intent.
					ServerAuthenticate.AuthResult authResult = AccountGeneral.sServerAuthenticate.userSignIn(mContext, account.name, true, password);
					if (authResult != null) {
						authToken = authResult.sId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		final Bundle result = new Bundle();
		// An empty token counts as none, so it leads to the intent and not to a result.
		if (!TextUtils.isEmpty(authToken)) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}
		final Intent intent = new Intent(mContext, AuthorizationActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		// Unlike addAccount, no ARG_IS_ADDING_NEW_ACCOUNT is set, and the account's name is passed
		// so the screen signs in that account.
		intent.putExtra(AuthorizationActivity.ARG_ACCOUNT_TYPE, account.type);
		intent.putExtra(AuthorizationActivity.ARG_ACCOUNT_NAME, account.name);
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label shown for a token type is the type string itself.
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		// Reports false for any requested features, even an empty list.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}
}
