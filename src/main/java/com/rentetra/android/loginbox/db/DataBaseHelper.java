/*
 * Opens one database file, named by R.string.db_name, at version 1, and lets callers check whether
 * that file exists and create it by opening it for writing.
 */
package com.rentetra.android.loginbox.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentetra.android.loginbox.R;

import java.io.IOException;

/**
 * Opens the database that R.string.db_name names; DBAdapterObselete creates its table.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private final Context context;

	public DataBaseHelper(Context context) {
		super(context, context.getString(R.string.db_name), null, DATABASE_VERSION);
		this.context = context;
	}

	public boolean checkDataBaseExistence() {
		// Looks only at the file on disk and does not open the database.
		return context.getDatabasePath(getDatabaseName()).exists();
	}

	/**
	 * Creates the database when none exists yet.
	 */
	public void createDataBase() throws IOException {
		try {
			// Opening for writing creates the file when it is missing, and the SQLException is
			// rewrapped to fit the IOException signature.
			getWritableDatabase();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public SQLiteDatabase openDataBase() throws SQLException {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
