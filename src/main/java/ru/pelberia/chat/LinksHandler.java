package ru.pelberia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinksHandler extends SherlockActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so that whatever theme it sets applies before the activity
        // builds its window.
        MainActivity.setTheme(this);
        // Stays true unless a branch leaves a dialog open, because the dialog buttons call finish
        // themselves.
        boolean finish = true;
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            String address = uri.toString();
            Log.d("Chat", address);
            if (address.startsWith("mafia://")) {
                address = address.substring(8);
                if (address.startsWith("market://")) {
                    finish = false;
                    openLink(address);
                } else {
                    // A relative address is joined to the fixed host, and a slash is added only
                    // when missing: "chat.php?rm=3" and "/chat.php?rm=3" both become the host
                    // followed by "/chat.php?rm=3".
                    if (!address.startsWith("http://") && !address.startsWith("https://")) {
                        String tmp = "http://wap.chat.didrov.ru";
                        if (!address.startsWith("/")) {
                            tmp += "/";
                        }
                        address = tmp + address;
                    }
                    try {
                        URL url = new URL(address);
                        if (url.getHost().contains(".didrov.") && url.getPath().startsWith("/inside.php")) {
                            String query = url.getQuery();
                            if (query != null) {
                                // Takes the first "uid=" followed by digits in the query, so
                                // "a=1&uid=42" yields "42".
                                Pattern pattern = Pattern.compile("uid=(\\d+)");
                                Matcher matcher = pattern.matcher(query);
                                if (matcher.find()) {
                                    Intent intent = new Intent(this, UserInfo.class);
                                    intent.putExtra("uid", matcher.group(1));
                                    // Started for a result so that onActivityResult finishes this
                                    // activity when UserInfo closes; the return skips the finish
                                    // below.
                                    startActivityForResult(intent, 0);
                                    return;
                                }
                            }
                        }
                        else if (url.getHost().equals("wap.chat.didrov.ru") && url.getPath().startsWith("/chat.php") && Uri.parse(address).getQueryParameter("mafia") != null) {
                            Pattern pattern = Pattern.compile("rm=(\\d+)");
                            Matcher matcher = pattern.matcher(url.getQuery());
                            if (matcher.find()) {
                                finish = true;
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ChangeRoom", matcher.group(1));
                                // commit writes synchronously, so the room is stored before this
                                // activity finishes.
                                editor.commit();
                                Log.d("Chat", "Change room to " + matcher.group(1));
                            }
                        } else {
                            finish = false;
                            openLink(url.toString());
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (finish) {
            finish();
        }
    }

    /**
     * Asks whether to open addr in a browser. Both buttons finish the activity, and yes first
     * starts an ACTION_VIEW intent for the address.
     */
    private void openLink(final String addr) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.open_browser_question);
        alert.setTitle(R.string.app_name);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri address = Uri.parse(addr);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openlink);
                finish();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Finishes on any result code, since the only activity started for a result is the profile
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
