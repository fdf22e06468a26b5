/*
 * Creates the local SQLite database with a back-track table and a grams table, and rebuilds both
 * when the schema version rises; BacktrackProvider gets its database handles from it.
 */
package com.norreza.melodigramandroid.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norreza.melodigramandroid.model.BackTrackItem;

public class DataBaseHelper extends SQLiteOpenHelper {

	protected static String NAME_BD = "melodygram.db";
		
	/**
	 * The back-track id is a TEXT primary key, so ids are strings and each must be unique and
	 * non-null; placement and the new-back flag are int columns.
	 */
	private String sqlCreateBacktrack = "CREATE TABLE " + BackTrackItem.TABLE_NAME + " ("
			+ BackTrackItem.COLUMN_ID + " TEXT PRIMARY KEY  NOT NULL , " + BackTrackItem.COLUMN_PLACEMENT + " int, " + BackTrackItem.COLUMN_PICTURE + " TEXT, "
			+ BackTrackItem.COLUMN_TITLE + " TEXT, " + BackTrackItem.COLUMN_FILE_DATA + " TEXT, "
			+ BackTrackItem.COLUMN_CREATED + " TEXT, " + BackTrackItem.COLUMN_STATUS + " TEXT, " + BackTrackItem.COLUMN_CATEGORIES + " TEXT, "
            + BackTrackItem.COLUMN_LAST_EDIT + " TEXT, " + BackTrackItem.COLUMN_FILE_URL + " TEXT, "
            + BackTrackItem.COLUMN_NEW_BACK + " int" + " )";

	
	public DataBaseHelper(Context contexto) {
		// Version 7: opening a file stored at a lower version runs onUpgrade.
		super (contexto, NAME_BD, null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL (sqlCreateBacktrack);
		db.execSQL (Grams.SENTENCIA_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops both tables and recreates them empty, so every stored row is lost.
		db.execSQL ("DROP TABLE IF EXISTS " + BackTrackItem.TABLE_NAME);
        db.execSQL ("DROP TABLE IF EXISTS " + Grams.TABLE_NAME);
		onCreate (db);
	}
}
