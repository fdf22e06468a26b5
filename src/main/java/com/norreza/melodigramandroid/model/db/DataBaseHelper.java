package com.norreza.melodigramandroid.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	protected static String NAME_BD = "melodygram.db";
		
	/**
	 * BackTrackItemDao writes and reads exactly these column names.
	 */
	private String sqlCreateBacktrack = "CREATE TABLE " + "back_track_item" + " ("
			+ "id" + " TEXT PRIMARY KEY  NOT NULL , " + "placement" + " int, " + "picture" + " TEXT, "
			+ "title" + " TEXT, " + "file_data" + " TEXT, "
			+ "created" + " TEXT, " + "status" + " TEXT, " + "categories" + " TEXT, "
            + "last_edit" + " TEXT, " + "file_url" + " TEXT, "
            + "new_backtrack" + " int" + " )";

	
	public DataBaseHelper(Context contexto) {
		// Version 7. Raising it runs onUpgrade, which drops and rebuilds both tables and loses
		// every stored row.
		super (contexto, NAME_BD, null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Both tables live in this one file.
        db.execSQL (sqlCreateBacktrack);
		db.execSQL (Grams.SENTENCIA_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL ("DROP TABLE IF EXISTS " + "back_track_item");
        db.execSQL ("DROP TABLE IF EXISTS " + Grams.TABLE_NAME);
		onCreate (db);
	}
}
