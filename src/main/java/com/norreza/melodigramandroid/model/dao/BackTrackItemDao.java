/*
 * Maps back-track rows between BackTrackItem objects and the back-track content provider through a
 * ContentResolver. Writes copy eleven fields into ContentValues keyed by column name and hand them
 * to insert or update on CONTENT_URI_BACKTRACKITEM. Reads run a query with the COLUMNS projection
 * and copy each row into a new BackTrackItem. All methods are static and keep no state, and each
 * read closes any cursor it gets back before returning.
 */
package com.norreza.melodigramandroid.model.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.db.BacktrackProvider;

import java.util.ArrayList;

/**
 * Extends BackTrackItem so that COLUMNS and whereById, which are not declared here, resolve from
 * the superclass.
 */
public class BackTrackItemDao extends BackTrackItem{
	
	/**
	 * Returns the URI of the new row, or null when the provider's insert fails. Because id is the
	 * table's text primary key, saving an item whose id already exists raises a constraint error
	 * that the provider catches, so the caller gets null rather than an exception.
	 */
	public static Uri save (ContentResolver cr, BackTrackItem backTrackItem) {
		ContentValues valores = new ContentValues ();
		valores.put ("id", backTrackItem.getId());
		valores.put ("placement", backTrackItem.getPlacement());
		valores.put ("picture", backTrackItem.getPicture());
		valores.put ("title", backTrackItem.getTitle());
		valores.put ("file_data", backTrackItem.getFile_data());
		valores.put ("created", backTrackItem.getCreated());
		valores.put ("status", backTrackItem.getStatus());
        valores.put ("categories", backTrackItem.getCategories());
        valores.put ("last_edit", backTrackItem.getLast_edit());
        valores.put ("file_url", backTrackItem.getFile_url());
		valores.put ("new_backtrack", backTrackItem.getNew_bactrack());

        return cr.insert (BacktrackProvider.CONTENT_URI_BACKTRACKITEM, valores);
	}
	
	/**
	 * Writes every field, id included, over the row whose id matches the item's id, and returns
	 * the number of rows changed, which is 0 when no row has that id. The row is picked by
	 * whereById with the id as its only argument, so whereById must hold exactly one placeholder.
	 */
	public static int update (ContentResolver cr, BackTrackItem backTrackItem) {
		
		ContentValues valores = new ContentValues ();
		valores.put ("id", backTrackItem.getId());
		valores.put ("placement", backTrackItem.getPlacement());
		valores.put ("picture", backTrackItem.getPicture());
		valores.put ("title", backTrackItem.getTitle());
		valores.put ("file_data", backTrackItem.getFile_data());
		valores.put ("created", backTrackItem.getCreated());
		valores.put ("status", backTrackItem.getStatus());
        valores.put ("categories", backTrackItem.getCategories());
        valores.put ("last_edit", backTrackItem.getLast_edit());
        valores.put ("file_url", backTrackItem.getFile_url());
        valores.put ("new_backtrack", backTrackItem.getNew_bactrack());
		
		return cr.update (BacktrackProvider.CONTENT_URI_BACKTRACKITEM, valores, whereById, new String[] { String.valueOf (backTrackItem.getId()) });
	}
	
	/**
	 * Returns only the first row matching where and parametros, or null when nothing matches; when
	 * several rows match, orderBy decides which one comes back.
	 */
	public static BackTrackItem getBackTrackItem (ContentResolver cr, String where, String[] parametros, String orderBy) {
		
		Cursor cursor = cr.query (BacktrackProvider.CONTENT_URI_BACKTRACKITEM, COLUMNS, where, parametros, orderBy);
		
		BackTrackItem backTrackItem;
		
		/*======================= Obtener Datos ========================*/
		
		// Controlar que existen registros.
		if (cursor.getCount () == 0) backTrackItem = null;

		// Leer solo el primer registro
		else if (cursor.moveToFirst ()) {

			// Each column is looked up by name, so the COLUMNS projection must include every name
			// read below; placement and new_backtrack are read as ints, the rest as strings.
			backTrackItem = new BackTrackItem ();
			backTrackItem.setId (cursor.getString (cursor.getColumnIndex ("id")));
			backTrackItem.setPlacement (cursor.getInt(cursor.getColumnIndex ("placement")));
			backTrackItem.setPicture (cursor.getString (cursor.getColumnIndex ("picture")));
			backTrackItem.setTitle (cursor.getString (cursor.getColumnIndex ("title")));
			backTrackItem.setFile_data (cursor.getString(cursor.getColumnIndex ("file_data")));
			backTrackItem.setCreated (cursor.getString(cursor.getColumnIndex ("created")));
			backTrackItem.setStatus (cursor.getString(cursor.getColumnIndex ("status")));
            backTrackItem.setCategories (cursor.getString(cursor.getColumnIndex ("categories")));
            backTrackItem.setLast_edit (cursor.getString(cursor.getColumnIndex ("last_edit")));
            backTrackItem.setFile_url (cursor.getString(cursor.getColumnIndex ("file_url")));
            backTrackItem.setNew_bactrack(cursor.getInt(cursor.getColumnIndex("new_backtrack")));

		} else {
			backTrackItem = null;
		}
		// The cursor is closed on both the empty and the filled path before the item is returned.
		cursor.close ();
		return backTrackItem;
	}


	/**
	 * Se devuelve una coleccion de registros de BackTrackItems, en la primera posicion sera agregado un fake element
	 * que sera el backtrack por defecto.
     */
	public static ArrayList<BackTrackItem> getBackTrackItems (ContentResolver cr, String where, String[] parametros, String orderBy) {
		
		// Unlike getBackTrackItem, this method checks for a null cursor, and a null cursor makes
		// the whole result null.
		Cursor cursor = cr.query (BacktrackProvider.CONTENT_URI_BACKTRACKITEM, COLUMNS, where, parametros, orderBy);
		
		ArrayList<BackTrackItem> backTrackItems = new ArrayList<BackTrackItem>();

        // The placeholder with id "0" and placement 0 is added before any row is read, so real
        // rows start at index 1. Two matching rows give a list of size 3, and no matching rows
        // give a list holding only the placeholder.
        BackTrackItem backTrackItemNull = new BackTrackItem();
        backTrackItemNull.setId("0");
        backTrackItemNull.setPlacement(0);
        backTrackItems.add(backTrackItemNull);

		
		/*======================= Obtener Datos ========================*/
		
		// Controlar que existen registros.
		if (cursor == null) backTrackItems = null;

		// Recorrer el Cursor
		else{ 
			// moveToFirst is false for an empty cursor, which skips the loop; otherwise rows are
			// read in the cursor's order until moveToNext passes the last one.
			if (cursor.moveToFirst ()) {

                do {

                    BackTrackItem backTrackItem = new BackTrackItem ();
                    backTrackItem.setId (cursor.getString (cursor.getColumnIndex ("id")));
                    backTrackItem.setPlacement (cursor.getInt(cursor.getColumnIndex ("placement")));
                    backTrackItem.setPicture (cursor.getString (cursor.getColumnIndex ("picture")));
                    backTrackItem.setTitle (cursor.getString (cursor.getColumnIndex ("title")));
                    backTrackItem.setFile_data (cursor.getString(cursor.getColumnIndex ("file_data")));
                    backTrackItem.setCreated (cursor.getString(cursor.getColumnIndex ("created")));
                    backTrackItem.setStatus (cursor.getString(cursor.getColumnIndex ("status")));
                    backTrackItem.setCategories (cursor.getString(cursor.getColumnIndex ("categories")));
                    backTrackItem.setLast_edit (cursor.getString(cursor.getColumnIndex ("last_edit")));
                    backTrackItem.setFile_url (cursor.getString(cursor.getColumnIndex ("file_url")));
                    backTrackItem.setNew_bactrack(cursor.getInt(cursor.getColumnIndex("new_backtrack")));

                    backTrackItems.add(backTrackItem);
                } while (cursor.moveToNext ());
            }

			cursor.close ();
		}
		// Callers must handle both a null list and a list holding only the placeholder.
		return backTrackItems;
	}
}
