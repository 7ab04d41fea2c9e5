/*
 * Creates and upgrades the "Mafia" SQLite database, at schema version 3, through the platform's
 * SQLiteOpenHelper callbacks. A fresh database gets a smiles table mapping text codes to image
 * URLs, seeded with twelve rows, and an empty templates table. An upgrade from any older version
 * only adds the templates table. changeTable rebuilds one table with a new column layout inside a
 * transaction, carrying over the columns both layouts share.
 */
package ru.pelberia.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {
	/**
	 * Column definitions appended right after the table name in CREATE statements, so each starts
	 * with a space and ends with the closing parenthesis and semicolon.
	 */
	private final String smiles_structure = " (code TEXT,url TEXT);";
	private final String templates_structure = " (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,template TEXT);";

	public DBHelper(Context context) {
		super(context, "Mafia", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE smiles" + smiles_structure);
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.1.','http://smiles.example/smiles/usmiles/stat/Smiley1.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.5.','http://smiles.example/smiles/usmiles/stat/Smiley5.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.9.','http://smiles.example/smiles/usmiles/stat/Smiley9.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.8.','http://smiles.example/smiles/usmiles/stat/Smiley8.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.6.','http://smiles.example/smiles/usmiles/stat/Smiley6.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.10.','http://smiles.example/smiles/usmiles/stat/Smiley10.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.11.','http://smiles.example/smiles/usmiles/stat/Smiley11.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.16.','http://smiles.example/smiles/usmiles/stat/Smiley16.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.21.','http://smiles.example/smiles/usmiles/stat/Smiley21.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.20.','http://smiles.example/smiles/usmiles/stat/Smiley20.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.18.','http://smiles.example/smiles/usmiles/stat/Smiley18.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.23.','http://smiles.example/smiles/usmiles/stat/Smiley23.gif')");
		db.execSQL("CREATE TABLE templates" + templates_structure);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs on every upgrade whatever oldVersion is; CREATE TABLE fails if templates already
		// exists, so this relies on the old database not having it.
		db.execSQL("CREATE TABLE templates" + templates_structure);
	}

	// Rebuilds the table with a new structure, keeping the data of the fields present in both lists
	void changeTable(SQLiteDatabase db, String table, String structure, String[] old_field_list, String[] new_field_list) {
		db.beginTransaction();
		try {
			// Collects, in old-list order, each old field that also appears in the new list (null
			// matches null); e.g. old {code,url} and new {code,url,size} give "code,url" once the
			// trailing comma is cut.
			String compared_fields = "";
			for (int i = 0; i < old_field_list.length; i++) {
				for (int j = 0; j < new_field_list.length; j++)
					if (old_field_list[i] == new_field_list[j] || (old_field_list[i] != null && old_field_list[i].equals(new_field_list[j]))) {
						compared_fields += old_field_list[i] + ",";
						break;
					}
			}
			if (compared_fields.length() > 0) {
				compared_fields = compared_fields.substring(0, compared_fields.length() - 1);
				// Shared columns are copied to a temporary table, the table is dropped and
				// recreated with the new structure, and the data is copied back; columns outside
				// the shared list get their defaults.
				db.execSQL("CREATE TEMPORARY TABLE " + table + "_tmp" + structure);
				db.execSQL("INSERT INTO " + table + "_tmp (" + compared_fields + ") SELECT " + compared_fields + " FROM " + table + ";");
				db.execSQL("DROP TABLE " + table + ";");
				db.execSQL("CREATE TABLE " + table + structure);
				db.execSQL("INSERT INTO " + table + " (" + compared_fields + ") SELECT " + compared_fields + " FROM " + table + "_tmp;");
				db.execSQL("DROP TABLE " + table + "_tmp;");
			} else {
				// With no shared columns nothing can be carried over, so the table is recreated
				// empty.
				db.execSQL("DROP TABLE " + table + ";");
				db.execSQL("CREATE TABLE " + table + structure);
			}
			// Marks the transaction for commit; an exception in any step above skips this, and
			// endTransaction then rolls all steps back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
