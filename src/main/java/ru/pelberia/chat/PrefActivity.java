/*
 * Preference screen built from R.xml.prefs, with the current theme applied before creation. Clicks
 * on four entries are handled here: Smiles and Templates open their own screens, ClearCache asks
 * for confirmation before calling MainActivity.clearCache, and SendLog has ACRA send a report.
 * Analytics tracking starts and stops with the activity, and the application's preference cache is
 * cleared each time the screen is paused.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.acra.ACRA;

public class PrefActivity extends PreferenceActivity
{
	/**
	 * Built once when the class loads, from the external storage directory plus a "Mafia" folder.
	 */
	private static final String BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + "/Mafia/";
	private ArrayList<String> excludedPreferences = new ArrayList<String>();
	private ArrayList<String> longFields = new ArrayList<String>();

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		MainActivity.setTheme(this);
        super.onCreate(savedInstanceState);

        excludedPreferences.add("Advertisiment");
        longFields.add("MarketFeedback");

        addPreferencesFromResource(R.xml.prefs);
        
        // Below API level 8 the WebSockets option is greyed out, and unchecking it also stores
        // false as its value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        	CheckBoxPreference uws = (CheckBoxPreference) findPreference("UseWebSockets");
        	uws.setEnabled(false);
        	uws.setChecked(false);
        }
        
        findPreference("Smiles").setOnPreferenceClickListener(
        	new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(getApplicationContext(), Smiles.class);
                    startActivity(intent);
                    return true;
                }
            }
        );

        findPreference("Templates").setOnPreferenceClickListener(
        	new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(getApplicationContext(), Templates.class);
                    startActivity(intent);
                    return true;
                }
            }
        );

        findPreference("ClearCache").setOnPreferenceClickListener(
        	new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
        			AlertDialog.Builder alert = new AlertDialog.Builder(PrefActivity.this);
        			alert.setMessage(R.string.clear_cache_question);
        			alert.setTitle(R.string.app_name);
        			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int whichButton) {
        					MainActivity.clearCache();
        					Toast.makeText(PrefActivity.this, R.string.cache_clearing_complete, Toast.LENGTH_SHORT).show();
        				}
        			});
        			// A null listener means "no" only closes the dialog.
        			alert.setNegativeButton(R.string.no, null);
        			alert.show();
                    // Returning true marks the click as handled.
                    return true;
                }
            }
        );

        findPreference("SendLog").setOnPreferenceClickListener(
            	new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                    	// Passing null has ACRA's reporter build and send a report without any
                    	// exception attached.
                    	ACRA.getErrorReporter().handleException(null);
                        return true;
                    }
                }
            );
    }

	@Override
	public void onStart()
	{
		super.onStart();
		// activityStart here and activityStop in onStop keep the analytics session paired with the
		// visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onPause() {
		// Clears the application's preference cache whenever the screen is left, after the user
		// may have changed values.
		super.onPause();
		((MyApplication)getApplication()).clearPrefsCache();
	}

	@SuppressWarnings("unused")
	void writeFile(String fileName, String data) {
		File dir = new File(BACKUP_PATH);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(data);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
