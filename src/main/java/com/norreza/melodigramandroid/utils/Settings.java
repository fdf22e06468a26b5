/*
 * Holds constants for one settings record that is kept both remotely and in a local SQLite table
 * reached through a content provider. Each PARSE_ field name has a COLUMN_ counterpart prefixed
 * with settings_. The URIs are built from the content scheme, AUTHORITY and the settings path.
 */
package com.norreza.melodigramandroid.utils;

import android.net.Uri;

public final class Settings {

    public static final String PARSE_CLASS = "Setting";
    public static final String PARSE_OBJECT_ID = "objectId";
    public static final String PARSE_VALUE = "value";
    public static final String PARSE_NAME = "name";
    public static final String PARSE_CREATED_AT = "createdAt";
    public static final String PARSE_UPDATED_AT = "updatedAt";

    public static final String TABLE_NAME= "settings";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_OBJECT_ID = "settings_objectId";
    public static final String COLUMN_VALUE = "settings_value";
    public static final String COLUMN_NAME = "settings_name";
    public static final String COLUMN_CREATED_AT = "settings_createdAt";
    public static final String COLUMN_UPDATED_AT = "settings_updatedAt";

    public static final String AUTHORITY = "com.genesio.hungergames.Settings";

    private static final String SCHEME = "content://";

    public static final String PATH_PUBLIC = "settings";
    private static final String PATH_ALL = "/settings";
    private static final String PATH_ID = "/settings/";

    public static final int ID_PATH_POSITION = 1;

    /**
     * Names COLUMN_VALUE literally, so renaming that column means changing this string too.
     */
    public static final String DEFAULT_SORT_ORDER = "settings_value ASC";
    public static final String DEFAULT_LIMIT = "20";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_ALL);
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_ID);
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_ID + "/#");

    /**
     * objectId is UNIQUE NOT NULL, so inserting a second row with the same objectId fails on the
     * constraint, while SQLite assigns _id itself.
     */
    static final String SENTENCIA_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_OBJECT_ID + " TEXT UNIQUE NOT NULL, " +
                    COLUMN_VALUE + " INTEGER NOT NULL, " +
                    COLUMN_NAME + " TEXT NOT NULL, " +
                    COLUMN_CREATED_AT + " TEXT NOT NULL, " +
                    COLUMN_UPDATED_AT + " TEXT NOT NULL)";

    /**
     * Never instantiated; only the constants are used.
     */
    private Settings() {}
}
