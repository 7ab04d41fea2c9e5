/*
 * Runs the registration screen: it loads a captcha, validates the form, registers the user in the
 * background, and returns the new account data to the caller. When the screen opens, loadCaptcha
 * fetches a hash, downloads the matching image and stores the hash in captchaHash, which the
 * register button later sends to userSignUp with the typed code. A successful sign-up returns
 * RESULT_OK with the account name, type, token, password, login and avatar in the intent extras;
 * "already registered" and Back return RESULT_CANCELED. Errors from sign-up appear in the error
 * view, and captcha failures appear as a toast.
 */
package ru.pelberia.didrov.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class RegistrationActivity extends Activity implements View.OnTouchListener {
    /**
     * Account type copied from the starting intent into the result bundle, so the caller's
     * AccountManager flow receives it back.
     */
    private String mAccountType;
    private EditText captchaCode;
    /**
     * Set only after a captcha image has loaded; stays null until then, and each refresh replaces
     * it.
     */
    private String captchaHash;
    private EditText login;
    private EditText password1;
    private EditText password2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountType = getIntent().getStringExtra("ACCOUNT_TYPE");
        setContentView(R.layout.registration);
        findViewById(R.id.error).setVisibility(View.GONE);
        login = (EditText) findViewById(R.id.login);
        // Every input field shares this activity's onTouch, which clears the field's error mark as
        // soon as it is touched.
        login.setOnTouchListener(this);
        password1 = (EditText) findViewById(R.id.password1);
        password1.setOnTouchListener(this);
        password2 = (EditText) findViewById(R.id.password2);
        password2.setOnTouchListener(this);
        captchaCode = (EditText) findViewById(R.id.code);
        captchaCode.setOnTouchListener(this);
        findViewById(R.id.already_registered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.error).setVisibility(View.GONE);
                // Fields are checked in order and only the first empty one is marked; email is not
                // checked because it is optional.
                if (login.length() == 0)
                    login.setError(getString(R.string.error_empty_field));
                else if (password1.length() == 0)
                    password1.setError(getString(R.string.error_empty_field));
                else if (password2.length() == 0)
                    password2.setError(getString(R.string.error_empty_field));
                else if (captchaCode.length() == 0)
                    captchaCode.setError(getString(R.string.error_empty_field));
                else {
                    final ProgressDialog progressDialog = new ProgressDialog(RegistrationActivity.this);
                    progressDialog.setMessage(getString(R.string.wait));
                    progressDialog.show();
                    new AsyncTask<String, Void, Intent>() {
                        // This field initializer runs on the UI thread when the task is created,
                        // so the email is read and trimmed before the background work starts.
                        String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();

                        @Override
                        protected Intent doInBackground(String... params) {
                            Bundle data = new Bundle();
                            try {
                                // userSignUp throws on transport or server errors; the outer catch
                                // turns the message into ERR_MSG, which onPostExecute uses to tell
                                // failure from success.
                                ServerAuthenticate.AuthResult authResult = AccountGeneral.sServerAuthenticate.userSignUp(
                                        RegistrationActivity.this,
                                        login.getText().toString(),
                                        password1.getText().toString(),
                                        password2.getText().toString(),
                                        email,
                                        captchaCode.getText().toString(),
                                        captchaHash);
                                data.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.uId);
                                data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
                                data.putString(AccountManager.KEY_AUTHTOKEN, authResult.sId);
                                data.putString("USER_PASS", password1.getText().toString());
                                data.putString("USER_LOGIN", authResult.login);
                                data.putString("USER_AVATAR", authResult.avatar);

                                // The email is saved through a separate profile POST using the new
                                // session id as PHPSESSID. The reply is ignored and failures are
                                // only logged, so registration still succeeds if this step fails.
                                try {
                                    HashMap<String, String> post = new HashMap<String, String>();
                                    post.put("mail", email);
                                    post.put("PHPSESSID", authResult.sId);
                                    ParseComServerAuthenticate parse = new ParseComServerAuthenticate();
                                    parse.requestPost(RegistrationActivity.this,
                                            "http://wap.didrov.ru/editprofile.php", post);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                data.putString("ERR_MSG", e.getMessage());
                            }

                            Intent res = new Intent();
                            res.putExtras(data);
                            return res;
                        }

                        @Override
                        protected void onPostExecute(Intent intent) {
                            try {
                                // Dismissing can throw IllegalArgumentException if the dialog's
                                // window is already gone, so the exception is caught to keep the
                                // result handling going.
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            if (intent.hasExtra("ERR_MSG")) {
                                findViewById(R.id.error).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.error)).setText(intent.getStringExtra("ERR_MSG"));
                            } else {
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }.execute();
                }
            }
        });
        // The captcha loads on every creation, so a recreated activity asks for a new hash and
        // image.
        loadCaptcha();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives a cancel rather than a default result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Fetches a captcha hash from the registration endpoint, downloads the image named by that
     * hash, and scales it by screen density before showing it.
     */
    private void loadCaptcha() {
        final ProgressDialog progressDialog = new ProgressDialog(RegistrationActivity.this);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.show();
        new AsyncTask<Void, Void, CapchaLoaderResult>() {

            @Override
            protected CapchaLoaderResult doInBackground(Void... voids) {
                CapchaLoaderResult capchaLoaderResult = new CapchaLoaderResult();
                try {
                    ParseComServerAuthenticate parse = new ParseComServerAuthenticate();
                    ParseComServerAuthenticate.RequestResult requestResult = parse.requestGet(RegistrationActivity.this, "http://wap.didrov.ru/registration.php?");
                    if (requestResult.error == null) {
                        // The hash both names the image file and is sent back with the typed code
                        // when registering.
                        String hash = requestResult.document.getElementsByTagName("hash").item(0).getFirstChild().getNodeValue();
                        InputStream is = (InputStream) new URL("http://wap.didrov.ru/tmp/sec" + hash + ".jpg").getContent();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        // The image is scaled by display density so that it keeps its physical
                        // size; for example, 100x40 pixels at density 2.0 becomes 200x80.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * dm.density), (int) (bitmap.getHeight() * dm.density), true);
                        capchaLoaderResult.bitmap = bitmap;
                        capchaLoaderResult.hash = hash;
                    } else {
                        capchaLoaderResult.error = requestResult.error;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return capchaLoaderResult;
            }

            @Override
            protected void onPostExecute(CapchaLoaderResult capchaLoaderResult) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The hash is stored only together with a shown image, so the code the user types
                // always matches the displayed captcha.
                if (capchaLoaderResult.bitmap != null) {
                    ((ImageView) findViewById(R.id.captcha)).setImageBitmap(capchaLoaderResult.bitmap);
                    captchaHash = capchaLoaderResult.hash;
                } else {
                    // A request error is appended after ". "; otherwise only the generic captcha
                    // text is shown.
                    Toast.makeText(RegistrationActivity.this, getString(R.string.error_captcha) + (capchaLoaderResult.error == null ? "" : ". " + capchaLoaderResult.error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ((EditText) view).setError(null);
        // Returning false leaves the touch unconsumed, so the field still gets focus and cursor
        // handling.
        return false;
    }

    /**
     * Result passed from the background fetch to the UI thread: bitmap and hash on success, error
     * when the hash request itself failed.
     */
    class CapchaLoaderResult {
        Bitmap bitmap;
        String error;
        String hash;
    }
}
