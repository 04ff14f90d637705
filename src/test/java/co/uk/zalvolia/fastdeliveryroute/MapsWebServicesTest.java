/*
 * Exercises the app's calls to the maps web services against a local MapsStandInServer: place
 * autocomplete through PlacesUtils, place details, picking a suggestion on
 * PlacesAutocompleteActivity, forward and reverse geocoding, and two Routes geocoding their home
 * addresses at the same time. setUp gives each test its own server and points
 * Core.MAPS_HOST_PROPERTY at it, and tearDown stops it and clears the property. Background tasks
 * hand their results to listeners on the main looper, so the asynchronous tests poll with
 * MapsStandIn.await, which idles that looper until the result arrives or 20 seconds pass.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.classes.Geocode;
import co.uk.zalvolia.fastdeliveryroute.classes.GeocodeReverse;
import co.uk.zalvolia.fastdeliveryroute.classes.LocationUtils;
import co.uk.zalvolia.fastdeliveryroute.classes.Route;

import com.google.android.gms.maps.model.LatLng;

import mapsstandin.MapsStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MapsWebServicesTest {
    private MapsStandInServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so LocationUtils is set up against it
        // every time.
        LocationUtils.init(RuntimeEnvironment.getApplication());
        // The server takes a free port, and start() writes its URL into Core.MAPS_HOST_PROPERTY,
        // which points the app at this server.
        server = MapsStandIn.start();
    }

    @After
    public void tearDown() {
        // Stops the server and clears the property, so the next test starts only from its own
        // server.
        MapsStandIn.stop(server);
    }

    @Test
    public void autocompleteKeepsPlaceIdsOfEstablishmentsOnly() {
        // The constructor takes a country code, then a base latitude and longitude; the next test
        // shows gb and fr filtering the results and a Manchester base changing their order.
        ArrayList<Destination> found = new PlacesUtils("", 0, 0).placeUtilsAutoCompleteInternal("british mus");
        assertEquals(1, found.size());
        assertEquals("British Museum, Great Russell St, London WC1B 3DG, UK", found.get(0).getAddress());
        assertEquals("SAbritishmuseum01", found.get(0).getPlaceID());
        assertTrue(found.get(0).getIsEstablishment());

        // A plain street address is expected to come back with no place ID and without the
        // establishment flag.
        found = new PlacesUtils("", 0, 0).placeUtilsAutoCompleteInternal("10 Downing");
        assertEquals(1, found.size());
        assertEquals(null, found.get(0).getPlaceID());
        assertFalse(found.get(0).getIsEstablishment());
    }

    @Test
    public void autocompleteFiltersByCountryRanksByBaseAndReportsNoMatchOrNoServer() {
        // "Rue de Rivoli" is in Paris only
        assertEquals(0, new PlacesUtils("gb", 0, 0).placeUtilsAutoCompleteInternal("rivoli").size());
        assertEquals(2, new PlacesUtils("fr", 0, 0).placeUtilsAutoCompleteInternal("rivoli").size());
        // near Manchester, the Manchester Piccadilly comes first
        assertTrue(new PlacesUtils("", 53.48, -2.24).placeUtilsAutoCompleteInternal("piccadilly").get(0)
                .getAddress().contains("Manchester"));
        assertEquals(0, new PlacesUtils("", 0, 0).placeUtilsAutoCompleteInternal("zzqx").size());
        // With the server gone the search returns null, which a caller can tell apart from the
        // empty list that a query with no match gives.
        server.stop();
        assertNull(new PlacesUtils("", 0, 0).placeUtilsAutoCompleteInternal("british"));
    }

    @Test
    public void placeLocationComesFromPlaceDetails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<LatLng> result = new AtomicReference<>();
        // The location is fetched in the background and handed to onComplete on the main looper,
        // which await keeps idling.
        new PlacesUtils("", 0, 0).addPlaceLocationTask("SAtatemodern0002", activity,
                new ListenerAwareAsyncTask.OnCompleteListener<Integer, LatLng>() {
                    public void onComplete(LatLng r) { result.set(r); }
                    public void onProgress(Integer... v) { }
                });
        MapsStandIn.await(() -> result.get() != null);
        assertEquals(51.5076, result.get().latitude, 1e-9);
        assertEquals(-0.0994, result.get().longitude, 1e-9);
    }

    @Test
    public void pickingASuggestionStoresThePlaceAndFinishes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlacesAutocompleteActivity.class)
                .putExtra("country", "").putExtra("baseLat", 51.5).putExtra("baseLng", -0.12)
                .putExtra("noAdsUpgrade", false);
        PlacesAutocompleteActivity activity = Robolectric.buildActivity(PlacesAutocompleteActivity.class, intent).setup().get();
        // Types the text, waits for the drop-down to fill and picks its first row.
        MapsStandIn.pickFirstSuggestion(activity, "tower of lon");
        // Polled rather than asserted at once, since the screen may finish only after work posted
        // to the main looper has run.
        MapsStandIn.await(activity::isFinishing);

        // The picked place is expected to be left on FDRApplication as its address, place ID and
        // LatLng.
        FDRApplication app = (FDRApplication) activity.getApplicationContext();
        assertEquals("Tower of London, London EC3N 4AB, UK", app.getPlaceSelected());
        assertEquals("SAtoweroflon0005", app.getPlaceId());
        assertEquals(51.5081, app.getPlaceLatLng().latitude, 1e-9);
    }

    @Test
    public void geocodeFindsAnAddressOrGivesNull() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object[]> result = new AtomicReference<>();
        ListenerAwareAsyncTask.OnCompleteListener<Integer, Destination> listener =
                new ListenerAwareAsyncTask.OnCompleteListener<Integer, Destination>() {
                    // Wrapping the result in a one-element array lets a null Destination (no
                    // match) differ from no callback yet: the reference stays null until
                    // onComplete runs, then holds an array whose only element may be null.
                    public void onComplete(Destination r) { result.set(new Object[] {r}); }
                    public void onProgress(Integer... v) { }
                };
        Geocode geocode = new Geocode(activity, activity, "", listener);
        geocode.execute("221B Baker St, London");
        MapsStandIn.await(() -> result.get() != null);
        Destination found = (Destination) result.get()[0];
        assertEquals("221B Baker St, London NW1 6XE, UK", found.getAddress());
        // Latitude is read from the Geocode task and longitude from the Destination, so both are
        // checked to carry the result.
        assertEquals(51.5238, geocode.getLat(), 1e-9);
        assertEquals(-0.1586, found.getLng(), 1e-9);

        // Cleared so the next await waits for the second task's callback instead of seeing the
        // first one.
        result.set(null);
        new Geocode(activity, activity, "", listener).execute("Nowhere Lane, Atlantis");
        MapsStandIn.await(() -> result.get() != null);
        assertNull(result.get()[0]);
    }

    @Test
    public void twoRoutesGeocodingTheirHomesAtOnceEachGetTheirOwn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each Route geocodes its own home address; the two have different latitudes, 51.5238 and
        // 51.5034, so a result delivered to the wrong Route fails the asserts.
        Route first = new Route(activity, activity, prefs, true, false, true, "Base", "221B Baker St, London", "", null, 0, 0);
        Route second = new Route(activity, activity, prefs, true, false, true, "Base", "10 Downing St, London", "", null, 0, 0);
        first.setRouteHomeGeocodeCompleteListener(() -> { });
        second.setRouteHomeGeocodeCompleteListener(() -> { });
        MapsStandIn.await(() -> first.getHomeLatLng() != null && second.getHomeLatLng() != null);
        assertEquals(51.5238, first.getHomeLatLng().latitude, 1e-9);
        assertEquals(51.5034, second.getHomeLatLng().latitude, 1e-9);
    }

    @Test
    public void reverseGeocodeGivesTheNearestAddressOrNull() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object[]> result = new AtomicReference<>();
        ListenerAwareAsyncTask.OnCompleteListener<Integer, String[]> listener =
                new ListenerAwareAsyncTask.OnCompleteListener<Integer, String[]>() {
                    public void onComplete(String[] r) { result.set(new Object[] {r}); }
                    public void onProgress(Integer... v) { }
                };
        GeocodeReverse reverse = new GeocodeReverse(activity, activity);
        reverse.register(activity, listener);
        reverse.execute(new LatLng(51.50345, -0.12765));
        MapsStandIn.await(() -> result.get() != null);
        assertEquals("10 Downing St, London SW1A 2AA, UK", ((String[]) result.get()[0])[0]);

        result.set(null);
        GeocodeReverse ocean = new GeocodeReverse(activity, activity);
        ocean.register(activity, listener);
        // A point at latitude 0, longitude -30 is expected to have no nearest address, so the
        // listener gets null.
        ocean.execute(new LatLng(0, -30));
        MapsStandIn.await(() -> result.get() != null);
        assertNull(result.get()[0]);
    }
}
