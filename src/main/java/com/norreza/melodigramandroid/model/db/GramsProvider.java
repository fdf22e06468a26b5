/*
 * Exposes the grams table of DataBaseHelper as a content provider at a single collection URI.
 * Every call first checks the URI with checkUri, then runs the matching SQLite query, insert,
 * update or delete on the helper's database. Reads register their cursor for change notifications
 * on the URI. Each write notifies that URI afterwards, so registered cursors are marked as changed
 * and can reload.
 */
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
 * Serves the grams table of DataBaseHelper at Grams.CONTENT_URI, the one URI the app uses. Every
 * change notifies it, so cursors registered on it (the My Grams loader) reload.
 */
public class GramsProvider extends ContentProvider {

	private static final int GRAMS = 1;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only the collection path "grams" is registered, so a URI with a row id appended matches
		// nothing and checkUri rejects it.
		uriMatcher.addURI(Grams.AUTHORITY, "grams", GRAMS);
	}

	private DataBaseHelper helperBd;

	@Override
	public boolean onCreate() {
		helperBd = new DataBaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// An unknown URI gives null here rather than an exception.
		return uriMatcher.match(uri) == GRAMS
				? "vnd.android.cursor.dir/vnd.melodygram." + Grams.TABLE_NAME : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		// A null or empty sort order falls back to Grams.DEFAULT_SORT_ORDER.
		String orderBy = TextUtils.isEmpty(sortOrder) ? Grams.DEFAULT_SORT_ORDER : sortOrder;

		SQLiteDatabase dataBase = helperBd.getReadableDatabase();
		Cursor c = dataBase.query(Grams.TABLE_NAME, projection, selection,
				selectionArgs, null, null, orderBy);
		// Ties the cursor to the URI, so the notifyChange calls of insert, update and delete mark
		// it as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A row that breaks a constraint (a repeated gram id or url, a missing NOT NULL column) throws
	 * the SQLException that the caller catches.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long id = helperBd.getWritableDatabase().insertOrThrow(Grams.TABLE_NAME, null, values);
		// The new row's id is appended to the id base, e.g. row 7 gives CONTENT_ID_URI_BASE/7.
		Uri nuevaUri = ContentUris.withAppendedId(Grams.CONTENT_ID_URI_BASE, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return nuevaUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkUri(uri);
		int affected = helperBd.getWritableDatabase().update(Grams.TABLE_NAME, values,
				selection, selectionArgs);
		// Observers are notified even when no row was affected.
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		int affected = helperBd.getWritableDatabase().delete(Grams.TABLE_NAME, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	private void checkUri(Uri uri) {
		if (uriMatcher.match(uri) != GRAMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
