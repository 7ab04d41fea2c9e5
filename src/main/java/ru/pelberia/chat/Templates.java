/*
 * load reads every row of "templates" ordered by id into maps keyed by column name and shows their
 * names through a SimpleAdapter. Clicking a row or the add item opens edit, whose dialog inserts,
 * updates or deletes by id and then reloads the whole list. The database opened in onCreate stays
 * open until onDestroy closes it.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the rows of the "templates" table and adds, edits and deletes them.
 */
public class Templates extends SherlockActivity {
	SQLiteDatabase db;
	ListView listView;
	/**
	 * Index i holds the row shown at list position i, since the adapter is built straight from
	 * this list.
	 */
	ArrayList<HashMap<String, String>> templates = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, so it applies to the window being made.
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		db = new DBHelper(this).getWritableDatabase();
		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(templates.get(position));
			}
		});
		setContentView(listView);
		load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only item; onOptionsItemSelected treats any selected item as "add".
		menu.add(R.string.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		edit(null);
		return true;
	}

	void load() {
		templates.clear();
		// Rows come back ordered by id, so new templates appear last; every value is read as a
		// string, including id.
		Cursor c = db.query("templates", new String[] { "id", "name", "template" }, null, null, null, null, "id");
		while (c.moveToNext()) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Keys are the column names "id", "name" and "template", which edit and the
				// adapter look up.
				tmp.put(c.getColumnName(i), c.getString(i));
			}
			templates.add(tmp);
		}
		c.close();
		// A new adapter is set on each load, so the list shows the rows just read.
		listView.setAdapter(new SimpleAdapter(this, templates, R.layout.templates_list_item, new String[] { "name" },
				new int[] { R.id.name }));
	}

	/**
	 * Opens the editor for a row, or for a new one when template is null.
	 */
	void edit(final HashMap<String, String> template) {
		View view = LayoutInflater.from(this).inflate(R.layout.template_edit, null);
		final EditText name = (EditText) view.findViewById(R.id.name);
		final EditText text = (EditText) view.findViewById(R.id.message);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(view);
		// Existing rows are prefilled and get a delete button; a new one has neither.
		if (template != null) {
			name.setText(template.get("name"));
			text.setText(template.get("template"));
			alert.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					db.delete("templates", "id = ?", new String[] { template.get("id") });
					load();
				}
			});
		}
		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty name or text saves nothing and shows a toast; the dialog still closes,
				// as AlertDialog buttons do.
				if (name.length() == 0 || text.length() == 0) {
					Toast.makeText(Templates.this, R.string.error_empty_message, Toast.LENGTH_SHORT).show();
					return;
				}
				ContentValues cv = new ContentValues();
				cv.put("name", name.getText().toString());
				cv.put("template", text.getText().toString());
				if (template == null) {
					db.insert("templates", null, cv);
				} else {
					// The row is matched by its id, read back as a string.
					db.update("templates", cv, "id = ?", new String[] { template.get("id") });
				}
				load();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
}
