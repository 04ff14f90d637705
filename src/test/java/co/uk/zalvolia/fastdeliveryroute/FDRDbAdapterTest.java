/*
 * Tests FDRDbAdapter under Robolectric against an on-device SQLite file in the test application's
 * context. Most tests open the adapter through open() and then check the adapter's behaviour
 * through its public calls: saving and listing named routes with their stops, deleting routes, the
 * distance and duration cache, the recent and favourite address lists, and the sys info values.
 * The last test writes a version-18 database by hand before opening the adapter, so the adapter's
 * upgrade path runs on real old data. tearDown closes whichever adapter a test opened.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.distdur.DistDurListType;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FDRDbAdapterTest {
    private Context context;
    /**
     * Set only by open(), so tearDown can close the adapter the test used.
     */
    private FDRDbAdapter db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A test that fails before calling open() leaves this null.
        if (db != null) db.close();
    }

    private FDRDbAdapter open() {
        // Returns the opened adapter, so a test can chain a call onto open(), as the upgrade test
        // does.
        db = new FDRDbAdapter(context).open();
        return db;
    }

    /**
     * Builds a stop that is visible, not done and not an establishment, with empty name, url and
     * notes. Stop minutes are set afterwards because that constructor takes no minutes.
     */
    private static Destination stop(String address, double lat, double lng, boolean pickup, int mins) {
        Destination d = new Destination(address, lat, lng, false, pickup, false, true, "", "", "");
        d.setStopMinutes(mins);
        return d;
    }

    /**
     * Saves a route row whose url is "url-" plus the name, with a one-byte blob, base "Base St"
     * and return-to-base true. It then attaches the stops in the order given, and an empty list
     * when none are passed.
     */
    private long saveRoute(String name, Destination... stops) {
        long id = db.createDirectionWithName("url-" + name, new byte[] {1}, name, "Base St", "", true, false, false,
                false, 0, 0);
        db.createDirectionDestinations(id, new ArrayList<>(Arrays.asList(stops)));
        return id;
    }

    @Test
    public void namedRouteIsSavedWithItsStopsInOrder() {
        open();
        long id = saveRoute("Monday", stop("1 High St", 51.5, -0.12, true, 5), stop("2 Low Rd", 51.6, -0.2, false, 10));

        Cursor c = db.fetchDirectionsDestinationsByID(id);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("1 High St", c.getString(c.getColumnIndex(FDRDbAdapter.KEY_ADDRESS)));
        // Coordinates are stored scaled by 1E6, so 51.5 is stored as 51500000. Dividing by 1E6
        // gives 51.5 back, within 1e-9.
        assertEquals(51.5, c.getDouble(c.getColumnIndex(FDRDbAdapter.KEY_LAT1E6)) / 1E6, 1e-9);
        // The pickup flag is stored as the integer 1.
        assertEquals(1, c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_IS_PICKUP)));
        assertEquals(5, c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_STOP_MINUTES)));
        c.moveToNext();
        assertEquals("2 Low Rd", c.getString(c.getColumnIndex(FDRDbAdapter.KEY_ADDRESS)));
        c.close();
        assertEquals(id, db.fetchDirectionIDFromName("Monday"));
        // True because saveRoute passes true for return-to-base.
        assertTrue(db.fetchDirectionReturnToBaseFromID(id));
    }

    @Test
    public void savedRouteListLeavesOutUnnamedAndRecoveryRoutes() {
        open();
        // The routes are saved out of order, so the expected list below checks that the list is
        // sorted by name. It also checks that the empty name and the recovery route name are left
        // out.
        saveRoute("Zeta");
        saveRoute("");
        saveRoute(Constants.RECOVERY_DIRECTION);
        saveRoute("Alpha");

        Cursor c = db.fetchAllSavedRouteDirections();
        ArrayList<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex(FDRDbAdapter.KEY_SAVED_ROUTE_NAME)));
        c.close();
        assertEquals(Arrays.asList("Alpha", "Zeta"), names);
    }

    @Test
    public void deletingARouteRemovesItsStops() {
        open();
        long id = saveRoute("Gone", stop("1 High St", 51.5, -0.12, false, 0));
        // Deleting returns true, and the route's stops go with it. A second delete finds no row
        // and returns false.
        assertTrue(db.deleteDirection(id));
        Cursor c = db.fetchDirectionsDestinationsByID(id);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(db.deleteDirection(id));
    }

    @Test
    public void distDurCacheStoresPairsOnceAndSkipsSameAddress() {
        open();
        ArrayList<DistDurListType> list = new ArrayList<>();
        list.add(new DistDurListType("A St", "B St", 1200, 180));
        list.add(new DistDurListType("B St", "A St", 1300, 200));
        // A pair with the same address at both ends is not stored, so its id lookup gives -1.
        list.add(new DistDurListType("A St", "A St", 0, 0));
        assertTrue(db.createAddressDistDurBulk(list));

        assertEquals(1200, db.fetchDistanceInMeters("A St", "B St"));
        assertEquals(1300, db.fetchDistanceInMeters("B St", "A St"));
        assertEquals(-1, db.fetchAddressDistDurID("A St", "A St"));

        // stored pairs keep their first values
        list.clear();
        // A→B is already cached, so its 9999 values are ignored and 1200 stays. A→C is new, so the
        // call still returns true.
        list.add(new DistDurListType("A St", "B St", 9999, 9999));
        list.add(new DistDurListType("A St", "C St", 500, 60));
        assertTrue(db.createAddressDistDurBulk(list));
        assertEquals(1200, db.fetchDistanceInMeters("A St", "B St"));
        Cursor c = db.fetchAddressDistDur("A St", "C St");
        assertTrue(c.moveToFirst());
        assertEquals(60, c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_DURATION)));
        c.close();

        // a list of only same-address pairs stores nothing
        list.clear();
        list.add(new DistDurListType("C St", "C St", 0, 0));
        // The call returns false when no row is stored.
        assertFalse(db.createAddressDistDurBulk(list));
    }

    @Test
    public void recentAddressesAreCappedAtFifty() {
        open();
        // Streets 0 to 54 are 55 distinct addresses, with longitude i/100.0, so Street 54 gets
        // 0.54. The list must still hold only 50 of them.
        for (int i = 0; i < 55; i++) {
            db.updateAddressRecent("Street " + i, new LatLng(51, i / 100.0), false);
        }
        // Repeating Street 54 with the same coordinates must not add a row, so the count stays at
        // 50.
        db.updateAddressRecent("Street 54", new LatLng(51, 0.54), false);
        Cursor c = db.fetchRecentAddresses();
        assertEquals(50, c.getCount());
        c.close();
        assertTrue(db.deleteRecentAddresses());
        c = db.fetchRecentAddresses();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void favouritesAreAddedOnceAndRemoved() {
        open();
        db.createAddressFavourite("1 High St", new LatLng(51.5, -0.12), false);
        // The second add of the same address must not make a second favourite row.
        db.createAddressFavourite("1 High St", new LatLng(51.5, -0.12), false);
        assertTrue(db.fetchIsAddressFavorite("1 High St"));
        Cursor c = db.fetchFavouriteAddresses();
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(db.deleteAddressFavourite("1 High St"));
        assertFalse(db.fetchIsAddressFavorite("1 High St"));
        // Deleting an address that was never a favourite returns false.
        assertFalse(db.deleteAddressFavourite("Nowhere"));
    }

    @Test
    public void sysInfoValuesAreStoredAndUpdated() {
        open();
        // A missing integer key reads as -1.
        assertEquals(-1, db.fetchSysInfoInt(Constants.SYS_INFO_INT_START_OVER_COUNT));
        db.createSysInfoNum(Constants.SYS_INFO_INT_START_OVER_COUNT, 1);
        assertTrue(db.updateSysInfoInt(Constants.SYS_INFO_INT_START_OVER_COUNT, 2));
        assertEquals(2, db.fetchSysInfoInt(Constants.SYS_INFO_INT_START_OVER_COUNT));
        db.createSysInfoStr("name", "value");
        assertEquals("value", db.fetchSysInfo("name"));
        // A missing string key reads as "", and updating a missing key returns false.
        assertEquals("", db.fetchSysInfo("unknown"));
        assertFalse(db.updateSysInfoStr("unknown", "x"));
    }

    @Test
    public void upgradeFromVersion18MovesStopsIntoDirectionDestinations() {
        // Creates the "FDRdata" file directly with the version-18 tables, before the adapter opens
        // it, so opening runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FDRdata"), null);
        old.execSQL("create table direction (_id integer primary key autoincrement, direction_url text not null,"
                + " json_string text not null, json_blob blob, saved_route_name text null,"
                + " base_address text not null default '', sticky_address text not null default '',"
                + " return_to_base int not null default 0, created datetime default current_timestamp,"
                + " home_address text not null default '', start_from_here int not null default 0,"
                + " end_at_home int not null default 0, non_optimized int not null default 0,"
                + " travel_mode int not null default 0, optimize_mode int not null default 0)");
        old.execSQL("create table direction_stops (_id integer primary key autoincrement, direction_id integer not null,"
                + " stop_name text not null, stop_lat1E6 double not null, stop_lng1E6 double not null,"
                + " is_establishment int not null default 0, is_pickup int not null default 0,"
                + " is_flagged_done int not null default 0, is_invisible int not null default 0,"
                + " destination_name text not null default '', stop_minutes int not null default 0)");
        old.execSQL("create table address (_id integer primary key autoincrement, address text not null,"
                + " lat1E6 double not null default 0, lng1E6 double not null default 0, contact_uri text null)");
        old.execSQL("create table address_distdur (_id integer primary key autoincrement, _id_r_from_address integer not null,"
                + " _id_r_to_address integer not null, duration integer not null default 0,"
                + " distance_meters integer not null default 0)");
        old.execSQL("create table leg (_id integer primary key autoincrement, start_address text not null)");
        old.execSQL("create table sys_info (_id integer primary key autoincrement, sys_key text not null,"
                + " str_value text not null default '', int_value integer not null default 0,"
                + " dbl_value real not null default 0)");
        old.execSQL("insert into direction (direction_url, json_string, saved_route_name) values ('u1', '', 'Old route')");
        old.execSQL("insert into direction (direction_url, json_string, saved_route_name) values ('u2', '', 'Other')");
        // The coordinates are written already scaled, so 51500000 is 51.5 and -120000 is -0.12.
        // This row also sets pickup, invisible and 7 stop minutes, which must survive the upgrade.
        old.execSQL("insert into direction_stops (direction_id, stop_name, stop_lat1E6, stop_lng1E6, is_pickup, is_invisible, stop_minutes)"
                + " values (1, '1 High St', 51500000, -120000, 1, 1, 7)");
        // Route 2's stop is inserted between route 1's two stops. The checks below therefore show
        // that stops are grouped by route id and keep their insertion order within a route.
        old.execSQL("insert into direction_stops (direction_id, stop_name, stop_lat1E6, stop_lng1E6) values (2, '9 Far Rd', 52000000, 1000000)");
        old.execSQL("insert into direction_stops (direction_id, stop_name, stop_lat1E6, stop_lng1E6) values (1, '2 Low Rd', 51600000, -200000)");
        old.setVersion(18);
        old.close();

        // Opening upgrades from version 18. The stops checked below must still be there after
        // clearDataDown.
        open().clearDataDown();

        Cursor c = db.fetchDirectionsDestinationsByID(1);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("1 High St", c.getString(c.getColumnIndex(FDRDbAdapter.KEY_ADDRESS)));
        assertEquals(-0.12, c.getDouble(c.getColumnIndex(FDRDbAdapter.KEY_LNG1E6)) / 1E6, 1e-9);
        // The old is_invisible value of 1 carries over into the new table.
        assertEquals(1, c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_IS_INVISIBLE)));
        assertEquals(7, c.getInt(c.getColumnIndex(FDRDbAdapter.KEY_STOP_MINUTES)));
        c.moveToNext();
        assertEquals("2 Low Rd", c.getString(c.getColumnIndex(FDRDbAdapter.KEY_ADDRESS)));
        c.close();
        // Route 2 keeps its one stop, which was not mixed into route 1.
        c = db.fetchDirectionsDestinationsByID(2);
        assertEquals(1, c.getCount());
        c.close();
    }
}
