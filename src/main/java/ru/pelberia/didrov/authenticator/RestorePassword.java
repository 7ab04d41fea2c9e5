/*
 * Lets the user request a password reset by e-mail. Tapping the restore button checks that the
 * e-mail field is not empty, shows a progress dialog and sends the address in a POST request on a
 * background thread. The reply is handled back on the UI thread: a request error shows as a toast.
 * Otherwise the first error element of the returned XML document is shown in a dialog, and its OK
 * button closes the screen only when the element's code attribute is "0".
 */
package ru.pelberia.didrov.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class RestorePassword extends Activity {

    /**
     * Поле ввода e-mail
     */
    private EditText email;

    /**
     * Вызывается текущей Activity.
     * Производится формирование интерфейса восстановления пароля.
     *
     * @param savedInstanceState Данные
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_password);

        final TextView additionalWay = (TextView) findViewById(R.id.additional_way);
        // The movement method makes the links in the HTML text clickable; without it they would
        // render but not respond to taps.
        additionalWay.setMovementMethod(LinkMovementMethod.getInstance());
        additionalWay.setText(Html.fromHtml(getString(R.string.restore_password_text)));

        email = (EditText) findViewById(R.id.email);
        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Touching the field clears any earlier empty-field error, and returning false
                // leaves the touch unconsumed so the field still takes focus normally.
                email.setError(null);
                return false;
            }
        });

        findViewById(R.id.restore_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only an empty field is rejected here; any other text, including spaces alone, is
                // sent to the server unchanged.
                if (email.length() == 0) {
                    email.setError(getString(R.string.error_empty_field));
                } else {
                    // The dialog is shown before the thread starts and dismissed only in the UI
                    // callback, so it stays up for the whole request.
                    final ProgressDialog progressDialog = new ProgressDialog(RestorePassword.this);
                    progressDialog.setMessage(getString(R.string.wait));
                    progressDialog.show();

                    // The network request runs off the main thread so it does not block the
                    // interface.
                    new Thread() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The server reads the address under the key mail.
                            params.put("mail", email.getText().toString());
                            final ParseComServerAuthenticate.RequestResult requestResult = new ParseComServerAuthenticate().requestPost(RestorePassword.this, "https://wap.example/lost.php" , params);
                            // Dialogs and toasts must be created on the UI thread, so the result
                            // is handled in a runnable posted back to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    if (requestResult.error == null) {
                                        try {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(RestorePassword.this);
                                            // The dialog text is the text of the first error
                                            // element in the response.
                                            alert.setMessage(requestResult.document.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                                            alert.setTitle(R.string.app_name);
                                            // With code "0" the OK button finishes the activity;
                                            // any other code leaves the screen open so the user
                                            // can try again.
                                            if (requestResult.document.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
                                                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                alert.setPositiveButton(android.R.string.ok, null);
                                            }
                                            alert.show();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                            Toast.makeText(RestorePassword.this, R.string.error_loading, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // A request error is shown to the user as given.
                                        Toast.makeText(RestorePassword.this, requestResult.error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }
}
