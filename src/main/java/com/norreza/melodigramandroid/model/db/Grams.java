/*
 * Holds the names, content URIs and creation SQL for the grams table, under an authority separate
 * from the back-track provider's. DataBaseHelper runs SENTENCIA_CREATE when it builds the
 * database, and the column constants give code one place to spell each column name. The class only
 * exposes constants and cannot be instantiated.
 */
package com.norreza.melodigramandroid.model.db;

import android.net.Uri;

final public class Grams {

    public static final String AUTHORITY = "com.norreza.melodigramandroid.Grams";
    private static final String SCHEME = "content://";
    private static final String PATH_GRAMS = "/grams";
    private static final String PATH_GRAM_ID = "/grams/";
    /**
     * Index into a URI's path segments where a gram id sits: for grams/42 the segments are grams
     * and 42, so position 1 holds 42.
     */
    public static final int GRAM_ID_PATH_POSITION = 1;

    public static final Uri CONTENT_URI =
            Uri.parse(SCHEME + AUTHORITY + PATH_GRAMS);

    public static final Uri CONTENT_ID_URI_BASE =
            Uri.parse(SCHEME + AUTHORITY + PATH_GRAM_ID);

    public static final Uri CONTENT_ID_URI_PATTERN =
            Uri.parse(SCHEME + AUTHORITY + PATH_GRAM_ID + "/#");

    // Constructor privado para prevenir instancias de la clase Contract
    private Grams() {}

    /**
     * Named _id, the row-id column name that Android's CursorAdapter requires.
     */
    public static final String COLUMN_ID = "_id";

    public static final String DEFAULT_SORT_ORDER = COLUMN_ID + " ASC";
    /**
     * Kept as a String because SQLiteDatabase query methods take the row limit as text.
     */
    public static final String DEFAULT_LIMIT = "1000";

    public static final String TABLE_NAME = "grams";

    public static final String COLUMN_UPLOADED = "grams_uploaded";
    public static final String COLUMN_UPLOADING = "grams_uploading";
    public static final String COLUMN_IS_GIF = "grams_is_gif";
    public static final String COLUMN_GRAM_ID = "grams_gram_id";
    public static final String COLUMN_BACKTRACK_ID = "grams_backtrack_id";
    public static final String COLUMN_THUMBNAIL = "grams_thumbnail";
    public static final String COLUMN_VOICE_PATH = "grams_voice_path";
    public static final String COLUMN_IMAGE_PATH = "grams_image_path";
    public static final String COLUMN_GRAM_URL = "grams_gram_url";
    public static final String COLUMN_PASSWORD = "grams_password";
    public static final String COLUMN_CREATED_DATE = "grams_created_date";

    /**
     * Package-private, so only code in this package, such as DataBaseHelper, can use it. The
     * upload and GIF flags default to 0, and gram id and gram URL must each be unique but may be
     * null. The backtrack id, both file paths, the password and the created date are required, so
     * an insert missing any of them fails.
     */
    static final String SENTENCIA_CREATE = "CREATE TABLE " + Grams.TABLE_NAME + " ("
            + Grams.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Grams.COLUMN_UPLOADED + " INTEGER NOT NULL DEFAULT 0, "
            + Grams.COLUMN_UPLOADING + " INTEGER NOT NULL DEFAULT 0, "
            + Grams.COLUMN_IS_GIF + " INTEGER NOT NULL DEFAULT 0, "
            + Grams.COLUMN_GRAM_ID + " TEXT UNIQUE, "
            + Grams.COLUMN_BACKTRACK_ID + " TEXT NOT NULL, "
            + Grams.COLUMN_THUMBNAIL + " TEXT, "
            + Grams.COLUMN_VOICE_PATH + " TEXT NOT NULL, "
            + Grams.COLUMN_IMAGE_PATH + " TEXT NOT NULL, "
            + Grams.COLUMN_GRAM_URL + " TEXT UNIQUE, "
            + Grams.COLUMN_PASSWORD + " TEXT NOT NULL, "
            + Grams.COLUMN_CREATED_DATE + " TEXT NOT NULL)";

}
