package com.norreza.melodigramandroid.model.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the grams table of DataBaseHelper under Grams.AUTHORITY: the whole table at
 * Grams.CONTENT_URI and one row at Grams.CONTENT_ID_URI_BASE + _id. Every change notifies the URI,
 * so cursors registered on it (the My Grams loader) reload.
 */
public class GramsProvider extends ContentProvider {

	private static final int GRAMS = 1;
	private static final int GRAM_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(Grams.AUTHORITY, "grams", GRAMS);
		uriMatcher.addURI(Grams.AUTHORITY, "grams/#", GRAM_ID);
	}

	private DataBaseHelper helperBd;

	@Override
	public boolean onCreate() {
		helperBd = new DataBaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case GRAMS:
			return "vnd.android.cursor.dir/vnd.melodygram." + Grams.TABLE_NAME;
		case GRAM_ID:
			return "vnd.android.cursor.item/vnd.melodygram." + Grams.TABLE_NAME;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String where = whereFor(uri, selection);
		String orderBy = TextUtils.isEmpty(sortOrder) ? Grams.DEFAULT_SORT_ORDER : sortOrder;

		SQLiteDatabase dataBase = helperBd.getReadableDatabase();
		Cursor c = dataBase.query(Grams.TABLE_NAME, projection, where,
				argsFor(uri, selectionArgs), null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A row that breaks a constraint (a repeated gram id or url, a missing NOT NULL column) throws
	 * the SQLException that the caller catches.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != GRAMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = helperBd.getWritableDatabase().insertOrThrow(Grams.TABLE_NAME, null, values);
		Uri nuevaUri = ContentUris.withAppendedId(Grams.CONTENT_ID_URI_BASE, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return nuevaUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String where = whereFor(uri, selection);
		int affected = helperBd.getWritableDatabase().update(Grams.TABLE_NAME, values,
				where, argsFor(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(Grams.CONTENT_URI, null);
		return affected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = whereFor(uri, selection);
		int affected = helperBd.getWritableDatabase().delete(Grams.TABLE_NAME, where,
				argsFor(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(Grams.CONTENT_URI, null);
		return affected;
	}

	/**
	 * The selection for the URI: the caller's for the table, and the caller's joined to the row's
	 * _id for one row.
	 */
	private String whereFor(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case GRAMS:
			return selection;
		case GRAM_ID:
			String byId = Grams.COLUMN_ID + " = ?";
			return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private String[] argsFor(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) != GRAM_ID) {
			return selectionArgs;
		}
		String id = uri.getPathSegments().get(Grams.GRAM_ID_PATH_POSITION);
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		for (int i = 0; i < n; i++) {
			args[i] = selectionArgs[i];
		}
		args[n] = id;
		return args;
	}
}
