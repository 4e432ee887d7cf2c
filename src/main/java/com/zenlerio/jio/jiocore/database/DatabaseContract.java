/*
 * Names, content URIs and SQL statements for two SQLite tables of devices, an advertised group and
 * a connected group, which the database helper uses to create and drop its schema. Each nested
 * class holds one table's name and column names, and gets its _id key from BaseColumns. The SQL
 * strings at the end are built from those same constants, so renaming a column constant also
 * changes the generated schema and any code reading that column.
 */
package com.zenlerio.jio.jiocore.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DatabaseContract {
    
    private static final String COMMA_SEP = ",";
    /**
     * The leading space lets this be appended straight after a column name, so "model" + TEXT_TYPE
     * + COMMA_SEP gives "model TEXT,".
     */
    private static final String TEXT_TYPE = " TEXT";

    private static final String PATH_ENTRIES = "entries";

    public static final String CONTENT_AUTHORITY = "com.zenlerio.jio.jiocore.database.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	public static abstract class AdvertisedGroup implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jiosyncadapter.device";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jiosyncadapter.devices";
		/**
		 * The path segment equals TABLE_NAME, so the URI and the table share one name,
		 * advertised_group.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("advertised_group").build();

        public static final String TABLE_NAME = "advertised_group";
        public static final String COLUMN_NAME_DEVICE_UUID = "device_UUID";
        public static final String COLUMN_NAME_DEVICE_MANUFACTURE = "manufacture";
        public static final String COLUMN_NAME_DEVICE_MODEL = "model";
        public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
        public static final String COLUMN_NAME_CONNECTION_STATUS = "connection_status";

        public static final String COLUMN_NAME_NULLABLE = "null";
    }

	public static abstract class ConnectedGroup implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jiosyncadapter.device";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jiosyncadapter.devices";
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("connected_group").build();

        public static final String TABLE_NAME = "connected_group";
        public static final String COLUMN_NAME_DEVICE_UUID = "device_UUID";
        public static final String COLUMN_NAME_DEVICE_MANUFACTURE = "manufacture";
        public static final String COLUMN_NAME_DEVICE_MODEL = "model";
        public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
        public static final String COLUMN_NAME_CONNECTION_STATUS = "connection_status";
        /**
         * These two picture index columns exist only in the connected table and are stored as
         * INTEGER.
         */
        public static final String COLUMN_NAME_PICTURE_INDEX_EXPECTED = "expected_picture_index";
        public static final String COLUMN_NAME_PICTURE_INDEX_ACTUAL = "actual_picture_index";

        public static final String COLUMN_NAME_NULLABLE = "null";
    }

    /**
     * The last column closes with " )" instead of COMMA_SEP, so a new column needs a comma added
     * after connection_status. The result reads CREATE TABLE advertised_group (_id INTEGER PRIMARY
     * KEY,device_UUID TEXT,manufacture TEXT,model TEXT,device_name TEXT,connection_status INTEGER
     * ).
     */
    public static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + AdvertisedGroup.TABLE_NAME + " (" +
        AdvertisedGroup._ID + " INTEGER PRIMARY KEY," +
        AdvertisedGroup.COLUMN_NAME_DEVICE_UUID + TEXT_TYPE + COMMA_SEP +
        AdvertisedGroup.COLUMN_NAME_DEVICE_MANUFACTURE + TEXT_TYPE + COMMA_SEP +
        AdvertisedGroup.COLUMN_NAME_DEVICE_MODEL + TEXT_TYPE + COMMA_SEP +
        AdvertisedGroup.COLUMN_NAME_DEVICE_NAME + TEXT_TYPE + COMMA_SEP +
        AdvertisedGroup.COLUMN_NAME_CONNECTION_STATUS + " INTEGER" + " )";


    /**
     * IF EXISTS keeps the drop from failing when the table was never created.
     */
    public static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + AdvertisedGroup.TABLE_NAME;

    /**
     * Same columns as the advertised table, followed by the two INTEGER picture index columns.
     */
    public static final String SQL_CREATE_CONNECTED_TABLE =
        "CREATE TABLE " + ConnectedGroup.TABLE_NAME + " (" +
        ConnectedGroup._ID + " INTEGER PRIMARY KEY," +
        ConnectedGroup.COLUMN_NAME_DEVICE_UUID + TEXT_TYPE + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_DEVICE_MANUFACTURE + TEXT_TYPE + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_DEVICE_MODEL + TEXT_TYPE + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_DEVICE_NAME + TEXT_TYPE + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_CONNECTION_STATUS + " INTEGER" + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_PICTURE_INDEX_EXPECTED + " INTEGER" + COMMA_SEP +
        ConnectedGroup.COLUMN_NAME_PICTURE_INDEX_ACTUAL + " INTEGER" + " )";


    public static final String SQL_DELETE_CONNECTED_GROUPS =
        "DROP TABLE IF EXISTS " + ConnectedGroup.TABLE_NAME;

}
