package com.cynerel.cadreo.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynerel.cadreo.core.model.CriteriaDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The search criteria (functions, sectors, locations, company sizes, salaries). The database is
 * built on first use from the script criteria.sql shipped in the assets, one statement a line.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "criteria.db";
	private static final int DATABASE_VERSION = 1;

	private final Context context;
	private SQLiteDatabase database = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("criteria.sql"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					db.execSQL(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException("criteria.sql could not be read", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS criteria");
		onCreate(db);
	}

	/** Builds the database from the shipped script when it does not exist yet. */
	public void createDatabase() {
		getWritableDatabase();
	}

	public void openDatabase() {
		database = getReadableDatabase();
	}

	/**
	 * The criteria of a type under parentUri (null for the top level) whose uri starts with
	 * uriFilter (null for all), in the script's order.
	 */
	public ArrayList<CriteriaDescription> loadCriteria(String type, String parentUri, String uriFilter) {
		ArrayList<CriteriaDescription> criterias = new ArrayList<CriteriaDescription>();
		String filter = (uriFilter != null ? uriFilter : "") + "%";
		Cursor cursor = parentUri == null
				? database.rawQuery("SELECT uri, name FROM criteria WHERE type = ? AND parent IS NULL AND uri LIKE ? ORDER BY rowid", new String[] { type, filter })
				: database.rawQuery("SELECT uri, name FROM criteria WHERE type = ? AND parent = ? AND uri LIKE ? ORDER BY rowid", new String[] { type, parentUri, filter });
		while (cursor.moveToNext()) {
			CriteriaDescription criteria = new CriteriaDescription();
			criteria.uri = cursor.getString(0);
			criteria.name = cursor.getString(1);
			criteria.searchableName = Normalizer.normalize(criteria.name.toLowerCase(Locale.getDefault()), Normalizer.Form.NFD)
					.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			criterias.add(criteria);
		}
		cursor.close();
		return criterias;
	}
}
