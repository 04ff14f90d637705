/*
 * Runs MainActivity under Robolectric against the MapsStandIn server, with preferences set to a
 * base, ten default stop minutes and metric units. The helpers drive it as a user would: menu
 * selects an options item and returns the activity it started, returnTo delivers that activity's
 * result, and await polls until the stop list or status text shows the asynchronous work has
 * finished. Rows in the stop list are prefixed "S.", a number, or "F." for start, waypoint and
 * finish. Each test checks both the screen and the database through FDRDbAdapter.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.dragdrop.DragNDropListActivity;
import co.uk.zalvolia.fastdeliveryroute.routesummary.RouteInfoList;
import co.uk.zalvolia.fastdeliveryroute.services.FDRLocationService;

import com.google.android.gms.maps.model.LatLng;

import fdrhost.StandInContactsProvider;
import mapsstandin.MapsStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BASE = "King's Cross Station, Euston Rd, London N1 9AL, UK";
    static final String TOWER = "Tower of London, London EC3N 4AB, UK";
    static final String VICTORIA = "Victoria Station, Victoria St, London SW1E 5ND, UK";
    static final String PADDINGTON = "Paddington Station, Praed St, London W2 1HQ, UK";
    static final String DOWNING = "10 Downing St, London SW1A 2AA, UK";

    private MapsStandInServer server;
    private FDRApplication app;
    private SharedPreferences sp;
    /**
     * Rebuilt in each test by start() or directly, never shared between tests.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = MapsStandIn.start();
        app = (FDRApplication) RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before any test builds
        // MainActivity.
        sp.edit().putString(Constants.getPrefBase(app), "Kings Cross Station").putString(Constants.getPrefStopMins(app), "10")
                .putString(Constants.getPrefUnits(app), Constants.PREFS_UNITS_METRIC).commit();
    }

    @After
    public void tearDown() {
        MapsStandIn.stop(server);
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for "0 stops" means the start-up work that fills in the base has settled before
        // a test acts.
        MapsStandIn.await(() -> status().startsWith("0 stops"));
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.route_status)).getText().toString();
    }

    private List<String> stops() {
        ListView list = main.findViewById(R.id.stop_list);
        List<String> rows = new ArrayList<>();
        // Each row's toString is what the assertions compare, e.g. "S. " followed by the base for
        // the start.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    private Intent menu(int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        // getNextStartedActivity gives the Intent the item launched, which callers later pass back
        // to returnTo.
        return shadowOf(main).getNextStartedActivity();
    }

    private void returnTo(Intent started) {
        // Every return is reported as RESULT_CANCELED with no data; the tests hand values over
        // through FDRApplication fields instead.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
    }

    /** Adds a stop as PlacesAutocompleteActivity hands it back: an establishment with its place id and location. */
    private void addPlace(String address, String placeId, double lat, double lng) throws Exception {
        Intent search = menu(R.id.menu_add_stop);
        // The count is taken before the result arrives, so the wait ends exactly when one row has
        // been added.
        int before = stops().size();
        // The selection is left on the application object for MainActivity's result handling to
        // pick up.
        app.setPlaceSelected(address);
        app.setPlaceId(placeId);
        app.setPlaceLatLng(new LatLng(lat, lng));
        returnTo(search);
        MapsStandIn.await(() -> stops().size() == before + 1);
    }

    private void addStops() throws Exception {
        addPlace(VICTORIA, "SAvictoria000013", 51.4952, -0.1441);
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        addPlace(PADDINGTON, "SApaddington0011", 51.5154, -0.1755);
    }

    private void plan() throws Exception {
        menu(R.id.menu_plan_route);
        // Planning runs asynchronously; the status leaves its Planning text when the solver
        // finishes, whether or not it found a route.
        MapsStandIn.await(() -> !status().startsWith("Planning"));
    }

    private void contextMenu(int position, int itemId) {
        // A context menu on the stop list is simulated with an AdapterContextMenuInfo for that
        // position and no target view; position 1 is the first stop after the start.
        main.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** Taps OK; the dialog hands the tap on through the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private FDRDbAdapter db() {
        // Each call opens a new adapter, which the caller closes.
        return new FDRDbAdapter(app).open();
    }

    @Test
    public void startUpSetsTheBaseAsStartAndFinish() throws Exception {
        start();
        // A fresh route has the base as both start and finish and no stops in between.
        assertEquals(List.of("S. " + BASE, "F. " + BASE), stops());
        assertEquals(10, FDRApplication.getDefaultStopMins());
    }

    @Test
    public void withNoBaseTheStatusAsksForOne() throws Exception {
        // The base is cleared before the activity exists, and start() is not used because its wait
        // for "0 stops" would never be met.
        sp.edit().putString(Constants.getPrefBase(app), "").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.status_no_base), status());
    }

    @Test
    public void searchAddsAnAddressWithTheDefaultStopMinutes() throws Exception {
        start();
        Intent search = menu(R.id.menu_add_stop);
        // With this base the search Intent carries an empty country and a base latitude of 51.532.
        assertEquals("", search.getStringExtra(Constants.placesAutocompleteCountry));
        assertEquals(51.532, search.getDoubleExtra(Constants.placesAutocompleteBaseLat, 0), 1e-9);
        PlacesAutocompleteActivity places = Robolectric.buildActivity(PlacesAutocompleteActivity.class, search).setup().get();
        MapsStandIn.pickFirstSuggestion(places, "10 downing");
        assertTrue(places.isFinishing());
        returnTo(search);
        // One new row between start and finish brings the list to three.
        MapsStandIn.await(() -> stops().size() == 3);

        assertEquals("1. " + DOWNING, stops().get(1));
        FDRDbAdapter db = db();
        // The picked address is now the first of the recent addresses.
        Cursor recent = db.fetchRecentAddresses();
        assertTrue(recent.moveToFirst());
        assertEquals(DOWNING, recent.getString(0));
        recent.close();
        db.close();
        assertTrue(status().startsWith("1 stops"));
    }

    @Test
    public void anEstablishmentIsStoredWithItsPlaceIdAndAnUnknownAddressIsReported() throws Exception {
        start();
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        FDRDbAdapter db = db();
        // The place id stored with the establishment finds it again in the address table.
        assertEquals(TOWER, db.fetchAddressPlacesDestination("SAtoweroflon0005").getAddress());
        db.close();

        Intent search = menu(R.id.menu_add_stop);
        // Only an address is given this time, one the lookup cannot find, so the stop list stays
        // at start, one stop and finish.
        app.setPlaceSelected("1 Nowhere Lane, Atlantis");
        returnTo(search);
        MapsStandIn.await(() -> status().startsWith("Address not found"));
        assertEquals(3, stops().size());
    }

    @Test
    public void planningOrdersTheStopsAndCachesTheDistances() throws Exception {
        start();
        addStops();
        plan();
        assertTrue(status(), status().startsWith("Route planned: "));
        List<String> clockwise = List.of("S. " + BASE, "1. " + TOWER, "2. " + VICTORIA, "3. " + PADDINGTON, "F. " + BASE);
        List<String> anticlockwise = List.of("S. " + BASE, "1. " + PADDINGTON, "2. " + VICTORIA, "3. " + TOWER, "F. " + BASE);
        // Either direction around the three stops is an equally short ring, so both orders are
        // accepted.
        assertTrue(stops().toString(), stops().equals(clockwise) || stops().equals(anticlockwise));
        FDRDbAdapter db = db();
        // Distances are cached per ordered pair, so both directions must be present.
        assertTrue(db.fetchDistanceInMeters(TOWER, VICTORIA) > 0);
        assertTrue(db.fetchDistanceInMeters(VICTORIA, TOWER) > 0);
        db.close();
    }

    @Test
    public void aRouteWithNoRoadBetweenItsStopsIsReported() throws Exception {
        start();
        addPlace("Empire State Building, 20 W 34th St, New York, NY 10001, USA", "SAempirestate026", 40.7484, -73.9857);
        plan();
        // An unreachable stop leaves the status at the no-route message instead of a planned
        // route.
        assertEquals(app.getString(R.string.status_no_route_found), status());
    }

    @Test
    public void routeSummaryShowsTheLegsAndALongPressNavigatesToThatStop() throws Exception {
        start();
        addStops();
        plan();
        Intent summary = menu(R.id.menu_route_summary);
        RouteInfoList legs = summary.getParcelableExtra(Constants.routeInfoList);
        // Three stops plus the return to the base make four legs. The first leg carries the
        // default 10 stop minutes, while the last, arriving at the finish, has 0.
        assertEquals(4, legs.size());
        assertEquals(10, legs.get(0).getStopMins());
        assertEquals(0, legs.get(3).getStopMins());
        assertEquals(BASE, summary.getStringExtra(Constants.routeInfoHeadBase));

        // Navigate-here id 1 matches the row at list position 2; substring(3) strips its "2. "
        // prefix to leave the address shown in the status.
        app.setNavigateHereID(1);
        returnTo(summary);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FDRLocationService.class.getName(), service.getComponent().getClassName());
        assertTrue(status(), status().startsWith("Navigating to " + stops().get(2).substring(3)));
    }

    @Test
    public void editingTheOrderAppliesTheNewOrderAndTheOptimiseFlag() throws Exception {
        start();
        addStops();
        Intent edit = menu(R.id.menu_edit_order);
        DragNDropListActivity order = Robolectric.buildActivity(DragNDropListActivity.class, edit).setup().get();
        // Reversing the added order VICTORIA, TOWER, PADDINGTON and saving gives the order
        // asserted below.
        order.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reverse_order));
        order.onOptionsItemSelected(new RoboMenuItem(R.id.menu_route_edit_save));
        returnTo(edit);
        assertEquals(List.of("S. " + BASE, "1. " + PADDINGTON, "2. " + TOWER, "3. " + VICTORIA, "F. " + BASE), stops());

        // a reordered route is planned in the order given
        plan();
        // TOWER stays second, so planning kept the edited order rather than reordering it.
        assertEquals("2. " + TOWER, stops().get(2));
    }

    @Test
    public void editingAStopUpdatesItsDetailsAndFavourite() throws Exception {
        start();
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        // Name, stop minutes, pickup and favourite are all set in the dialog's own fields before
        // OK.
        View v = editFirstStop();
        ((EditText) v.findViewById(R.id.name)).setText("Gate 3");
        ((EditText) v.findViewById(R.id.stop_mins)).setText("25");
        ((CheckBox) v.findViewById(R.id.chkIsPickup)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.chkIsFavorite)).setChecked(true);
        v.findViewById(R.id.buttonOK).performClick();

        // The row shows the name before the address and a "(pickup)" tag after it.
        assertEquals("1. Gate 3 - " + TOWER + " (pickup)", stops().get(1));
        FDRDbAdapter db = db();
        // Favourite and name are saved against the address in the database, not only on this
        // route.
        assertTrue(db.fetchIsAddressFavorite(TOWER));
        Cursor c = db.fetchAddressFieldsFromAddress(TOWER);
        c.moveToFirst();
        assertEquals("Gate 3", c.getString(c.getColumnIndex(FDRDbAdapter.KEY_ADDRESS_NAME)));
        c.close();
        db.close();

        // a cleared stop time keeps the stop's minutes
        v = editFirstStop();
        ((EditText) v.findViewById(R.id.stop_mins)).setText("");
        v.findViewById(R.id.buttonOK).performClick();
        // Reopening the dialog shows 25, the minutes entered before, not the default 10.
        assertEquals("25", ((EditText) editFirstStop().findViewById(R.id.stop_mins)).getText().toString());
    }

    /** Opens Edit stop on the first stop; the dialog's view. */
    private View editFirstStop() {
        // Idling lets the dialog fragment be shown before it is looked up by its tag.
        contextMenu(1, Constants.MARKERMENU_EDIT_DEST);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_TAG_EDIT_DESTINATION).getView();
    }

    @Test
    public void addingAStopToContactsKeepsTheContactUri() throws Exception {
        // StandInContactsProvider is registered under the contacts authority, so contact writes
        // made during the test land in its ROWS.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        start();
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        contextMenu(1, Constants.MARKERMENU_CONTACT_ADD);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(51.5081, add.getDoubleExtra(Constants.contactAddExtraLat, 0), 1e-9);
        FDRAndroidContacts contacts = Robolectric.buildActivity(FDRAndroidContacts.class, add).setup().get();
        contacts.findViewById(2).performClick();
        returnTo(add);

        // The saved contact's data1 carries the stop's coordinates as "LATLNG:lat,lng".
        assertTrue(StandInContactsProvider.ROWS.stream().anyMatch(r -> ("LATLNG:51.5081,-0.0759").equals(r.getAsString("data1"))));
        // contact_uri is read with raw SQL on the FDRdata database and must be a RawContacts URI.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("FDRdata").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = raw.rawQuery("select contact_uri from address where address = ?", new String[] {TOWER});
        c.moveToFirst();
        assertTrue(c.getString(0), c.getString(0).startsWith(ContactsContract.RawContacts.CONTENT_URI.toString()));
        c.close();
        raw.close();
        // Once stored, the pending contact URI on the application is cleared.
        assertEquals("", app.getContactURI());
    }

    @Test
    public void navigatingMarksTheStopDoneOnArrival() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service is created by hand and set as the binding for FDRLocationService, so
        // MainActivity binds to this instance.
        ServiceController<FDRLocationService> running = Robolectric.buildService(FDRLocationService.class).create();
        FDRLocationService service = running.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FDRLocationService.class),
                service.onBind(new Intent()));
        start();
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        contextMenu(1, Constants.MARKERMENU_NAVIGATE);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        drive(51.5090, -0.0759);  // about 100 m short of the stop
        assertTrue(status(), status().startsWith("Navigating to " + TOWER));
        // This fix is under 3 m from the stop, which counts as arrival, so the status changes and
        // the row gains "(done)".
        drive(51.50812, -0.07592);
        MapsStandIn.await(() -> status().startsWith("Arrived"));
        assertEquals("1. " + TOWER + " (done)", stops().get(1));

        // a stopped service leaves no location updates, notification or running flag behind
        service.setLatLngTarget(new LatLng(51.5034, -0.1276));
        running.destroy();
        assertFalse(FDRLocationService.isRunning());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** A GPS fix as the phone gives it while driving: the service's 5 s interval after the last one. */
    private void drive(double lat, double lng) {
        // idleFor moves Robolectric's clock, so the time and elapsed realtime read next fall 5 s
        // after the previous fix.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners; idling then runs anything
        // they posted to the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aRouteSavedByNameIsOpenedAgain() throws Exception {
        start();
        addStops();
        // The route is saved twice under the same name, yet the list later shows one saved route.
        for (int i = 0; i < 2; i++) {
            menu(R.id.menu_save_route);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // with no name the dialog stays open for one
            ok(dialog);
            assertTrue(dialog.isShowing());
            ((EditText) shadowOf(dialog).getView()).setText("Monday");
            ok(dialog);
        }
        List<String> saved = stops();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_start_over));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming start over leaves only the start and finish rows.
        MapsStandIn.await(() -> stops().size() == 2);

        Intent open = menu(R.id.menu_open_route);
        FDRSavedRouteListActivity list = Robolectric.buildActivity(FDRSavedRouteListActivity.class, open).setup().get();
        ListView routes = list.findViewById(R.id.route_list);
        assertEquals(1, routes.getCount());
        // Clicking the only saved route and returning reloads it as five rows with three stops.
        routes.performItemClick(null, 0, 0);
        returnTo(open);
        MapsStandIn.await(() -> stops().size() == 5 && status().startsWith("3 stops"));
        // The reopened list matches the rows captured before start over, order included.
        assertEquals(saved, stops());
    }

    @Test
    public void startOverWritesItsSettingsAndCounts() throws Exception {
        sp.edit().putString(Constants.getPrefHome(app), "221B Baker St, London").commit();
        start();
        addStops();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_start_over));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first two options are ticked by default, and the third is ticked here.
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox2)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.checkbox3)).setChecked(true);
        ok(dialog);

        // The choices are written back to preferences: RTB off and RTH on, and the start-over
        // count in sys info becomes 1.
        assertFalse(sp.getBoolean(Constants.getPrefStartOverRTB(app), true));
        assertTrue(sp.getBoolean(Constants.getPrefStartOverRTH(app), false));
        FDRDbAdapter db = db();
        assertEquals(1, db.fetchSysInfoInt(Constants.SYS_INFO_INT_START_OVER_COUNT));
        db.close();
        // With the home preference set, the finish row now begins with that home address.
        MapsStandIn.await(() -> stops().size() == 2 && stops().get(1).startsWith("F. 221B Baker St"));
    }

    @Test
    public void startingOverFromHereStartsAtTheDevicesLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.50345);
        here.setLongitude(-0.12765);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before start over so a device location is known when the first
        // option is unticked.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_start_over));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(false);
        ok(dialog);
        MapsStandIn.await(() -> stops().size() == 2);
        // The start becomes DOWNING, the address for the simulated position, while the finish
        // stays the base.
        assertEquals(List.of("S. " + DOWNING, "F. " + BASE), stops());
    }

    @Test
    public void settingsChangesAreTakenOnReturn() throws Exception {
        start();
        addPlace(TOWER, "SAtoweroflon0005", 51.5081, -0.0759);
        Intent settings = menu(R.id.menu_settings);
        // No route has been planned yet, so the settings screen gets route_planned false.
        assertFalse(settings.getBooleanExtra("route_planned", true));
        FDRPreferencesActivity prefs = Robolectric.buildActivity(FDRPreferencesActivity.class, settings).setup().get();
        // Preferences are changed directly, and setStopMinsChanged flags the new stop minutes.
        sp.edit().putString(Constants.getPrefBase(app), "Victoria Station").commit();
        sp.edit().putBoolean(Constants.getPrefClearSearchHistory(app), true).commit();
        sp.edit().putString(Constants.getPrefStopMins(app), "15").commit();
        app.setStopMinsChanged(true);
        // Back closes the settings screen, and returnTo then lets MainActivity take up the
        // changes.
        prefs.onBackPressed();
        returnTo(settings);

        // The new base replaces the start, while the existing stop is kept.
        MapsStandIn.await(() -> stops().get(0).equals("S. " + VICTORIA));
        assertEquals("1. " + TOWER, stops().get(1));
        FDRDbAdapter db = db();
        Cursor recent = db.fetchRecentAddresses();
        // The clear-search-history option emptied the recent addresses.
        assertEquals(0, recent.getCount());
        recent.close();
        db.close();
        menu(R.id.menu_plan_route);
        MapsStandIn.await(() -> status().startsWith("Route planned"));
        Intent summary = menu(R.id.menu_route_summary);
        // The first leg now carries 15 minutes, so the changed default reached the stop that
        // already existed.
        assertEquals(15, ((RouteInfoList) summary.getParcelableExtra(Constants.routeInfoList)).get(0).getStopMins());
    }
}
