/*
 * Runs a provider's OAuth sign-in page inside a WebView and hands the outcome back to the activity
 * that started it. onCreate picks the authorize URL from the site code in the intent, and
 * MyWebViewClient watches the page's navigations. A navigation to the site's own host is passed to
 * the server's OAuth call on a background task. The returned account data is packed into an Intent
 * under the extras keys AuthorizationActivity reads. Success finishes with RESULT_OK and that
 * Intent; failure shows an alert and finishes with RESULT_CANCELED once it is confirmed.
 */
package ru.pelberia.didrov.authenticator;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthActivity extends Activity {
	/**
	 * Intent key for the provider code; the four constants below are its values.
	 */
	public static final String SITE = "site";
	public static final int SITE_VK = 0;
	public static final int SITE_FACEBOOK = 1;
	public static final int SITE_ODNOKLASSNIKI = 2;
	public static final int SITE_YANDEX = 3;

	/**
	 * Copied from the caller's intent into the result, so that finishLogin can build the Account.
	 */
	private String mAccountType;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountType = getIntent().getStringExtra(AuthorizationActivity.ARG_ACCOUNT_TYPE);
		// Window features must be requested before setContentView, which is called at the end of
		// onCreate.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setBackgroundColor(Color.BLACK);
		webView.setPadding(0, 0, 0, 0);
		webView.setInitialScale(100);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0 to 100, while the window progress bar takes 0 to 10000, so 50
				// percent becomes 5000.
				setProgress(progress * 100);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		// Any code other than the three listed, including a missing extra that defaults to 0,
		// loads the VK page.
		switch (getIntent().getIntExtra(SITE, 0)) {
			case SITE_FACEBOOK:
				webView.loadUrl("https://graph.facebook.com/oauth/authorize?client_id=FACEBOOK_APP_ID&redirect_uri=http%3A%2F%2Fwap.sample-site.example%2Fauth.php%3Fatype%3Dfb");
				break;
			case SITE_ODNOKLASSNIKI:
				webView.loadUrl("https://www.odnoklassniki.ru/oauth/authorize?client_id=ODNOKLASSNIKI_APP_ID&response_type=code&redirect_uri=http%3A%2F%2Fwap.sample-site.example%2Fauth.php%3Fatype%3Dod");
				break;
			case SITE_YANDEX:
				webView.loadUrl("https://oauth.yandex.ru/authorize?response_type=code&client_id=YANDEX_CLIENT_ID&display=popup");
				break;
			default:
				webView.loadUrl("https://oauth.vk.com/authorize?client_id=VK_APP_ID&redirect_uri=http%3A%2F%2Fwap.sample-site.example%2Fauth.php%3Fatype%3Dvk&response_type=code");
				break;
		}
		setContentView(webView);
	}

	/**
	 * Intercepts navigations to the site's own host, which arrive after the provider sign-in,
	 * instead of loading them.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Stays false for every other URL, so the WebView loads the provider's own pages
			// itself.
			boolean res = false;
			String host = Uri.parse(url).getHost();
			// Matching is by host suffix, so subdomains also trigger the exchange; a URL without a
			// host is loaded normally.
			if (host != null && host.endsWith("sample-site.example")) {
				final ProgressDialog progressDialog = new ProgressDialog(OAuthActivity.this);
				progressDialog.setMessage(getString(R.string.wait));
				progressDialog.show();
				new AsyncTask<String, Void, Intent>() {
					@Override
					protected Intent doInBackground(String... params) {
						Bundle data = new Bundle();
						try {
							// The whole intercepted URL goes to the server, and the password comes
							// from the server's result because none was typed.
							final ServerAuthenticate.AuthResult authResult = AccountGeneral.sServerAuthenticate.userOAuth(OAuthActivity.this, url);
							data.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.uId);
							data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
							data.putString(AccountManager.KEY_AUTHTOKEN, authResult.sId);
							data.putString(AuthorizationActivity.PARAM_USER_PASS, authResult.password);
							data.putString(AuthorizationActivity.PARAM_USER_LOGIN, authResult.login);
							data.putString(AuthorizationActivity.PARAM_USER_AVATAR, authResult.avatar);
						} catch (Exception e) {
							data.putString(AuthorizationActivity.KEY_ERROR_MESSAGE, e.getMessage());
						}
						final Intent res = new Intent();
						res.putExtras(data);
						return res;
					}

					@Override
					protected void onPostExecute(Intent intent) {
						try {
							progressDialog.dismiss();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						// The activity cancels only after the user confirms the alert, and
						// AuthorizationActivity ignores a cancelled result.
						if (intent.hasExtra(AuthorizationActivity.KEY_ERROR_MESSAGE)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(OAuthActivity.this);
							alert.setTitle(R.string.app_name);
							alert.setMessage(intent.getStringExtra(AuthorizationActivity.KEY_ERROR_MESSAGE));
							alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_CANCELED);
									finish();
								}
							});
							alert.show();
						} else {
							// RESULT_OK with these extras makes AuthorizationActivity's
							// onActivityResult pass them to finishLogin.
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}.execute();
				// Returning true keeps the WebView from loading the intercepted URL while the
				// background exchange runs.
				res = true;
			}
			return res;
		}
	}
}
