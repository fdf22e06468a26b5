/*
 * Serves the back-track table through the content-resolver interface, fetching the database from
 * DataBaseHelper at the start of each read or write. A UriMatcher maps the table URI and the
 * table-plus-numeric-id URI to codes, and query, insert, update, delete and getType each switch on
 * that code. Only the table URI reaches the database, with the caller's selection as the filter.
 * Queries return cursors that watch the queried URI, and successful inserts notify the new row's
 * URI.
 */
package com.norreza.melodigramandroid.model.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norreza.melodigramandroid.model.BackTrackItem;

public class BacktrackProvider  extends ContentProvider {
	
	public static final String AUTHORITY = "com.norreza.melodigramandroid.Backtrack";

	private static final String SCHEMA = "content://";

	private static final String uriBackTrackItem = SCHEMA + AUTHORITY
			+ "/" + BackTrackItem.TABLE_NAME;

	private static final int BACKTRACKITEM = 1;
	private static final int BACKTRACKITEM_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, BackTrackItem.TABLE_NAME, BACKTRACKITEM);
		// The # wildcard matches one numeric path segment, so the table name followed by /5 maps
		// to BACKTRACKITEM_ID, while a non-numeric segment yields NO_MATCH.
		uriMatcher.addURI(AUTHORITY, BackTrackItem.TABLE_NAME + "/#",BACKTRACKITEM_ID);

	}

	// Content Uri de ACCESO al recurso: back_track_item
	public static final Uri CONTENT_URI_BACKTRACKITEM = Uri.parse(uriBackTrackItem);

	
	// Base de Datos
	private SQLiteDatabase dataBase;
	private DataBaseHelper helperBd;

	// Establecer el tipo de orden de los registros
	public static final String DEFAULT_SORT_ORDER = "Name ASC";

	@Override
	public boolean onCreate() {
		// Inicializacion del acceso a la Base de Datos
		helperBd = new DataBaseHelper(getContext());
		// Always true, since the helper was just constructed; the database file is not opened
		// until the first getWritableDatabase or getReadableDatabase call.
		return helperBd != null;
	}

	/**
	 * Metodo eliminar registros
	 * 
	 * @param uri
	 * @param selection
	 * @param selectionArgs
	 * @return Cantidad de registros eliminados
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only the table URI is accepted, so an id URI throws. The selection decides which rows
		// go, and a null selection deletes every row.
		dataBase = helperBd.getWritableDatabase();

		String tabla = "";

		switch (uriMatcher.match (uri)) {
		case BACKTRACKITEM:
			tabla = BackTrackItem.TABLE_NAME;
			return dataBase.delete (tabla, selection, selectionArgs);

		default:
			throw new IllegalArgumentException ("URI desconocida " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {

		// Stays null for any URI other than the table URI, which gets a directory type, and the id
		// URI, which gets an item type.
		String tipoConsulta = null;
		switch (uriMatcher.match(uri)) {
		case BACKTRACKITEM:
			tipoConsulta = 	"vnd.android.cursor.dir/vnd.melodygram."
					+ BackTrackItem.TABLE_NAME;
			break;
		case BACKTRACKITEM_ID:
			tipoConsulta = 	"vnd.android.cursor.item/vnd.melodygram."
					+ BackTrackItem.TABLE_NAME;
			break;
		}

		return tipoConsulta;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri nuevaUri = null;

		try {
			dataBase = helperBd.getWritableDatabase();
			long idFila = 0;
			switch (uriMatcher.match(uri)) {
			case BACKTRACKITEM:		

				// insertOrThrow raises on a constraint failure such as a repeated id; that
				// SQLiteException is caught below and logged, and the method returns null.
				idFila = dataBase.insertOrThrow (BackTrackItem.TABLE_NAME, null, values);    

				if (idFila > 0) {
					Log.i (BacktrackProvider.class.getName(), "Registro insertado: "+ "Tabla: " + BackTrackItem.TABLE_NAME + " Id: " + idFila + " Valores: " + values.toString ());
					// The appended number is the SQLite rowid, not the item's text id column; for
					// example, rowid 12 gives the table URI with /12 appended.
					nuevaUri = ContentUris.withAppendedId (CONTENT_URI_BACKTRACKITEM, idFila);
				}

				getContext().getContentResolver().notifyChange(nuevaUri, null);
				break;

			default:
				// Unknown URIs throw IllegalArgumentException, which the SQLiteException handler
				// does not catch.
				throw new IllegalArgumentException ("URI desconocida " + uri);
			}

		} catch (SQLiteException ex) {
			Log.i("SQLiteException", ex.getMessage());
		}

		return nuevaUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {

		case BACKTRACKITEM:	
			qb.setTables(BackTrackItem.TABLE_NAME);
			// An empty or null sortOrder becomes null, so SQLite returns rows in no specified
			// order.
			String orderBy = (TextUtils.isEmpty (sortOrder)) ? null : sortOrder;

			dataBase = helperBd.getReadableDatabase();


			// The built SQL and each argument are only logged; qb.query below runs the actual
			// query with the same inputs.
			String sql = qb.buildQuery (projection, selection, selectionArgs, null, null, orderBy,null);
			Log.i (BacktrackProvider.class.getName(), sql);

			if (selectionArgs != null) {
				for (int i = 0; i < selectionArgs.length; i++) {
					Log.i (BacktrackProvider.class.getName(), "Sentencia Sql, Parametros: " +selectionArgs[i]);
				}
			}
			
			Cursor c = qb.query (dataBase, projection, selection, selectionArgs, null, null, orderBy);


			// The cursor watches this URI and its descendants, so the row URIs that insert
			// notifies reach cursors opened on the table URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);

			return c;


		default:
			throw new IllegalArgumentException("Unknown URI " + uri);

		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		dataBase = helperBd.getWritableDatabase();

		int affected = 0;

		// Only the table URI updates rows. The id URI and any unmatched URI fall through with
		// affected still 0, so the caller sees 0 instead of an exception.
		switch (uriMatcher.match(uri)) {

		case BACKTRACKITEM:	
			affected = dataBase.update (BackTrackItem.TABLE_NAME, values, selection, selectionArgs);
			if (affected > 0) Log.i (BacktrackProvider.class.getName(), "Registro actualizado: " + "Tabla: " + BackTrackItem.TABLE_NAME + " Id: " + selectionArgs[0] + " Valores: " + values.toString ());
			break;
		case BACKTRACKITEM_ID: 
			break;
		default:
			break;
		}

		return affected;
	}

}
