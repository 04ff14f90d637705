/*
 * Stores and reads the route planner's SQLite data through one connection: addresses, cached
 * distance and duration per address pair, directions (routes) with their ordered destinations,
 * place lookups, recent and favourite addresses, and key-value settings. The nested helper either
 * builds the current schema or walks an older one forward by falling through each upgrade step in
 * turn. It also records when an old layout was upgraded, so that the next clearDataDown moves
 * legacy stops into the newer destination table. Callers must call open() before any other
 * instance method and close() when done. Several writes first turn an address text into its row
 * id, creating the address row when it is missing, and other tables then refer to that id.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.core.Core;
import co.uk.zalvolia.fastdeliveryroute.distdur.DistDurListType;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FDRDbAdapter {

    private static final String TAG = "FDRDbAdapter";
    public static final String KEY_ROWID = "_id";

    /**
     * Columns of the direction table: the route's base, sticky and home address texts, its option
     * flags stored as 0 or 1, and travel and optimize modes stored as plain integers that this
     * class never interprets.
     */
    public static final String KEY_BASE_ADDRESS = "base_address";
    public static final String KEY_STICKY_ADDRESS = "sticky_address";
    /**
     * Timestamp column used to order and trim the recent-address table; it is written as SQLite
     * UTC text, so comparing it as text also orders it by time.
     */
    private static final String KEY_LAST_ACCESSED = "last_accessed";
    private static final String KEY_CREATED_DATETIME = "created";
    public static final String KEY_RETURN_TO_BASE = "return_to_base";
    public static final String KEY_START_FROM_HERE = "start_from_here";
    public static final String KEY_HOME_ADDRESS = "home_address";
    public static final String KEY_END_AT_HOME = "end_at_home";
    public static final String KEY_NON_OPTIMIZED = "non_optimized";
    public static final String KEY_TRAVEL_MODE = "travel_mode";
    public static final String KEY_OPTIMIZE_MODE = "optimize_mode";

    public static final String KEY_ADDRESS = "address";
    /**
     * Coordinates are kept as degrees multiplied by 1E6 in double columns, so a latitude of 51.5
     * is stored as 51500000.0 and every reader here divides by 1E6.
     */
    public static final String KEY_LAT1E6 = "lat1E6";
    public static final String KEY_LNG1E6 = "lng1E6";
    public static final String KEY_ADDRESS_NAME = "name";
    public static final String KEY_IS_ESTABLISHMENT = "is_establishment";
    public static final String KEY_ADDRESS_NOTES = "notes";
    public static final String KEY_ADDRESS_URL = "url";
    public static final String KEY_IS_PICKUP = "is_pickup";

    /**
     * Per-destination flags stored as 0 or 1; is_invisible holds the inverse of a Destination's
     * visible flag, so a visible stop is stored as 0.
     */
    public static final String KEY_IS_DONE = "is_flagged_done";
    public static final String KEY_IS_INVISIBLE = "is_invisible";

    /**
     * Minutes to spend at a stop, copied to and from Destination.getStopMinutes and
     * setStopMinutes.
     */
    public static final String KEY_STOP_MINUTES = "stop_minutes";

    private static final String KEY_JSON_STRING = "json_string";
    private static final String KEY_JSON_BLOB = "json_blob";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DISTANCE_METERS = "distance_meters";
    /**
     * The sys_info table is a key-value store with one value column per type; each create method
     * fills one of them and leaves the others at their defaults.
     */
    public static final String KEY_SYSINFO_KEY = "sys_key";
    public static final String KEY_SYSINFO_STR_VALUE = "str_value";
    public static final String KEY_SYSINFO_INT_VALUE = "int_value";
    public static final String KEY_SYSINFO_DBL_VALUE = "dbl_value";
    private static final String KEY_ADDRESS_START = "start_address";
    private static final String KEY_ADDRESS_END = "end_address";
    private static final String KEY_LEG_STRING = "leg_string";
    private static final String KEY_LEG_BLOB = "leg_blob";
    private static final String KEY_DIRECTION_URL = "direction_url";
    public static final String KEY_SAVED_ROUTE_NAME = "saved_route_name";
    /**
     * Columns of the legacy direction_stops table; only the 18 to 19 migration reads them, and
     * they link a stop to its direction by this id.
     */
    private static final String KEY_DIRECTION_ROWID_DEPRECATED = "direction_id";

    public static final String KEY_DIRECTION_STOP_ADDRESS_DEPRECATED = "stop_name";
    public static final String KEY_DIRECTION_STOP_LAT1E6_DEPRECATED = "stop_lat1E6";
    public static final String KEY_DIRECTION_STOP_LNG1E6_DEPRECATED = "stop_lng1E6";
    public static final String KEY_DESTINATION_NAME_DEPRECATED = "destination_name";

    private static final String KEY_ADDRESS_PLACES = "address_places";
    private static final String KEY_CONTACT_URI = "contact_uri";
    private static final String KEY_ID_ADDRESS = "_id_address";

    /**
     * Address row ids for the two ends of a cached pair; no foreign key is declared, so only the
     * code keeps them pointing at real address rows.
     */
    private static final String KEY_ID_R_FROM_ADDRESS = "_id_r_from_address";
    private static final String KEY_ID_R_TO_ADDRESS = "_id_r_to_address";
    /**
     * Links a direction_destination row to direction._id; deleteDirectionDestinations and
     * clearDataDown select rows by this column.
     */
    private static final String KEY_ID_DIRECTION = "_id_direction";

    private static final String DATABASE_NAME = "FDRdata";

    private static final String DATABASE_GEOCODE_TABLE = "geocode";
    private static final String DATABASE_SYSINFO_TABLE = "sys_info";
    private static final String DATABASE_LEG_TABLE = "leg";
    private static final String DATABASE_DIRECTION_TABLE = "direction";
    // superseded by direction_destination
    private static final String DATABASE_DIRECTION_STOP_TABLE = "direction_stops";
    private static final String DATABASE_DIRECTION_DESTINATION_TABLE = "direction_destination";
    private static final String DATABASE_ADDRESS_TABLE = "address";
    private static final String DATABASE_ADDRESS_DISTDUR_TABLE = "address_distdur";
    private static final String DATABASE_ADDRESS_RECENT_TABLE = "address_recent";
    private static final String DATABASE_ADDRESS_FAV_TABLE = "address_favourite";
    private static final String DATABASE_ADDRESS_PLACES_TABLE = "address_places";

    private static final String DATABASE_ADDRESS_DISTDUR_IDX = "address_distdur_from_to";
    private static final String DATABASE_LEG_IDX_START_END_ADDRESS = "leg_start_end_address";
    private static final String DATABASE_GEOCODE_IDX_ID = "geocode_id";
    private static final String DATABASE_GEOCODE_IDX_KEY_ADDRESS = "geocode_key_address";
    private static final String DATABASE_LEG_IDX_ID = "leg_id";
    private static final String DATABASE_DIRECTION_IDX_ID = "direction_id";
    private static final String DATABASE_DIRECTION_STOP_IDX_ID = "direction_stop_id";
    private static final String DATABASE_DIRECTION_IDX_SAVED_ROUTE_NAME = "direction_saved_route_name";
    private static final String DATABASE_DIRECTION_IDX_URL = "direction_url";
    private static final String DATABASE_ADDRESS_IDX = "address_address";
    private static final String DATABASE_ADDRESS_PLACES_IDX = "address_places_address_places";

    private static final String DATABASE_DIRECTION_DESTINATION_IDX = "direction_destination_direction";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * new step must be added there as a case that older versions fall through into.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Kept so that open() can build a new DatabaseHelper each time it is called.
     */
    private final Context mContext;

    /**
     * One row per ordered pair of address ids, so A to B and B to A are separate rows with their
     * own distance in metres and duration.
     */
    private static final String DATABASE_CREATE_ADDRESS_DISTDUR
            = "create table " + DATABASE_ADDRESS_DISTDUR_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ID_R_FROM_ADDRESS + " integer not null, "
            + KEY_ID_R_TO_ADDRESS + " integer not null, "
            + KEY_DURATION + " integer not null default 0, "
            + KEY_DISTANCE_METERS + " integer not null default 0 );";

    /**
     * Composite index on the pair, serving the pair lookups and the LEFT JOIN that
     * createAddressDistDurBulk uses to skip pairs already stored.
     */
    private static final String DATABASE_IDX_CREATE_ADDRESS_DISTDUR_FROM_TO
            = "create index " + DATABASE_ADDRESS_DISTDUR_IDX + " ON " + DATABASE_ADDRESS_DISTDUR_TABLE
            + " ( " + KEY_ID_R_FROM_ADDRESS + ", " + KEY_ID_R_TO_ADDRESS + " )";


    /**
     * Column additions used by onUpgrade; each NOT NULL column gets a default because SQLite
     * refuses to add a NOT NULL column without one, and existing rows take that default.
     */
    private static final String DATABASE_DIRECTION_STOP_TABLE_15_16_IS_PICKUP
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_IS_PICKUP + " int not null default 0";
    private static final String DATABASE_DIRECTION_TABLE_15_16_NON_OPTIMIZED
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_NON_OPTIMIZED + " int not null default 0";
    private static final String DATABASE_DIRECTION_TABLE_15_16_TRAVEL_MODE
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_TRAVEL_MODE + " int not null default 0";
    private static final String DATABASE_DIRECTION_TABLE_16_TO_17_OPTIMIZE_MODE
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_OPTIMIZE_MODE + " int not null default 0";
    private static final String DATABASE_DIRECTION_STOP_TABLE_16_TO_17_STOP_MINUTES
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_STOP_MINUTES + " int not null default 0";
    private static final String DATABASE_DIRECTION_STOP_TABLE_17_TO_18_IS_DONE
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_IS_DONE + " int not null default 0";
    private static final String DATABASE_DIRECTION_STOP_TABLE_17_TO_18_IS_INVISIBLE
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_IS_INVISIBLE + " int not null default 0";
    private static final String DATABASE_DIRECTION_STOP_TABLE_17_TO_18_DEST_NAME
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_DESTINATION_NAME_DEPRECATED + " text not null default ''";

    /**
     * Links a direction to address rows; the stop order of a route is the order of this table's
     * _id values, which is the insertion order.
     */
    private static final String DATABASE_CREATE_DIRECTION_DESTINATION
            = "create table " + DATABASE_DIRECTION_DESTINATION_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ID_DIRECTION + " integer not null, "
            + KEY_ID_ADDRESS + " integer not null, "
            + KEY_IS_PICKUP + " int not null default 0,"
            + KEY_STOP_MINUTES + " int not null default 0,"
            + KEY_IS_DONE + " int not null default 0,"
            + KEY_IS_INVISIBLE + " int not null default 0)";
    private static final String DATABASE_IDX_CREATE_DIRECTION_DESTINATION_DIRECTION
            = "create index " + DATABASE_DIRECTION_DESTINATION_IDX + " ON " + DATABASE_DIRECTION_DESTINATION_TABLE
            + " ( " + KEY_ID_DIRECTION + " )";
    private static final String DATABASE_ADDRESS_TABLE_18_TO_19_IS_ESTABLISHMENT
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_IS_ESTABLISHMENT + " int not null default 0";
    private static final String DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_NAME
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_ADDRESS_NAME + " text not null default ''";
    private static final String DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_NOTES
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_ADDRESS_NOTES + " text not null default ''";
    private static final String DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_URL
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_ADDRESS_URL + " text not null default ''";

    /**
     * Maps a places key string to an address row, optionally with a JSON blob; the index created
     * by the version-18 step serves lookups by that key.
     */
    private static final String DATABASE_ADDRESS_PLACES_TABLE_CREATE = "create table " + DATABASE_ADDRESS_PLACES_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ID_ADDRESS + " integer not null, "
            + KEY_ADDRESS_PLACES + " text not null, "
            + KEY_JSON_BLOB + " blob);";
    private static final String DATABASE_ADDRESS_PLACES_IDX_ADDRESS_PLACE_CREATE
            = "create index " + DATABASE_ADDRESS_PLACES_IDX + " ON " + DATABASE_ADDRESS_PLACES_TABLE
            + " ( " + KEY_ADDRESS_PLACES + " )";

    /**
     * Current layout of the address table. The version-8 upgrade step also creates it in this full
     * form, so later ALTERs that add the same columns fail on an existing column and are caught.
     */
    private static final String DATABASE_ADDRESS_TABLE_CREATE = "create table " + DATABASE_ADDRESS_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ADDRESS + " text not null,"
            + KEY_ADDRESS_NAME + " text not null default '',"
            + KEY_LAT1E6 + " double not null default 0, "
            + KEY_LNG1E6 + " double not null default 0, "
            + KEY_IS_ESTABLISHMENT + " int not null default 0, "
            + KEY_CONTACT_URI + " text null default '',"
            + KEY_ADDRESS_NOTES + " text not null default '',"
            + KEY_ADDRESS_URL + " text not null default '')";
    private static final String DATABASE_ADDRESS_TABLE_14_15_LAT
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_LAT1E6 + " double not null default 0";
    private static final String DATABASE_ADDRESS_TABLE_14_15_LNG
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_LNG1E6 + " double not null default 0";

    private static final String DATABASE_ADDRESS_IDX_CREATE
            = "create index " + DATABASE_ADDRESS_IDX + " ON " + DATABASE_ADDRESS_TABLE
            + " ( " + KEY_ADDRESS + " )";

    private static final String DATABASE_ADDRESS_TABLE_10_11_CONTACT
            = "alter table " + DATABASE_ADDRESS_TABLE + " ADD COLUMN " + KEY_CONTACT_URI + " text null;";
    private static final String DATABASE_DIRECTION_TABLE_10_11_START_BASE
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_START_FROM_HERE + " int not null default 0";
    private static final String DATABASE_DIRECTION_TABLE_10_11_HOME
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_HOME_ADDRESS + " text not null default ''";
    private static final String DATABASE_DIRECTION_TABLE_6_TO_7_BASE_ADDRESS
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_BASE_ADDRESS + " text not null default ''";
    private static final String DATABASE_DIRECTION_TABLE_7_TO_8_STICKY_ADDRESS
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_STICKY_ADDRESS + " text not null default ''";
    private static final String DATABASE_DIRECTION_TABLE_6_TO_7_RETURN_TO_BASE
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_RETURN_TO_BASE + " int not null default 0";
    private static final String DATABASE_DIRECTION_TABLE_11_12_END_HOME
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_END_AT_HOME + " int not null default 0";
    private static final String DATABASE_DIRECTION_STOP_TABLE_12_14_IS_ESTABLISHMENT
            = "alter table " + DATABASE_DIRECTION_STOP_TABLE + " ADD COLUMN " + KEY_IS_ESTABLISHMENT + " int not null default 0";

    /**
     * Each row marks one address as recently used; last_accessed defaults to the insert time, and
     * updateAddressRecent refreshes it on reuse.
     */
    private static final String DATABASE_ADDRESS_RECENT_TABLE_CREATE = "create table " + DATABASE_ADDRESS_RECENT_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement not null,"
            + KEY_ID_ADDRESS + " integer not null, "
            + KEY_LAST_ACCESSED + " datetime not null default CURRENT_TIMESTAMP);";

    /**
     * Each row marks one address as a favourite; the created time orders fetchFavouriteAddresses
     * newest first.
     */
    private static final String DATABASE_ADDRESS_FAV_TABLE_CREATE = "create table " + DATABASE_ADDRESS_FAV_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement not null,"
            + KEY_ID_ADDRESS + " integer not null, "
            + KEY_CREATED_DATETIME + " datetime not null default CURRENT_TIMESTAMP);";

    private static final String DATABASE_DIRECTION_TABLE_8_TO_9_JSON_BLOB
            = "alter table " + DATABASE_DIRECTION_TABLE + " ADD COLUMN " + KEY_JSON_BLOB + " blob";
    private static final String DATABASE_LEG_TABLE_8_TO_9_LEG_BLOB
            = "alter table " + DATABASE_LEG_TABLE + " ADD COLUMN " + KEY_LEG_BLOB + " blob";
    private static final String DATABASE_GEOCODE_TABLE_8_TO_9_JSON_BLOB
            = "alter table " + DATABASE_GEOCODE_TABLE + " ADD COLUMN " + KEY_JSON_BLOB + " blob";

    private static final String DATABASE_GEOCODE_TABLE_6_TO_7_LAT
            = "alter table " + DATABASE_GEOCODE_TABLE + " ADD COLUMN " + KEY_LAT1E6 + " double not null default 0";
    private static final String DATABASE_GEOCODE_TABLE_6_TO_7_LNG
            = "alter table " + DATABASE_GEOCODE_TABLE + " ADD COLUMN " + KEY_LNG1E6 + " double not null default 0";
    private static final String DATABASE_GEOCODE_TABLE_6_TO_7_ADDRESS_PLACES
            = "alter table " + DATABASE_GEOCODE_TABLE + " ADD COLUMN " + KEY_ADDRESS_PLACES + " text not null default ''";
    /**
     * Legacy stop table, which stores a copy of the address text and scaled coordinates per stop
     * instead of an address id; onCreate still creates it.
     */
    private static final String DATABASE_DIRECTION_STOP_TABLE_CREATE
            = "create table " + DATABASE_DIRECTION_STOP_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_DIRECTION_ROWID_DEPRECATED + " integer not null,"
            + KEY_DIRECTION_STOP_ADDRESS_DEPRECATED + " text not null, "
            + KEY_DIRECTION_STOP_LAT1E6_DEPRECATED + " double not null, "
            + KEY_DIRECTION_STOP_LNG1E6_DEPRECATED + " double not null, "
            + KEY_IS_ESTABLISHMENT + " int not null default 0, "
            + KEY_IS_PICKUP + " int not null default 0,"
            + KEY_IS_DONE + " int not null default 0,"
            + KEY_IS_INVISIBLE + " int not null default 0,"
            + KEY_DESTINATION_NAME_DEPRECATED + " text not null default '', "
            + KEY_STOP_MINUTES + " int not null default 0);";
    /**
     * Leg cache table, created only by the version-6 upgrade step and dropped by the version-18
     * step.
     */
    private static final String DATABASE_LEG_TABLE_CREATE = "create table " + DATABASE_LEG_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ADDRESS_START + " text not null, "
            + KEY_ADDRESS_END + " text not null, "
            + KEY_LEG_STRING + " text not null, "
            + KEY_LEG_BLOB + " blob, "
            + KEY_DURATION + " integer not null default 0, "
            + KEY_DISTANCE_METERS + " integer not null default 0,"
            + KEY_LAST_ACCESSED + " datetime );";
    /**
     * json_string is declared NOT NULL, but the insert binds it as an empty string; the route's
     * JSON is kept in json_blob instead.
     */
    private static final String DATABASE_DIRECTION_TABLE_CREATE = "create table " + DATABASE_DIRECTION_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_DIRECTION_URL + " text not null, "
            + KEY_JSON_STRING + " text not null, "
            + KEY_JSON_BLOB + " blob, "
            + KEY_SAVED_ROUTE_NAME + " text null, "
            + KEY_BASE_ADDRESS + " text not null default '',"
            + KEY_STICKY_ADDRESS + " text not null default '',"
            + KEY_RETURN_TO_BASE + " int not null default 0,"
            + KEY_CREATED_DATETIME + " datetime default current_timestamp,"
            + KEY_HOME_ADDRESS + " text not null default '',"
            + KEY_START_FROM_HERE + " int not null default 0,"
            + KEY_END_AT_HOME + " int not null default 0,"
            + KEY_NON_OPTIMIZED + " int not null default 0,"
            + KEY_TRAVEL_MODE + " int not null default 0,"
            + KEY_OPTIMIZE_MODE + " int not null default 0"
            + ");";
    private static final String DATABASE_GEOCODE_TABLE_CREATE = "create table " + DATABASE_GEOCODE_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_ADDRESS + " text not null, "
            + KEY_ADDRESS_PLACES + " text not null, "
            + KEY_JSON_STRING + " text not null, "
            + KEY_JSON_BLOB + " blob, "
            + KEY_LAT1E6 + " double not null default 0, "
            + KEY_LNG1E6 + " double not null default 0);";
    /**
     * A sys_info row sets one of the three value columns; the text one defaults to an empty string
     * and the numeric ones to 0.
     */
    private static final String DATABASE_SYSINFO_TABLE_CREATE = "create table " + DATABASE_SYSINFO_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement,"
            + KEY_SYSINFO_KEY + " text not null, "
            + KEY_SYSINFO_STR_VALUE + " text not null default '', "
            + KEY_SYSINFO_INT_VALUE + " integer not null default 0, "
            + KEY_SYSINFO_DBL_VALUE + " real not null default 0 );";

    private static final String DATABASE_LEG_IDX_START_END_ADDRESS_CREATE
            = "create index " + DATABASE_LEG_IDX_START_END_ADDRESS + " ON " + DATABASE_LEG_TABLE
            + " ( " + KEY_ADDRESS_START + "," + KEY_ADDRESS_END + " )";

    private static final String DATABASE_LEG_INDEX_ID_CREATE
            = "create index " + DATABASE_LEG_IDX_ID + " ON " + DATABASE_LEG_TABLE
            + " ( " + KEY_ROWID + " )";

    private static final String DATABASE_GEOCODE_IDX_ID_CREATE
            = "create index " + DATABASE_GEOCODE_IDX_ID + " ON " + DATABASE_GEOCODE_TABLE
            + " ( " + KEY_ROWID + " )";

    private static final String DATABASE_GEOCODE_IDX_KEY_ADDRESS_CREATE
            = "create index " + DATABASE_GEOCODE_IDX_KEY_ADDRESS + " ON " + DATABASE_GEOCODE_TABLE
            + " ( " + KEY_ADDRESS + " )";

    private static final String DATABASE_DIRECTION_IDX_ID_CREATE
            = "create index " + DATABASE_DIRECTION_IDX_ID + " ON " + DATABASE_DIRECTION_TABLE
            + " ( " + KEY_ROWID + " )";

    private static final String DATABASE_DIRECTION_IDX_SAVED_ROUTE_NAME_CREATE
            = "create index " + DATABASE_DIRECTION_IDX_SAVED_ROUTE_NAME + " ON " + DATABASE_DIRECTION_TABLE
            + " ( " + KEY_SAVED_ROUTE_NAME + " )";
    private static final String DATABASE_DIRECTION_IDX_URL_CREATE
            = "create index " + DATABASE_DIRECTION_IDX_URL + " ON " + DATABASE_DIRECTION_TABLE
            + " ( " + KEY_DIRECTION_URL + " )";

    private static final String DATABASE_DIRECTION_STOP_IDX_ID_CREATE
            = "create index " + DATABASE_DIRECTION_STOP_IDX_ID + " ON " + DATABASE_DIRECTION_STOP_TABLE
            + " ( " + KEY_ROWID + " )";

    /**
     * Used only by the version-8 upgrade step; the bare table name is used by the default step's
     * DROP TABLE IF EXISTS.
     */
    private static final String DATABASE_DISTANCE_DROP = "drop table distance";
    private static final String DATABASE_DISTANCE_TABLE_DROPPED = "distance";

    /**
     * Null until open() runs; every query and write in this class goes through it.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    /**
     * Scratch builder shared by the whole instance; createAddressDistDurBulk resets it with
     * setLength(0) before each use and keeps its batches in it.
     */
    private final StringBuilder mSb = new StringBuilder();

    /**
     * Opens the database file by name and version and creates or upgrades the schema when
     * getWritableDatabase is first called on it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Set only when onUpgrade runs from version 5 up to 18, which all reach the version-18
         * step; it lasts for the life of this helper, and a later open() builds a new helper with
         * the flag false.
         */
        boolean upgrade18to19 = false;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Read by createDirectionDestinations and clearDataDown to decide whether the legacy stops
         * still need moving.
         */
        public boolean getUpgrade18to19() {
            return upgrade18to19;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the version-19 schema directly, so a fresh install never runs onUpgrade and
            // never sets the upgrade flag.
            db.execSQL(DATABASE_GEOCODE_TABLE_CREATE);
            db.execSQL(DATABASE_DIRECTION_TABLE_CREATE);
            db.execSQL(DATABASE_DIRECTION_STOP_TABLE_CREATE);
            db.execSQL(DATABASE_CREATE_DIRECTION_DESTINATION);
            db.execSQL(DATABASE_SYSINFO_TABLE_CREATE);
            db.execSQL(DATABASE_ADDRESS_TABLE_CREATE);
            db.execSQL(DATABASE_CREATE_ADDRESS_DISTDUR);
            db.execSQL(DATABASE_ADDRESS_RECENT_TABLE_CREATE);
            db.execSQL(DATABASE_ADDRESS_FAV_TABLE_CREATE);
            db.execSQL(DATABASE_ADDRESS_PLACES_TABLE_CREATE);

            db.execSQL(DATABASE_DIRECTION_IDX_ID_CREATE);
            db.execSQL(DATABASE_DIRECTION_IDX_SAVED_ROUTE_NAME_CREATE);
            db.execSQL(DATABASE_DIRECTION_IDX_URL_CREATE);
            db.execSQL(DATABASE_DIRECTION_STOP_IDX_ID_CREATE);
            db.execSQL(DATABASE_IDX_CREATE_DIRECTION_DESTINATION_DIRECTION);
            db.execSQL(DATABASE_ADDRESS_IDX_CREATE);
            db.execSQL(DATABASE_IDX_CREATE_ADDRESS_DISTDUR_FROM_TO);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Cases have no break, so an old version runs its own step and every later one. For
            // example, oldVersion 16 adds two columns, then runs the 17 and 18 steps and stops at
            // the break.
            switch (oldVersion) {
                case 5:
                    Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                            + ", which will NOT destroy old data");
                    // Version 5 only lacks the settings table; the 6 step and all later steps
                    // follow.
                    db.execSQL(DATABASE_SYSINFO_TABLE_CREATE);

                case 6:
                    Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                            + ", which will NOT destroy old data");

                    // Creates the leg cache table that the version-8 compression step reads and
                    // the version-18 step drops.
                    db.execSQL(DATABASE_LEG_TABLE_CREATE);

                    db.execSQL(DATABASE_GEOCODE_IDX_ID_CREATE);
                    db.execSQL(DATABASE_GEOCODE_IDX_KEY_ADDRESS_CREATE);
                    db.execSQL(DATABASE_DIRECTION_IDX_ID_CREATE);
                    db.execSQL(DATABASE_DIRECTION_IDX_SAVED_ROUTE_NAME_CREATE);
                    db.execSQL(DATABASE_DIRECTION_IDX_URL_CREATE);
                    db.execSQL(DATABASE_DIRECTION_STOP_IDX_ID_CREATE);
                    db.execSQL(DATABASE_LEG_INDEX_ID_CREATE);
                    db.execSQL(DATABASE_LEG_IDX_START_END_ADDRESS_CREATE);

                    db.execSQL(DATABASE_GEOCODE_TABLE_6_TO_7_LAT);
                    db.execSQL(DATABASE_GEOCODE_TABLE_6_TO_7_LNG);
                    // Clears all cached geocode rows after the coordinate columns are added, so no
                    // row keeps the 0 default coordinates.
                    db.delete("geocode", null, null);

                    db.execSQL(DATABASE_GEOCODE_TABLE_6_TO_7_ADDRESS_PLACES);

                    db.execSQL(DATABASE_DIRECTION_TABLE_6_TO_7_BASE_ADDRESS);
                    db.execSQL(DATABASE_DIRECTION_TABLE_6_TO_7_RETURN_TO_BASE);
                case 7:
                    db.execSQL(DATABASE_DIRECTION_TABLE_7_TO_8_STICKY_ADDRESS);
                case 8:
                    // From here each statement is wrapped so that a table, index or column that
                    // already exists does not abort the upgrade; for example, the address table
                    // created here already has the columns that the 10, 14 and 18 steps try to
                    // add.
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_IDX_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_CREATE_ADDRESS_DISTDUR);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_IDX_CREATE_ADDRESS_DISTDUR_FROM_TO);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_GEOCODE_TABLE_8_TO_9_JSON_BLOB);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_8_TO_9_JSON_BLOB);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_LEG_TABLE_8_TO_9_LEG_BLOB);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DISTANCE_DROP);
                    } catch (RuntimeException ex) {
                        //skip error if no exists
                    }
                    //compress the stored JSON strings into blobs
                    compress8to9(db);
                // Adds the recent-address table; a version-9 database starts here.
                case 9:
                    try {
                        db.execSQL(DATABASE_ADDRESS_RECENT_TABLE_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                case 10:
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_10_11_CONTACT);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        // Home address and start-from-here columns for directions, both defaulting
                        // to empty or 0 for existing routes.
                        db.execSQL(DATABASE_DIRECTION_TABLE_10_11_HOME);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_10_11_START_BASE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    // The distance cache is created again here only for the fdrflavor build; when
                    // it already exists from the version-8 step, the errors are caught.
                    if ("fdrflavor".equals(BuildConfig.FLAVOR)) {
                        try {
                            db.execSQL(DATABASE_CREATE_ADDRESS_DISTDUR);
                        } catch (RuntimeException ex) {
                            //skip error if exists
                        }
                        try {
                            db.execSQL(DATABASE_IDX_CREATE_ADDRESS_DISTDUR_FROM_TO);
                        } catch (RuntimeException ex) {
                            //skip error if exists
                        }
                    }
                case 11:
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_11_12_END_HOME);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                case 12:
                // Versions 12 and 13 share one step, so either one adds the establishment flag to
                // the legacy stops.
                case 13:
                    try {
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_12_14_IS_ESTABLISHMENT);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                case 14:
                    try {
                        // Adds scaled coordinates to address tables that lack them; tables created
                        // in full by the version-8 step already have them.
                        db.execSQL(DATABASE_ADDRESS_TABLE_14_15_LAT);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_14_15_LNG);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                case 15:
                    try {
                        db.execSQL(DATABASE_ADDRESS_FAV_TABLE_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        // The new columns of the legacy stop table still matter here, because the
                        // 18 to 19 migration reads them later.
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_15_16_IS_PICKUP);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_15_16_NON_OPTIMIZED);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_15_16_TRAVEL_MODE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                case 16:
                    try {
                        db.execSQL(DATABASE_DIRECTION_TABLE_16_TO_17_OPTIMIZE_MODE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_16_TO_17_STOP_MINUTES);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                case 17:
                    try {
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_17_TO_18_IS_DONE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_17_TO_18_IS_INVISIBLE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_DIRECTION_STOP_TABLE_17_TO_18_DEST_NAME);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                // Final step: drops the leg cache, adds the places table, the new address columns
                // and direction_destination, and leaves direction_stops in place for the later
                // move.
                case 18:
                    //the leg table is no longer used
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LEG_TABLE);

                    try {
                        db.execSQL(DATABASE_ADDRESS_PLACES_TABLE_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_PLACES_IDX_ADDRESS_PLACE_CREATE);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_NAME);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_18_TO_19_IS_ESTABLISHMENT);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_NOTES);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_ADDRESS_TABLE_18_TO_19_ADDRESS_URL);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                    try {
                        db.execSQL(DATABASE_CREATE_DIRECTION_DESTINATION);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }
                    try {
                        db.execSQL(DATABASE_IDX_CREATE_DIRECTION_DESTINATION_DIRECTION);
                    } catch (RuntimeException ex) {
                        //skip error if exists
                    }

                    //stops are moved to direction_destination on the next clearDataDown
                    upgrade18to19 = true;
                    // Stops the fall-through, so the default case below runs only for versions
                    // that no case handles.
                    break;
                // Any version without a case, such as one below 5, loses all stored data; each
                // table is dropped if present and the full schema is rebuilt.
                default:
                    Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_GEOCODE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DIRECTION_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DIRECTION_STOP_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DIRECTION_DESTINATION_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DISTANCE_TABLE_DROPPED);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SYSINFO_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LEG_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ADDRESS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ADDRESS_DISTDUR_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ADDRESS_RECENT_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ADDRESS_FAV_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ADDRESS_PLACES_TABLE);
                    // Rebuilds tables and indexes exactly as on a fresh install, so the upgrade
                    // flag stays false on this path.
                    onCreate(db);
            }
        }

        /**
         * Fills the new blob columns from the existing JSON text in the geocode, direction and leg
         * tables, passing each text through Core.compress and writing the result back by row id.
         */
        private void compress8to9(SQLiteDatabase db) {
            Core core = new Core();
            Cursor c = db.query(DATABASE_GEOCODE_TABLE
                    , new String[]{KEY_ROWID
                            , KEY_JSON_STRING}, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                // Loops exactly getCount times after moveToFirst, so an empty table skips the
                // body; the row id bound into the update is the cursor's current row.
                for (int i = 1; i <= c.getCount(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_JSON_BLOB
                            , core.compress(c.getString(c.getColumnIndex(KEY_JSON_STRING))));
                    db.update(DATABASE_GEOCODE_TABLE, values
                            , KEY_ROWID + "=" + c.getLong(c.getColumnIndex(KEY_ROWID))
                            , null);
                    c.moveToNext();
                }
                c.close();
            }

            c = db.query(DATABASE_DIRECTION_TABLE
                    , new String[]{KEY_ROWID
                            , KEY_JSON_STRING}, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                for (int i = 1; i <= c.getCount(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_JSON_BLOB
                            , core.compress(c.getString(c.getColumnIndex(KEY_JSON_STRING))));
                    db.update(DATABASE_DIRECTION_TABLE, values
                            , KEY_ROWID + "=" + c.getLong(c.getColumnIndex(KEY_ROWID))
                            , null);
                    c.moveToNext();
                }
                c.close();
            }

            c = db.query(DATABASE_LEG_TABLE
                    , new String[]{KEY_ROWID
                            , KEY_LEG_STRING}, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                for (int i = 1; i <= c.getCount(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_LEG_BLOB
                            , core.compress(c.getString(c.getColumnIndex(KEY_LEG_STRING))));
                    db.update(DATABASE_LEG_TABLE, values
                            , KEY_ROWID + "=" + c.getLong(c.getColumnIndex(KEY_ROWID))
                            , null);
                    c.moveToNext();
                }
                c.close();
            }
        }
    }


    /**
     * Only stores the context; no database is opened until open() is called.
     */
    public FDRDbAdapter(Context context) {
        this.mContext = context;
    }

    // moves the legacy direction_stops rows into direction_destination, grouped by direction
    private void directionDestinationFromStops18to19() {
        // Drops legacy stops of unnamed directions created before the start of yesterday, using
        // the same rule that clearDataDown uses for destinations, so expired cache routes are not
        // migrated.
        mDb.execSQL("DELETE FROM " + DATABASE_DIRECTION_STOP_TABLE + " WHERE " + KEY_DIRECTION_ROWID_DEPRECATED + " IN ("
                    + "SELECT " + KEY_ROWID
                    + "     FROM " + DATABASE_DIRECTION_TABLE
                    + " \t  WHERE (" + KEY_SAVED_ROUTE_NAME + " IS NULL "
                    + "         OR  " + KEY_SAVED_ROUTE_NAME + " = '')"
                    + "       AND  " + KEY_CREATED_DATETIME + " < date('now', '-1 day'))");

        // Drops legacy stops whose direction row no longer exists, so that every group migrated
        // below points at a real direction.
        mDb.execSQL("DELETE FROM " + DATABASE_DIRECTION_STOP_TABLE + " WHERE " + KEY_DIRECTION_ROWID_DEPRECATED + " NOT IN ("
                + "SELECT " + KEY_ROWID
                + "     FROM " + DATABASE_DIRECTION_TABLE + ")");

        // Sorted by direction id and then row id, so the stops of one direction are adjacent and
        // keep their original order inside the group.
        Cursor c = mDb.query(FDRDbAdapter.DATABASE_DIRECTION_STOP_TABLE
                , new String[]{KEY_ROWID
                        , KEY_DIRECTION_ROWID_DEPRECATED
                        , KEY_DIRECTION_STOP_ADDRESS_DEPRECATED
                        , KEY_DIRECTION_STOP_LAT1E6_DEPRECATED
                        , KEY_DIRECTION_STOP_LNG1E6_DEPRECATED
                        , KEY_IS_ESTABLISHMENT
                        , KEY_IS_PICKUP
                        , KEY_STOP_MINUTES
                        , KEY_IS_DONE
                        , KEY_IS_INVISIBLE}, null, null, null, null, KEY_DIRECTION_ROWID_DEPRECATED + "," + KEY_ROWID);
        if ((c == null) || (c.getCount() == 0)) {
            c.close();
        } else {
            // -1 marks that no group has been started yet. Example: direction ids 3, 3, 7 put two
            // stops in a group for 3, flush it when 7 appears, and flush the single stop of 7 on
            // the last row.
            long directionID = -1;
            ArrayList<Destination> destinations
                    = new ArrayList<>();

            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (directionID == -1) {
                    directionID = c.getLong(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_ROWID_DEPRECATED));
                } else {
                    if (directionID != c.getLong(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_ROWID_DEPRECATED))) {
                        createDirectionDestinations(directionID, destinations);
                        directionID = c.getLong(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_ROWID_DEPRECATED));
                        destinations.clear();
                    }
                }

                // Old stops stored coordinates scaled by 1E6, so 51500000.0 becomes 51.5. An
                // is_invisible of 0 maps to visible = true. Name, url and notes start empty; the stop
                // minutes are carried over.
                destinations.add(new Destination(c.getString(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_STOP_ADDRESS_DEPRECATED))
                        , c.getDouble(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_STOP_LAT1E6_DEPRECATED)) / 1E6
                        , c.getDouble(c.getColumnIndex(FDRDbAdapter.KEY_DIRECTION_STOP_LNG1E6_DEPRECATED)) / 1E6
                        , c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_IS_ESTABLISHMENT)) == 1
                        , c.getInt(c.getColumnIndex(KEY_IS_PICKUP)) == 1
                        , c.getInt(c.getColumnIndex(KEY_IS_DONE)) == 1
                        , c.getInt(c.getColumnIndex(KEY_IS_INVISIBLE)) == 0
                        , ""
                        , ""
                        , ""));
                // Stop minutes are set after construction because the constructor takes no minutes
                // argument.
                destinations.get(destinations.size() - 1).setStopMinutes(c.getInt(c.getColumnIndex(KEY_STOP_MINUTES)));
                // The last row has no following row with a different id to trigger the flush, so
                // the final group is written here.
                if (c.isLast()) {
                    createDirectionDestinations(directionID, destinations);
                }
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade on first use, so the upgrade flag is settled
     * before any other call. A new helper is built on every open().
     */
    public FDRDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database that mDb points to, so mDb must not be used
     * afterwards without another open().
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Same as the full overload with no JSON blob, so the places row's json_blob stays NULL.
     */
    public long createAddressPlaces(
            String formattedAddress
    , String addressPlaces
    , LatLng latLng
    , boolean isEstablishment) {
        return createAddressPlaces(formattedAddress, addressPlaces, null, latLng, isEstablishment);
    }

    /**
     * Links a places key to an address row, creating the address when its text is not stored yet.
     * Returns the new places row id, or -1 when the insert fails. addressPlaces must not be null,
     * since bindString rejects null.
     */
    public long createAddressPlaces(
            String formattedAddress
    , String addressPlaces
    , byte[] jsonBlob
    , LatLng latLng
    , boolean isEstablishment) {

        StringBuilder sb = new StringBuilder();
        long _id_address = fetchAddressIDFromAddress(formattedAddress);

        // fetchAddressIDFromAddress returns 0 when no row matches; autoincrement ids start at 1,
        // so 0 can mean "not found".
        if(_id_address == 0) {
            _id_address = createAddress(formattedAddress, latLng, isEstablishment);
        }

        //store the lat lng if the establishment has none yet
        if(isEstablishment
        && !_checkAddressEstablishmentLatLngExists(sb, _id_address)) {
            updateAddressLatLng(_id_address, latLng);
        }

        // The blob column is left out of the insert when there is no blob, so the statement never
        // needs a null bound into it.
        String[] colNames = jsonBlob == null?
                new String[]{
                        KEY_ID_ADDRESS
                        , KEY_ADDRESS_PLACES
                }
                : new String[]{
                KEY_ID_ADDRESS
                , KEY_ADDRESS_PLACES
                , KEY_JSON_BLOB
        };
        String INSERT_QUERY = FDRDbAdapter.createInsertHelper(DATABASE_ADDRESS_PLACES_TABLE
                , colNames
        );
        long rowID;
        // The statement is compiled outside the transaction and closed in finally, so it is
        // released even when the insert throws.
        SQLiteStatement statement = mDb.compileStatement(INSERT_QUERY);
        mDb.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindLong(1, _id_address);
            statement.bindString(2, addressPlaces);
            if(jsonBlob != null) {
                statement.bindBlob(3, jsonBlob);
            }
            rowID = statement.executeInsert();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            statement.close();
        }
        return rowID;
    }

    /**
     * Creates an unnamed direction. An empty name makes the route a cache entry:
     * fetchAllSavedRouteDirections leaves it out, and clearDirectionTableCache and clearDataDown
     * delete it.
     */
    public long createDirection(
            String directionURL
            , byte[] jsonBlob
            , String baseAddress
            , String homeAddress
            , boolean returnToBase
            , boolean startFromHere
            , boolean endAtHome
            , boolean nonOptimized
            , int travelMode
            , int optimizeMode) {
        return createDirectionWithName(directionURL, jsonBlob, "", baseAddress, homeAddress,
                returnToBase, startFromHere, endAtHome, nonOptimized, travelMode, optimizeMode);
    }

    /**
     * Inserts one direction row and returns its id, or -1 when the insert fails. directionURL,
     * jsonBlob, name, baseAddress and homeAddress must be non-null, because the bind calls reject
     * null. The sticky address is left at its empty default.
     */
    public long createDirectionWithName(
            String directionURL
            , byte[] jsonBlob
            , String name
            , String baseAddress
            , String homeAddress
            , boolean returnToBase
            , boolean startFromHere
            , boolean endAtHome
            , boolean nonOptimized
            , int travelMode
            , int optimizeMode) {

        long ID;
        String INSERT_QUERY = FDRDbAdapter.createInsertHelper(DATABASE_DIRECTION_TABLE
                , new String[]{
                        KEY_DIRECTION_URL
                        , KEY_JSON_STRING
                        , KEY_JSON_BLOB
                        , KEY_SAVED_ROUTE_NAME
                        , KEY_BASE_ADDRESS
                        , KEY_HOME_ADDRESS
                        , KEY_RETURN_TO_BASE
                        , KEY_START_FROM_HERE
                        , KEY_END_AT_HOME
                        , KEY_NON_OPTIMIZED
                        , KEY_TRAVEL_MODE
                        , KEY_OPTIMIZE_MODE
                });
        SQLiteStatement statement = mDb.compileStatement(INSERT_QUERY);
        mDb.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, directionURL);
            // Satisfies the NOT NULL json_string column; readers of this class fetch the JSON from
            // json_blob only.
            statement.bindString(2, "");
            statement.bindBlob(3, jsonBlob);
            statement.bindString(4, name);
            statement.bindString(5, baseAddress);
            statement.bindString(6, homeAddress);
            // Booleans are stored as 1 or 0; fetchBooleanColFromID reads any value above 0 back as
            // true.
            statement.bindLong(7, returnToBase ? 1 : 0);
            statement.bindLong(8, startFromHere ? 1 : 0);
            statement.bindLong(9, endAtHome ? 1 : 0);
            statement.bindLong(10, nonOptimized ? 1 : 0);
            statement.bindLong(11, travelMode);
            statement.bindLong(12, optimizeMode);
            ID = statement.executeInsert();

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            statement.close();
        }
        return ID;
    }



    /**
     * Appends one direction_destination row per Destination in list order, creating missing
     * address rows along the way. It returns false if any insert gave an id of 0 or less, but the
     * transaction is still committed, so the other rows stay.
     */
    public boolean createDirectionDestinations(long directionRowID, ArrayList<Destination> dest) {

        StringBuilder sb = new StringBuilder();
        int size = dest.size();
        boolean ret = true;
        long ID;
        String INSERT_QUERY = FDRDbAdapter.createInsertHelper(DATABASE_DIRECTION_DESTINATION_TABLE
                , new String[]{
                        KEY_ID_DIRECTION
                        , KEY_ID_ADDRESS
                        , KEY_IS_PICKUP
                        , KEY_STOP_MINUTES
                        , KEY_IS_DONE
                        , KEY_IS_INVISIBLE
                });
        SQLiteStatement statement = mDb.compileStatement(INSERT_QUERY);
        mDb.beginTransaction();
        try {
            // Address lookups and creations inside the loop run on the same connection, so they
            // join this transaction and are committed or rolled back with it.
            for(int i = 0; i<=size-1;i++){
                long _id_address = fetchAddressIDFromAddress(dest.get(i).getAddress());

                if(_id_address == 0) {
                    _id_address = createAddress(dest.get(i).getAddress()
                            , dest.get(i).getLatlng()
                            , dest.get(i).getIsEstablishment());
                }
                // During the 18 to 19 migration, an address row may already exist with different
                // values, so it is overwritten with the stop's coordinates (scaled, for example
                // 51.5 becomes 51500000.0) and establishment flag.
                if(mDbHelper.getUpgrade18to19()) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_LAT1E6, dest.get(i).getLat() * 1E6);
                    initialValues.put(KEY_LNG1E6, dest.get(i).getLng() * 1E6);
                    initialValues.put(KEY_IS_ESTABLISHMENT
                            , (dest.get(i).getIsEstablishment() ? 1 : 0));
                    mDb.update(DATABASE_ADDRESS_TABLE, initialValues, KEY_ROWID + "=" + _id_address, null);
                }

                statement.clearBindings();
                statement.bindLong(1, directionRowID);
                statement.bindLong(2, _id_address);
                statement.bindLong(3, dest.get(i).getIsPickup()?1:0);
                statement.bindLong(4, dest.get(i).getStopMinutes());
                statement.bindLong(5, dest.get(i).getIsDone()?1:0);
                // Visible destinations store 0 and hidden ones 1, matching the is_invisible
                // column.
                statement.bindLong(6, dest.get(i).getIsVisible()?0:1);
                ID = statement.executeInsert();

                if (ID <= 0) {
                    ret = false;
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            statement.close();
        }
        return ret;
    }


    /**
     * Caches distance and duration for many address pairs at once. Missing addresses get bare rows
     * first, then pairs not yet stored are inserted in batches; existing pairs keep their old
     * values. It returns false when an address insert fails or when no pair is left to insert.
     */
    public boolean createAddressDistDurBulk(ArrayList<DistDurListType> nowDistDurList) {

        long rowID;
        boolean success = true;
        HashMap<String, Long> addressID = new HashMap<String, Long>();
        String INSERT_QUERY_ADDRESS = FDRDbAdapter.createInsertHelper(DATABASE_ADDRESS_TABLE
                , new String[]{KEY_ADDRESS});
        SQLiteStatement statement = mDb.compileStatement(INSERT_QUERY_ADDRESS);

        //ADDRESS
        HashSet<String> addressSet = new HashSet<>();
        // Collects each distinct address text from both ends of every pair, so each address is
        // looked up and inserted once.
        for (DistDurListType thisDistDur : nowDistDurList) {

            if (!addressSet.contains(thisDistDur.getFrom())) {
                addressSet.add(thisDistDur.getFrom());
            }
            if (!addressSet.contains(thisDistDur.getTo())) {
                addressSet.add(thisDistDur.getTo());
            }
        }
        int aSize = addressSet.size();
        // Fetches ids for all known addresses in one query with one placeholder per address, for
        // example address IN (?,?,?) for three addresses.
        if(aSize > 0) {
            mSb.setLength(0);
            mSb.append(KEY_ADDRESS).append(" IN (");

            String delimiter = "";
            for (int i = 0; i < aSize; i++) {
                mSb.append(delimiter).append("?");
                delimiter = ",";
            }
            mSb.append(")");

            String[] args = new String[aSize];
            addressSet.toArray(args);

            Cursor c = mDb.query(DATABASE_ADDRESS_TABLE
                    , new String[]{KEY_ROWID, KEY_ADDRESS}
                    , mSb.toString(), args
                    , null, null, null);

            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    addressID.put(c.getString(c.getColumnIndex(KEY_ADDRESS))
                            , c.getLong(c.getColumnIndex(KEY_ROWID)));
                    c.moveToNext();
                }
                c.close();
            }
            // Addresses not returned by the query are marked with 0, and the insert loop below
            // picks them up.
            for (String address : addressSet) {
                if (!addressID.containsKey(address)) {
                    addressID.put(address, 0L);
                }
            }
        }

        // New address rows get only their text; coordinates and flags take the table defaults of 0
        // and empty.
        mDb.beginTransaction();
        try {
            for (Iterator<String> iterator = addressID.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                if(addressID.get(key) == 0) {
                    statement.clearBindings();
                    statement.bindString(1, key);
                    rowID = statement.executeInsert();

                    if (rowID <= 0) {
                        success = false;
                    } else {
                        addressID.put(key, rowID);
                    }
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            statement.close();
        }

        if (success) {
            // sql3 is the tail of every batch: it names the derived table a, joins it to the
            // stored pairs, and through HAVING COUNT(d._id) = 0 keeps only the pairs with no
            // stored row.
            mSb.setLength(0);
            mSb.append(") a");
            mSb.append(" LEFT JOIN ").append(DATABASE_ADDRESS_DISTDUR_TABLE);
            mSb.append(" d ON a.").append(KEY_ID_R_FROM_ADDRESS).append("=").append("d.").append(KEY_ID_R_FROM_ADDRESS);
            mSb.append("  AND a.").append(KEY_ID_R_TO_ADDRESS).append("=").append("d.").append(KEY_ID_R_TO_ADDRESS);
            mSb.append(" GROUP BY a.").append(KEY_ID_R_FROM_ADDRESS).append(", a.").append(KEY_ID_R_TO_ADDRESS);
            mSb.append(" HAVING COUNT(d.").append(KEY_ROWID).append(") = 0");

            String sql3 = mSb.toString();
            mSb.setLength(0);

            // sql1 is the head of every batch; the SELECT terms of the pairs are appended after it
            // inside the parentheses.
            mSb.append("INSERT INTO ").append(DATABASE_ADDRESS_DISTDUR_TABLE).append("(");
            mSb.append(KEY_ID_R_FROM_ADDRESS).append(",");
            mSb.append(KEY_ID_R_TO_ADDRESS).append(",");
            mSb.append(KEY_DISTANCE_METERS).append(",");
            mSb.append(KEY_DURATION).append(")");
            mSb.append(" SELECT ");
            mSb.append("a.").append(KEY_ID_R_FROM_ADDRESS).append(",");
            mSb.append("a.").append(KEY_ID_R_TO_ADDRESS).append(",");
            mSb.append("a.dist,");
            mSb.append("a.dur FROM (");

            // Example batch for A (id 4) and B (id 9): head, then "SELECT 4 AS
            // _id_r_from_address,9 AS _id_r_to_address,1200 AS dist,300 AS dur UNION SELECT 9
            // ...,4 ...", then the tail, which inserts only the pairs absent from the cache.
            String sql1 = mSb.toString();

            int unionCount = 0;

            for (DistDurListType thisDistDur : nowDistDurList) {

                // A pair from an address to itself is never cached; for example, A to A is skipped
                // and adds no term.
                if (!(thisDistDur.getFrom().equals(thisDistDur.getTo()))) {
                    mSb.append("SELECT ");
                    // Ids are written into the SQL as numbers taken from the map built above,
                    // where every address in the list has an entry.
                    mSb.append(" ").append(addressID.get(thisDistDur.getFrom())).append(" AS ").append(KEY_ID_R_FROM_ADDRESS);
                    mSb.append(",").append(addressID.get(thisDistDur.getTo())).append(" AS ").append(KEY_ID_R_TO_ADDRESS);
                    mSb.append(",").append(thisDistDur.getDistance()).append(" AS dist");
                    mSb.append(",").append(thisDistDur.getDuration()).append(" AS dur");
                    // UNION also removes identical duplicate terms, and the GROUP BY in the tail
                    // leaves one row per pair.
                    mSb.append(" UNION ");
                    unionCount++;
                    // A batch is executed after 497 terms, which stays below SQLite's default cap
                    // of 500 terms in one compound SELECT; the builder then restarts from the
                    // head.
                    if (unionCount >= 497) {
                        if (mSb.lastIndexOf("UNION") == 0) {
                            return false;
                        }
                        //remove last union and add statement
                        mSb.delete(mSb.lastIndexOf("UNION"), mSb.length());

                        mSb.append(sql3);
                        mDb.beginTransaction();
                        try {
                            mDb.execSQL(mSb.toString());
                            mDb.setTransactionSuccessful();
                        } finally {
                            mDb.endTransaction();
                        }

                        mSb.setLength(0);
                        mSb.append(sql1);
                        unionCount = 0;
                    }
                }
            }
            // Runs the partly filled final batch. When the builder holds only the head with no
            // term after it, the method returns false instead.
            if (mSb.lastIndexOf("UNION") > 0) {
                //remove last union and add statement
                mSb.delete(mSb.lastIndexOf("UNION"), mSb.length());
                if(unionCount>0) {
                    mSb.append(sql3);
                    //finish last call
                    mDb.beginTransaction();
                    try {
                        mDb.execSQL(mSb.toString());
                        mDb.setTransactionSuccessful();
                    } finally {
                        mDb.endTransaction();
                    }
                }
            } else {
                return false;
            }
            return success;
        }
        return success;
    }

    /**
     * Inserts a new address row with scaled coordinates and returns its id, or -1 when the insert
     * fails; it does not check for an existing row, so callers look up first.
     */
    private long createAddress(String address, LatLng latLng, boolean isEstablishment) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ADDRESS, address);
        initialValues.put(KEY_LAT1E6, latLng.latitude * 1E6);
        initialValues.put(KEY_LNG1E6, latLng.longitude * 1E6);
        initialValues.put(KEY_IS_ESTABLISHMENT, (isEstablishment?1:0));

        return mDb.insert(DATABASE_ADDRESS_TABLE, null, initialValues);

    }

    /**
     * Returns the first address row id whose text equals the argument exactly, or 0 when there is
     * none.
     */
    public long fetchAddressIDFromAddress(String address) {
        return fetchIDFromString(KEY_ADDRESS, FDRDbAdapter.DATABASE_ADDRESS_TABLE, address);
    }

    /**
     * Returns true when at least one address row with exactly this text was changed.
     */
    public boolean updateAddressContactURI(String address, String contactURI) {
        //only updates an existing address row
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_URI, contactURI);
        String[] args = {address};
        return mDb.update(FDRDbAdapter.DATABASE_ADDRESS_TABLE, values, KEY_ADDRESS + "= ?", args) > 0;
    }

    /**
     * Each create call inserts a new row even when the key exists; the fetch methods read the
     * first match, and the update methods change every matching row.
     */
    public long createSysInfoStr(String key, String strValue) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SYSINFO_KEY, key);
        initialValues.put(KEY_SYSINFO_STR_VALUE, strValue);
        return mDb.insert(FDRDbAdapter.DATABASE_SYSINFO_TABLE, null, initialValues);
    }

    public long createSysInfoNum(String key, int intValue) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SYSINFO_KEY, key);
        initialValues.put(KEY_SYSINFO_INT_VALUE, intValue);
        return mDb.insert(FDRDbAdapter.DATABASE_SYSINFO_TABLE, null, initialValues);
    }

    public long createSysInfoNum(String key, double dblValue) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SYSINFO_KEY, key);
        initialValues.put(KEY_SYSINFO_DBL_VALUE, dblValue);
        return mDb.insert(FDRDbAdapter.DATABASE_SYSINFO_TABLE, null, initialValues);
    }

    /**
     * Returns true only when the direction row itself was deleted; the destination delete's result
     * is ignored.
     */
    public boolean deleteDirection(long rowId) {
        //delete the destinations before removing the direction itself
        deleteDirectionDestinations(rowId);

        return mDb.delete(FDRDbAdapter.DATABASE_DIRECTION_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Removes all destinations of the direction and returns true when at least one existed.
     */
    public boolean deleteDirectionDestinations(long directionRowId) {
        return mDb.delete(FDRDbAdapter.DATABASE_DIRECTION_DESTINATION_TABLE
                , KEY_ID_DIRECTION + "=" + directionRowId, null) > 0;
    }

    public boolean deleteAddressDistDur(long rowId) {
        return mDb.delete(FDRDbAdapter.DATABASE_ADDRESS_DISTDUR_TABLE
                , KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Lists saved routes by name. Rows with an empty name, and rows named exactly
     * Constants.RECOVERY_DIRECTION, are left out. A NULL name is also left out, because comparing
     * NULL with <> yields NULL, not true. The caller closes the cursor.
     */
    public Cursor fetchAllSavedRouteDirections() {
        return mDb.query(FDRDbAdapter.DATABASE_DIRECTION_TABLE
                , new String[]{
                        KEY_ROWID
                        , KEY_SAVED_ROUTE_NAME
                        , KEY_BASE_ADDRESS}
                , KEY_SAVED_ROUTE_NAME + " <> '' AND " + KEY_SAVED_ROUTE_NAME + " <> " + DatabaseUtils.sqlEscapeString(Constants.RECOVERY_DIRECTION)
                , null
                , null, null, KEY_SAVED_ROUTE_NAME);
    }

    /**
     * Returns a cursor over the direction's stops in insertion order, each joined to its address
     * row for text, name, scaled coordinates, notes and url. A destination whose address row is
     * missing is dropped by the inner join. The caller closes the cursor.
     */
    public Cursor fetchDirectionsDestinationsByID(long directionRowID) {

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(FDRDbAdapter.KEY_ROWID);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_ID_DIRECTION);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_ID_ADDRESS);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_NAME);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_LAT1E6);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_LNG1E6);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_IS_ESTABLISHMENT);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_IS_PICKUP);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_STOP_MINUTES);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_IS_DONE);
        sb.append(",").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_IS_INVISIBLE);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_NOTES);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_URL);
        sb.append(" FROM ").append(DATABASE_DIRECTION_DESTINATION_TABLE);
        sb.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE);
        sb.append(" ON ").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_ID_ADDRESS).append(" = ").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ROWID);
        sb.append(" WHERE ").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_ID_DIRECTION).append(" = ").append(directionRowID);
        sb.append(" ORDER BY ").append(DATABASE_DIRECTION_DESTINATION_TABLE).append(".").append(KEY_ROWID);
        Cursor c = mDb.rawQuery(sb.toString(), null);

        return c;
    }

    /**
     * Builds a Destination from the first address linked to the places key, with pickup and done
     * false, visible true and coordinates divided by 1E6. It returns null when the key is not
     * stored.
     */
    public Destination fetchAddressPlacesDestination(String addressPlaces)
            throws SQLException {

        StringBuilder s = new StringBuilder();
        Destination dest = null;

        String[] args = {addressPlaces};
        s.append("SELECT ");
        s.append(KEY_ADDRESS).append(",");
        s.append(KEY_ADDRESS_NAME).append(",");
        s.append(KEY_LAT1E6).append(",");
        s.append(KEY_LNG1E6).append(",");
        s.append(KEY_ADDRESS_NOTES).append(",");
        s.append(KEY_ADDRESS_URL).append(",");
        s.append(KEY_IS_ESTABLISHMENT);
        s.append(" FROM ").append(DATABASE_ADDRESS_PLACES_TABLE);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a1");
        s.append(" ON ").append(DATABASE_ADDRESS_PLACES_TABLE).append(".").append(KEY_ID_ADDRESS)
                .append("=a1.").append(KEY_ROWID);
        s.append(" WHERE ").append(DATABASE_ADDRESS_PLACES_TABLE).append(".").append(KEY_ADDRESS_PLACES)
                .append("=?");
        Cursor c = mDb.rawQuery(s.toString(), args);
        if (c != null) {
            if (c.moveToFirst()) {
                dest = new Destination(
                        c.getString(c.getColumnIndex(KEY_ADDRESS))
                        , c.getDouble(c.getColumnIndex(KEY_LAT1E6)) / 1E6
                        , c.getDouble(c.getColumnIndex(KEY_LNG1E6)) / 1E6
                        , c.getInt(c.getColumnIndex(KEY_IS_ESTABLISHMENT)) == 1
                        , false, false, true
                        , c.getString(c.getColumnIndex(KEY_ADDRESS_NAME))
                        , c.getString(c.getColumnIndex(KEY_ADDRESS_URL))
                        , c.getString(c.getColumnIndex(KEY_ADDRESS_NOTES)));
            }
            c.close();
        }
        return dest;
    }

    /**
     * Returns the stored JSON blob of the first row for the places key. It returns null when the
     * key is not stored or when the row was created without a blob.
     */
    public byte[] fetchAddressPlacesJSON(String addressPlaces) {

        StringBuilder s = new StringBuilder();
        String[] args = {addressPlaces};
        byte[] jsonBlob = null;
        s.append("SELECT ");
        s.append(KEY_JSON_BLOB);
        s.append(" FROM ").append(DATABASE_ADDRESS_PLACES_TABLE);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a1");
        s.append(" ON ").append(DATABASE_ADDRESS_PLACES_TABLE).append(".").append(KEY_ID_ADDRESS)
                .append("=a1.").append(KEY_ROWID);
        s.append(" WHERE ").append(DATABASE_ADDRESS_PLACES_TABLE).append(".").append(KEY_ADDRESS_PLACES)
                .append("=?");
        Cursor c = mDb.rawQuery(s.toString(), args);
        if(c!=null) {
            if(c.moveToFirst()) {
                jsonBlob = c.getBlob(0);
            }
            c.close();
        }
        return jsonBlob;
    }

    /**
     * Finds a direction by its exact URL; 0 means no match, and with several matches the first
     * row's id is returned.
     */
    public long fetchDirectionIDFromURL(String directionURL) {
        return fetchIDFromString(KEY_DIRECTION_URL, FDRDbAdapter.DATABASE_DIRECTION_TABLE, directionURL);
    }

    public String fetchDirectionURLFromID(long rowId) {
        return fetchStringColFromID(KEY_DIRECTION_URL, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    /**
     * Matches the saved name exactly, so an empty name finds an unnamed cache route; 0 means no
     * match.
     */
    public long fetchDirectionIDFromName(String directionName) {
        return fetchIDFromString(KEY_SAVED_ROUTE_NAME, FDRDbAdapter.DATABASE_DIRECTION_TABLE, directionName);
    }

    /**
     * Reads the blob of the first direction with this URL; returns null when the URL is unknown.
     */
    public byte[] fetchDirectionJSON(String directionURL) {
        byte[] jsonBlob = null;
        String sql = "SELECT " + KEY_JSON_BLOB
                + " FROM " + DATABASE_DIRECTION_TABLE + " WHERE " + KEY_DIRECTION_URL + " = " + DatabaseUtils.sqlEscapeString(directionURL);
        Cursor c = mDb.rawQuery(sql, null);
        if(c!=null) {
            if(c.moveToFirst()) {
                jsonBlob = c.getBlob(0);
            }
            c.close();
        }
        return jsonBlob;
    }

    public byte[] fetchDirectionJSONFromID(long rowId) {
        byte[] jsonBlob = null;
        String sql = "SELECT " + KEY_JSON_BLOB
                + " FROM " + DATABASE_DIRECTION_TABLE + " "
                + " WHERE " + KEY_ROWID + " = " + rowId;
        Cursor c = mDb.rawQuery(sql, null);
        if(c!=null) {
            if(c.moveToFirst()) {
                jsonBlob = c.getBlob(0);
            }
            c.close();
        }
        return jsonBlob;
    }

    /**
     * Returns the column's text for the row id, or an empty string when no row exists, because
     * simpleQueryForString throws SQLiteDoneException on an empty result.
     */
    private String fetchStringColFromID(String column, String table, long rowId) {
        String sql = "SELECT " + column + " FROM " + table + " "
                + " WHERE " + FDRDbAdapter.KEY_ROWID + " = " + rowId;
        String colvalue = "";
        try (SQLiteStatement statement = mDb.compileStatement(sql)) {
            colvalue = statement.simpleQueryForString();
        } catch (SQLiteDoneException err) {
            return "";
        }
        return colvalue;
    }


    /**
     * Reads any value above 0 as true. A missing row or any SQLite error, such as an unknown
     * column, gives false instead of throwing.
     */
    private boolean fetchBooleanColFromID(String column, String table, long rowId) {
        String sql = "SELECT " + column + " FROM " + table + " "
                + " WHERE " + KEY_ROWID + " = " + rowId;
        boolean colvalue = false;
        try (SQLiteStatement statement = mDb.compileStatement(sql)) {
            if(statement.simpleQueryForLong()>0) {
                colvalue = true;
            } else {
                colvalue = false;
            }
        } catch (SQLiteDoneException err) {
            return false;
        } catch (SQLiteException err) {
            return false;
        }
        return colvalue;
    }

    /**
     * Shared lookup behind the "find id by text" methods; the value is quoted with
     * sqlEscapeString, so quotes in it cannot end the literal. No match gives 0.
     */
    private long fetchIDFromString(String stringColumn, String table, String colValue) {
        String sql = "SELECT "+KEY_ROWID
                +" FROM "+ table
                +" WHERE "+stringColumn+" = "
                + DatabaseUtils.sqlEscapeString(colValue);
        long rowID = 0;
        try (SQLiteStatement statement = mDb.compileStatement(sql)) {
            rowID = statement.simpleQueryForLong();
        } catch(SQLiteDoneException err) {
            return 0;
        }
        return rowID;
    }
    /**
     * Returns returnColumn of the first row whose findColumn equals the value, or an empty string
     * when none matches.
     */
    private String fetchStringFromString(String findColumn, String returnColumn, String table, String colValue) {
        String sql = "SELECT "+ returnColumn
                +" FROM "+ table
                +" WHERE "+findColumn+" = "
                + DatabaseUtils.sqlEscapeString(colValue);
        String colvalue = "";
        try (SQLiteStatement statement = mDb.compileStatement(sql)) {
            colvalue = statement.simpleQueryForString();
        } catch(SQLiteDoneException err) {
            return "";
        }
        return colvalue;
    }

    /**
     * Reads one text setting of a direction; an unknown row id gives an empty string.
     */
    public String fetchDirectionBaseFromID(long rowId) {
        return fetchStringColFromID(KEY_BASE_ADDRESS, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    public String fetchDirectionHomeFromID(long rowId) {
        return fetchStringColFromID(KEY_HOME_ADDRESS, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    public String fetchDirectionStickyFromID(long rowId) {
        return fetchStringColFromID(KEY_STICKY_ADDRESS, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    public String fetchDirectionNameFromID(long rowId) {
        return fetchStringColFromID(KEY_SAVED_ROUTE_NAME, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    /**
     * The three flag readers below return false for an unknown row id as well as for a stored 0.
     */
    public boolean fetchDirectionReturnToBaseFromID(long rowId) {
        return fetchBooleanColFromID(KEY_RETURN_TO_BASE, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    public boolean fetchDirectionStartFromHereFromID(long rowId) {
        return fetchBooleanColFromID(KEY_START_FROM_HERE, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    public boolean fetchDirectionEndAtHomeFromID(long rowId) {
        return fetchBooleanColFromID(KEY_END_AT_HOME, FDRDbAdapter.DATABASE_DIRECTION_TABLE, rowId);
    }

    /**
     * Returns a cursor over the direction's settings row, which is empty when the id is unknown;
     * the caller closes it.
     */
    public Cursor fetchDirectionDataFromID(long rowId) {

        return mDb.query(FDRDbAdapter.DATABASE_DIRECTION_TABLE
                , new String[]{KEY_ROWID
                        , KEY_BASE_ADDRESS
                        , KEY_STICKY_ADDRESS
                        , KEY_HOME_ADDRESS
                        , KEY_RETURN_TO_BASE
                        , KEY_START_FROM_HERE
                        , KEY_END_AT_HOME
                        , KEY_NON_OPTIMIZED
                        , KEY_TRAVEL_MODE
                        , KEY_OPTIMIZE_MODE
                }
                , KEY_ROWID + " = " + rowId
                , null, null, null, null);
    }

    /**
     * Looks up the cached pair by address texts, in the given direction only: A to B does not find
     * a row stored for B to A. The caller closes the cursor.
     */
    public Cursor fetchAddressDistDur(String fromAddress, String toAddress) {
        StringBuilder s = new StringBuilder();

        String[] args = { fromAddress, toAddress };

        s.append("SELECT ");
        s.append(KEY_DISTANCE_METERS).append(",");
        s.append(KEY_DURATION);
        s.append(" FROM ").append(DATABASE_ADDRESS_DISTDUR_TABLE);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a1");
        s.append(" ON ").append(DATABASE_ADDRESS_DISTDUR_TABLE).append(".").append(KEY_ID_R_FROM_ADDRESS)
                .append("=a1.").append(KEY_ROWID);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a2");
        s.append(" ON ").append(DATABASE_ADDRESS_DISTDUR_TABLE).append(".").append(KEY_ID_R_TO_ADDRESS)
                .append("=a2.").append(KEY_ROWID);
        s.append(" WHERE a1.").append(KEY_ADDRESS).append("=?");
        s.append(" AND   a2.").append(KEY_ADDRESS).append("=?");

        Cursor c = mDb.rawQuery(s.toString(), args);
        return c;
    }

    /**
     * Returns the cached pair's row id, or -1 when the pair or either address is not stored;
     * deleteAddressDistDur takes this id.
     */
    public long fetchAddressDistDurID(String fromAddress, String toAddress) {
        StringBuilder s = new StringBuilder();
        long rowID = -1;

        String[] args = { fromAddress, toAddress };

        s.append("SELECT ");
        s.append(DATABASE_ADDRESS_DISTDUR_TABLE).append(".").append(FDRDbAdapter.KEY_ROWID);
        s.append(" FROM ").append(DATABASE_ADDRESS_DISTDUR_TABLE);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a1");
        s.append(" ON ").append(DATABASE_ADDRESS_DISTDUR_TABLE).append(".").append(KEY_ID_R_FROM_ADDRESS)
                .append("=a1.").append(KEY_ROWID);
        s.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE).append(" AS a2");
        s.append(" ON ").append(DATABASE_ADDRESS_DISTDUR_TABLE).append(".").append(KEY_ID_R_TO_ADDRESS)
                .append("=a2.").append(KEY_ROWID);
        s.append(" WHERE a1.").append(KEY_ADDRESS).append("=?");
        s.append(" AND   a2.").append(KEY_ADDRESS).append("=?");

        Cursor c = mDb.rawQuery(s.toString(), args);
        if(c!=null) {
            if(c.moveToFirst()) {
                rowID = c.getLong(c.getColumnIndex(KEY_ROWID));
            }
            c.close();
        }

        return rowID;
    }

    /**
     * Returns the text value of the first row with this key, or an empty string when the key is
     * absent.
     */
    public String fetchSysInfo(String key) {
        String value = "";
        Cursor c = mDb.rawQuery("SELECT " + KEY_SYSINFO_STR_VALUE
                + " FROM " + DATABASE_SYSINFO_TABLE
                + " WHERE "
                + KEY_SYSINFO_KEY + " = " + DatabaseUtils.sqlEscapeString(key), null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex(KEY_SYSINFO_STR_VALUE));
            }
            c.close();
        }
        return value;
    }

    /**
     * Returns -1 for an absent key, so a caller cannot tell that from a stored -1.
     */
    public int fetchSysInfoInt(String key) {
        int value = -1;
        Cursor c = mDb.rawQuery("SELECT " + KEY_SYSINFO_INT_VALUE
                + " FROM " + DATABASE_SYSINFO_TABLE
                + " WHERE "
                + KEY_SYSINFO_KEY + " = " + DatabaseUtils.sqlEscapeString(key), null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getInt(c.getColumnIndex(KEY_SYSINFO_INT_VALUE));
            }
            c.close();
        }
        return value;
    }
    /**
     * Returns -1 for an absent key, as the integer reader does.
     */
    public double fetchSysInfoDouble(String key) {
        double value = -1;
        Cursor c = mDb.rawQuery("SELECT " + KEY_SYSINFO_DBL_VALUE
                + " FROM " + DATABASE_SYSINFO_TABLE
                + " WHERE "
                + KEY_SYSINFO_KEY + " = " + DatabaseUtils.sqlEscapeString(key), null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getDouble(c.getColumnIndex(KEY_SYSINFO_DBL_VALUE));
            }
            c.close();
        }
        return value;
    }

    public boolean checkExistsDirectionJSON(String directionURL) {
        return checkBlobInField(FDRDbAdapter.DATABASE_DIRECTION_TABLE, KEY_JSON_BLOB, KEY_DIRECTION_URL, directionURL);
    }

    /**
     * Asks SQLite for length(field) on the first matching row; a zero-length value, or no matching
     * row, gives false.
     */
    private boolean checkBlobInField(String table, String field, String keyName, String keyValue) {

        boolean ret = false;
        String sql = "SELECT length("+field+") FROM "+table+" WHERE "+keyName+" = "
                + DatabaseUtils.sqlEscapeString(keyValue);
        Cursor c = mDb.rawQuery(sql, null);
        if(c!=null) {
            if(c.moveToFirst()) {
                if(c.getInt(0) == 0) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * Replaces the blob of every direction with this URL and returns the first such row's id, or 0
     * when no row was changed.
     */
    public long updateDirectionJSONBlob(String directionURL, byte[] jsonBlob) {
        long rowID = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_JSON_BLOB, jsonBlob);
        if(mDb.update(FDRDbAdapter.DATABASE_DIRECTION_TABLE, values
                , KEY_DIRECTION_URL + "="
                    + DatabaseUtils.sqlEscapeString(directionURL), null) > 0) {
            rowID = fetchDirectionIDFromURL(directionURL);
        }
        return rowID;
    }

    /**
     * Reads the first matching name and reports true only when it is not empty; asking for an
     * empty name therefore gives false even when unnamed routes exist.
     */
    public boolean checkDirectionNameExists(String directionRouteName) {
        String sql = "SELECT " + KEY_SAVED_ROUTE_NAME + " "
                + " FROM " + DATABASE_DIRECTION_TABLE
                + " WHERE " + KEY_SAVED_ROUTE_NAME
                + " = " + DatabaseUtils.sqlEscapeString(directionRouteName);
        String routeName = "";
        boolean found = false;
        try (SQLiteStatement statement = mDb.compileStatement(sql)) {
            routeName = statement.simpleQueryForString();
            if(!routeName.equals("")) {
                found = true;
            } else {
                found = false;
            }
        } catch(SQLiteDoneException err) {
            //no direction with this name
        }
        return found;
    }

    /**
     * Renames every direction with this URL and returns the first one's id, or 0 when no row
     * matched; an empty new name turns the route back into a cache entry.
     */
    public long updateDirectionName(String directionURL, String newRouteName) {

        long rowID = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_SAVED_ROUTE_NAME, newRouteName);
        if (mDb.update(FDRDbAdapter.DATABASE_DIRECTION_TABLE, values
                , KEY_DIRECTION_URL + "="
                    + DatabaseUtils.sqlEscapeString(directionURL), null) > 0) {
            rowID = fetchDirectionIDFromURL(directionURL);
        }
        return rowID;
    }

    /**
     * Clears the name on every direction that has it, so those routes become cache entries that
     * clearDirectionTableCache will delete.
     */
    public boolean updateDirectionNameToBlank(String name) {

        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put(KEY_SAVED_ROUTE_NAME, "");
        if (mDb.update(FDRDbAdapter.DATABASE_DIRECTION_TABLE, values
                , KEY_SAVED_ROUTE_NAME + "="
                    + DatabaseUtils.sqlEscapeString(name), null) > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Overwrites all settings of one direction, including the sticky address that
     * createDirectionWithName leaves empty; returns true when the row exists.
     */
    public boolean updateDirectionBaseDetail(
            long rowID
            , String baseAddress
            , String homeAddress
            , String stickyAddress
            , boolean returnToBase
            , boolean startFromHere
            , boolean endAtHome
            , boolean nonOptimized
            , int travelMode
            , int optimizeMode) {
        ContentValues values = new ContentValues();
        values.put(KEY_BASE_ADDRESS, baseAddress);
        values.put(KEY_HOME_ADDRESS, homeAddress);
        values.put(KEY_STICKY_ADDRESS, stickyAddress);
        values.put(KEY_RETURN_TO_BASE, returnToBase ? 1 : 0);
        values.put(KEY_START_FROM_HERE, startFromHere ? 1 : 0);
        values.put(KEY_END_AT_HOME, endAtHome ? 1 : 0);
        values.put(KEY_NON_OPTIMIZED, nonOptimized ? 1 : 0);
        values.put(KEY_TRAVEL_MODE, travelMode);
        values.put(KEY_OPTIMIZE_MODE, optimizeMode);
        return mDb.update(FDRDbAdapter.DATABASE_DIRECTION_TABLE
                , values
                , KEY_ROWID + "=" + rowID, null) > 0;
    }

    /**
     * The three updaters change only their own value column on every row with the key, and return
     * false when the key is absent instead of inserting it.
     */
    public boolean updateSysInfoStr(String key, String newValue) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYSINFO_STR_VALUE, newValue);
        return mDb.update(FDRDbAdapter.DATABASE_SYSINFO_TABLE, values, KEY_SYSINFO_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null) > 0;
    }

    public boolean updateSysInfoInt(String key, int newValue) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYSINFO_INT_VALUE, newValue);
        return mDb.update(FDRDbAdapter.DATABASE_SYSINFO_TABLE, values, KEY_SYSINFO_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null) > 0;
    }

    public boolean updateSysInfoDbl(String key, double newValue) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYSINFO_DBL_VALUE, newValue);
        return mDb.update(FDRDbAdapter.DATABASE_SYSINFO_TABLE, values, KEY_SYSINFO_KEY + "=" + DatabaseUtils.sqlEscapeString(key), null) > 0;
    }

    /**
     * Marks an address as recently used: it creates or completes the address row, then refreshes
     * its recent entry or inserts a new entry and trims the oldest one.
     */
    public void updateAddressRecent(String address, LatLng latLng, boolean isEstablishment) {
        StringBuilder sb = new StringBuilder();
        long _id_address = fetchAddressIDFromAddress(address);

        if(_id_address == 0) {
            _id_address = createAddress(address, latLng, isEstablishment);
        }
        //store the lat lng if the establishment has none yet
        if(isEstablishment
                && !_checkAddressEstablishmentLatLngExists(sb, _id_address)) {
            updateAddressLatLng(_id_address, latLng);
        }

        sb.setLength(0);
        sb.append(" SELECT ").append(KEY_ROWID);
        sb.append(" FROM ").append(DATABASE_ADDRESS_RECENT_TABLE);
        sb.append(" WHERE ").append(KEY_ID_ADDRESS).append(" = ").append(_id_address);
        long _id_recent_address = -1;

        // A missing entry leaves the id at -1, because simpleQueryForLong throws
        // SQLiteDoneException on an empty result.
        try (SQLiteStatement statement = mDb.compileStatement(sb.toString())) {
            _id_recent_address  = statement.simpleQueryForLong();
        } catch(SQLiteDoneException err) {
            //ignore error, not in table already
        }

        // datetime('now') writes the same UTC text format as the column's CURRENT_TIMESTAMP
        // default, so refreshed and new rows sort together by time.
        if(_id_recent_address > 0) {
            sb.setLength(0);
            sb.append(" UPDATE ").append(DATABASE_ADDRESS_RECENT_TABLE);
            sb.append(" SET ").append(KEY_LAST_ACCESSED).append(" = datetime('now') ");
            sb.append(" WHERE ").append(KEY_ROWID).append(" = ").append(_id_recent_address);
            mDb.execSQL(sb.toString());
        } else {
            sb.setLength(0);
            // The new entry gets its address id through a subquery on the address text rather than
            // the id found above; last_accessed takes its default.
            sb.append(" INSERT INTO ").append(DATABASE_ADDRESS_RECENT_TABLE).append(" (").append(KEY_ID_ADDRESS).append(")");
            sb.append(" SELECT ").append(KEY_ROWID).append(" FROM ").append(DATABASE_ADDRESS_TABLE);
            sb.append(" WHERE ").append(KEY_ADDRESS).append(" = ").append(DatabaseUtils.sqlEscapeString(address));
            mDb.execSQL(sb.toString());

            //keep at most 50 recent addresses, dropping the oldest
            sb.setLength(0);
            // Deletes one row per insert, and only when the count is above 50; for example, the
            // 51st entry removes the single oldest one and brings the count back to 50.
            sb.append(" DELETE FROM ").append(DATABASE_ADDRESS_RECENT_TABLE);
            sb.append(" WHERE ").append(KEY_ROWID).append(" = ");
            sb.append("   (SELECT ").append(KEY_ROWID).append(" FROM ").append(DATABASE_ADDRESS_RECENT_TABLE);
            sb.append("    ORDER BY ").append(KEY_LAST_ACCESSED).append(" asc limit 1) ");
            sb.append(" AND (SELECT count(*) FROM ").append(DATABASE_ADDRESS_RECENT_TABLE).append(") > 50 ");
            mDb.execSQL(sb.toString());
        }
    }

    /**
     * Appends its query to sb without clearing it, so callers must pass an empty builder. It
     * reports whether the sum of the scaled latitude and longitude is non-zero; an address still
     * at the 0 defaults gives false.
     */
    private boolean _checkAddressEstablishmentLatLngExists(StringBuilder sb
            , long keyValue){
        boolean ret = false;
        sb.append(" SELECT ").append(KEY_LAT1E6).append(" + ").append(KEY_LNG1E6);
        sb.append(" FROM ").append(DATABASE_ADDRESS_TABLE);
        sb.append(" WHERE ").append(KEY_ROWID).append("=").append(keyValue);
        Cursor c = mDb.rawQuery(sb.toString(), null);
        if(c!=null) {
            if (c.moveToFirst())
            {
                // getInt truncates the summed double; for example, 51500000.0 plus -120000.0 gives
                // 51380000, which counts as stored.
                if(c.getInt(0) == 0) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * Writes scaled coordinates to one address row and returns the number of rows changed.
     */
    private long updateAddressLatLng(long ID, LatLng latLng) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LAT1E6, latLng.latitude * 1E6);
        initialValues.put(KEY_LNG1E6, latLng.longitude * 1E6);
        return mDb.update(DATABASE_ADDRESS_TABLE, initialValues, KEY_ROWID + "=" + ID, null);
    }

    private long updateAddressNameNote(long ID, String name, String note) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ADDRESS_NAME, name);
        initialValues.put(KEY_ADDRESS_NOTES, note);
        return mDb.update(DATABASE_ADDRESS_TABLE, initialValues, KEY_ROWID + "=" + ID, null);
    }

    /**
     * Creates the address row when its text is unknown, then overwrites its name and notes from
     * the Destination; returns the number of rows changed.
     */
    public long updateAddressNoteNameFromDest(Destination dest) {
        long _id_address = fetchAddressIDFromAddress(dest.getAddress());

        if(_id_address == 0) {
            _id_address = createAddress(dest.getAddress(), dest.getLatlng(), dest.getIsEstablishment());
        }
        return updateAddressNameNote(_id_address, dest.getName(), dest.getNotes());
    }

    public Cursor fetchRecentAddresses() {
        return fetchRecentOrFavouriteAddresses(true);
    }

    public Cursor fetchFavouriteAddresses() {
        return fetchRecentOrFavouriteAddresses(false);
    }

    /**
     * Joins the recent or favourite table to the address rows and orders by last access or
     * creation time, newest first; the caller closes the cursor.
     */
    private Cursor fetchRecentOrFavouriteAddresses(boolean isRecent) {
        String table = isRecent ? DATABASE_ADDRESS_RECENT_TABLE : DATABASE_ADDRESS_FAV_TABLE;
        String orderColumn = isRecent ? KEY_LAST_ACCESSED : KEY_CREATED_DATETIME;
        StringBuilder sb = getAddressFieldSQLStringBuilder();
        sb.append(" FROM ").append(table);
        sb.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE);
        sb.append(" ON ").append(table).append(".").append(KEY_ID_ADDRESS).append(" = ")
                .append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ROWID);
        sb.append("    ORDER BY ").append(orderColumn).append(" desc");
        return mDb.rawQuery(sb.toString(), null);
    }

    /**
     * Returns a cursor over the address rows with exactly this text, with the same columns as the
     * recent and favourite lists.
     */
    public Cursor fetchAddressFieldsFromAddress(String address) {
        String[] args = {address};
        StringBuilder sb = getAddressFieldSQLStringBuilder();
        sb.append(" FROM ").append(DATABASE_ADDRESS_TABLE);
        sb.append(" WHERE ").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS).append("=?");
        return mDb.rawQuery(sb.toString(), args);
    }

    /**
     * Starts a SELECT of the address columns that the list cursors expose, in a fixed order;
     * callers append FROM and the rest.
     */
    private StringBuilder getAddressFieldSQLStringBuilder() {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_NAME);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_LAT1E6);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_LNG1E6);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_NOTES);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS_URL);
        sb.append(",").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_IS_ESTABLISHMENT);
        return sb;
    }

    /**
     * Empties the recent list; the address rows themselves stay.
     */
    public boolean deleteRecentAddresses() {
        return mDb.delete(DATABASE_ADDRESS_RECENT_TABLE, null, null) > 0;
    }

    /**
     * Adds the address to the favourites once: it creates the address row when missing and skips
     * the insert when a favourite row already points at it. Unlike updateAddressRecent, it does
     * not fill in missing establishment coordinates.
     */
    public void createAddressFavourite(String address, LatLng latLng, boolean isEstablishment) {
        StringBuilder sb = new StringBuilder();
        long _id_address = fetchAddressIDFromAddress(address);

        if(_id_address == 0) {
            _id_address = createAddress(address, latLng, isEstablishment);
        }

        sb.setLength(0);
        sb.append(" SELECT ").append(KEY_ROWID);
        sb.append(" FROM ").append(DATABASE_ADDRESS_FAV_TABLE);
        sb.append(" WHERE ").append(KEY_ID_ADDRESS).append(" = ").append(_id_address);
        long _id_address_fav = -1;

        try (SQLiteStatement statement = mDb.compileStatement(sb.toString())) {
            _id_address_fav = statement.simpleQueryForLong();
        } catch(SQLiteDoneException err) {
            //ignore error, not a favourite yet
        }

        // The favourite row gets its address id through a subquery on the exact address text;
        // created takes its default time.
        if(_id_address_fav <= 0) {
            sb.setLength(0);
            sb.append(" INSERT INTO ").append(DATABASE_ADDRESS_FAV_TABLE).append(" (").append(KEY_ID_ADDRESS).append(")");
            sb.append(" SELECT ").append(KEY_ROWID).append(" FROM ").append(DATABASE_ADDRESS_TABLE);
            sb.append(" WHERE ").append(KEY_ADDRESS).append(" = ").append(DatabaseUtils.sqlEscapeString(address));
            mDb.execSQL(sb.toString());
        }
    }

    /**
     * True when at least one favourite row joins to an address with exactly this text.
     */
    public boolean fetchIsAddressFavorite(String address) {
        boolean fav = false;
        StringBuilder sb = new StringBuilder();
        String[] args = {address};
        sb.append(" SELECT ");
        sb.append(DATABASE_ADDRESS_FAV_TABLE).append(".").append(KEY_ROWID);
        sb.append(" FROM ").append(DATABASE_ADDRESS_FAV_TABLE);
        sb.append(" INNER JOIN ").append(DATABASE_ADDRESS_TABLE);
        sb.append(" ON ").append(DATABASE_ADDRESS_FAV_TABLE).append(".").append(KEY_ID_ADDRESS).append(" = ")
                .append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ROWID);
        sb.append(" WHERE ").append(DATABASE_ADDRESS_TABLE).append(".").append(KEY_ADDRESS).append("=?");
        Cursor c = mDb.rawQuery(sb.toString(), args);
        if(c!=null) {
            if(c.getCount() > 0) {
                fav = true;
            }
            c.close();
        }
        return fav;
    }

    public boolean deleteAddressFavourite(long rowId) {
        return mDb.delete(DATABASE_ADDRESS_FAV_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Removes every favourite row for the address id; an id of 0 matches no row and gives false.
     */
    public boolean deleteAddressFavouriteFromAddressID(long addressId) {
        return mDb.delete(DATABASE_ADDRESS_FAV_TABLE, KEY_ID_ADDRESS + "=" + addressId, null) > 0;
    }

    /**
     * An unknown address turns into id 0, so nothing is deleted and false is returned.
     */
    public boolean deleteAddressFavourite(String address) {
        return deleteAddressFavouriteFromAddressID(fetchAddressIDFromAddress(address));
    }

    /**
     * Returns the cached distance from the first address to the second in metres, or 0 when the
     * pair is not cached, so a missing pair and a zero distance read the same.
     */
    public int fetchDistanceInMeters(String fromAddress, String toAddress) {
        int distanceInMeters = 0;
        Cursor c = fetchAddressDistDur(fromAddress
                , toAddress);
        if (c != null) {
            if (c.moveToFirst()) {
                distanceInMeters = c.getInt(c.getColumnIndex(KEY_DISTANCE_METERS));
            }
            c.close();
        }
        return distanceInMeters;
    }

    /**
     * Builds a positional INSERT with one placeholder per column; for table t with columns a and
     * b, it returns "INSERT INTO t (a ,b) VALUES(  ? , ?)". A null table, a null array or an empty
     * array throws IllegalArgumentException.
     */
    public static String createInsertHelper(String tableName, String[] columnNames)
            throws IllegalArgumentException {
        if (tableName == null || columnNames == null || columnNames.length == 0) {
            throw new IllegalArgumentException();
        }
        StringBuilder s = new StringBuilder();
        s.append("INSERT INTO ").append(tableName).append(" (");
        for (String column : columnNames) {
            s.append(column).append(" ,");
        }
        int length = s.length();
        // Removes the trailing " ," left after the last column name; the same trim follows the
        // placeholders.
        s.delete(length - 2, length);
        s.append(") VALUES( ");
        for (int i = 0; i < columnNames.length; i++) {
            s.append(" ? ,");
        }
        length = s.length();
        s.delete(length - 2, length);
        s.append(")");
        return s.toString();
    }

    /**
     * Deletes every unnamed direction regardless of age, but leaves its destinations;
     * clearDataDown later removes those as orphans.
     */
    public void clearDirectionTableCache() {
        mDb.execSQL("DELETE FROM "
                + DATABASE_DIRECTION_TABLE
                + " WHERE (" + KEY_SAVED_ROUTE_NAME + " IS NULL "
                + "    OR  " + KEY_SAVED_ROUTE_NAME + " = '')");
    }

    /**
     * Housekeeping: right after an upgrade from the old layout it only migrates legacy stops;
     * otherwise it purges old unnamed routes. In both cases it then multiplies by 1000 the cached
     * distances whose implied speed is under 1 km/h; for example, 5 over 3600 seconds gives 0.005
     * km/h and becomes 5000.
     */
    public void clearDataDown() {

        if(mDbHelper.getUpgrade18to19()) {
            directionDestinationFromStops18to19();
        } else {
            // date('now', '-1 day') is yesterday's date without a time, so an unnamed route
            // survives until it was created before the start of yesterday in UTC, which keeps it
            // between one and two days.
            mDb.execSQL("DELETE FROM " + DATABASE_DIRECTION_DESTINATION_TABLE
                    + " WHERE " + KEY_ID_DIRECTION + " IN ("
                    + "SELECT " + KEY_ROWID
                    + "     FROM " + DATABASE_DIRECTION_TABLE
                    + " \t  WHERE (" + KEY_SAVED_ROUTE_NAME + " IS NULL "
                    + "         OR  " + KEY_SAVED_ROUTE_NAME + " = '')"
                    + "       AND  " + KEY_CREATED_DATETIME + " < date('now', '-1 day'))");

            // Also removes destinations whose direction was deleted elsewhere, for example by
            // clearDirectionTableCache or by the statement below on an earlier run.
            mDb.execSQL("DELETE FROM " + DATABASE_DIRECTION_DESTINATION_TABLE
                    + " WHERE " + KEY_ID_DIRECTION + " NOT IN ("
                    + "SELECT " + KEY_ROWID
                    + "     FROM " + DATABASE_DIRECTION_TABLE + ")");
            // Directions are deleted after their destinations, using the same age rule, so the
            // first statement can still find their ids.
            mDb.execSQL("DELETE FROM " + DATABASE_DIRECTION_TABLE
                    + " WHERE (" + KEY_SAVED_ROUTE_NAME + " IS NULL "
                    + "    OR  " + KEY_SAVED_ROUTE_NAME + " = '')"
                    + "   AND  " + KEY_CREATED_DATETIME + " < date('now', '-1 day')");
        }
        //distances slower than 1 km/h were stored in kilometres; convert them to metres
        mDb.execSQL(" update address_distdur set distance_meters = distance_meters * 1000 where _id in"
                    + " ( "
                        + "\tselect d._id "
                        + "\tfrom address_distdur d "
                        + "\tinner join address a1 on a1._id = _id_r_from_address "
                        + "\tinner join address a2 on a2._id = _id_r_to_address "
                        + "\twhere distance_meters >0  "
                        + "\tand   duration >0  "
                        + "\tand (distance_meters/1000.00)/(duration/3600.00) < 1"
                    + ")");
    }
}
