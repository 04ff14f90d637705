/*
 * Checks Route's rules for when a route may be optimised, how deleting a stop keeps destinations
 * and markers paired, and the query fragments TravelMode builds for each routing service. Routes
 * are built with no activity and no preferences, so only the application context comes from
 * Robolectric.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.classes.DestinationMapMarker;
import co.uk.zalvolia.fastdeliveryroute.classes.MapMarker;
import co.uk.zalvolia.fastdeliveryroute.classes.Route;
import co.uk.zalvolia.fastdeliveryroute.classes.TravelMode;
import co.uk.zalvolia.fastdeliveryroute.classes.TravelMode.TravelModeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteAndTravelModeTest {

    /**
     * Stop i sits at latitude 51, longitude i/100 with marker ID i + 1, so "A", "B", "C" get
     * markers 1, 2 and 3; optimizeMode is passed straight to the Route.
     */
    private static Route route(int optimizeMode, String... addresses) {
        Route route = new Route(null, RuntimeEnvironment.getApplication(), null, true, true, false, "Base", "", "",
                null, 0, optimizeMode);
        for (int i = 0; i < addresses.length; i++) route.add(addresses[i], 51, i / 100.0, true, new MapMarker(i + 1));
        return route;
    }

    @Test
    public void optimizableUnlessModeForbidsDuplicatesOrTooManyStops() {
        assertTrue(route(0, "A", "B", "C").checkIsRouteOptimizable());
        assertFalse(route(0, "A", "B", "A").checkIsRouteOptimizable());
        assertFalse(route(1, "A", "B", "A").checkIsRouteOptimizable());
        // Mode 4 accepts a repeated address where modes 0 and 1 do not; modes 2 and 3 refuse a
        // two-stop route, and even mode 4 refuses 51 stops.
        assertTrue(route(4, "A", "B", "A").checkIsRouteOptimizable());
        assertFalse(route(2, "A", "B").checkIsRouteOptimizable());
        assertFalse(route(3, "A", "B").checkIsRouteOptimizable());
        String[] many = new String[51];
        for (int i = 0; i < many.length; i++) many[i] = "Street " + i;
        assertFalse(route(4, many).checkIsRouteOptimizable());
        // a failed check does not stick
        Route r = route(0, "A", "A");
        assertFalse(r.checkIsRouteOptimizable());
        r.delete(r.getDestinationMapMarkers().get(1));
        assertTrue(r.checkIsRouteOptimizable());
    }

    @Test
    public void deleteRemovesDestinationAndMarkerTogether() {
        Route r = route(0, "A", "B", "C");
        DestinationMapMarker b = r.getDestinationMapMarkers().get(1);
        assertTrue(r.delete(b));
        assertEquals(2, r.size());
        assertEquals("C", r.getDestAddress(1));
        assertEquals(2, r.getMapMarkerSize());
        // With B's marker 2 gone, the second ordered pair holds C's marker 3, showing the marker
        // left together with its destination.
        assertEquals(3, r.getDestinationMapMarkerOrdered().get(1).getMapMarker().getMarkerID());
        assertEquals(1, route(0, "A").getDestinationMapMarkerOrdered().size());
        assertFalse(r.delete(b));
        assertFalse(r.delete(new DestinationMapMarker(new Destination("X", (String) null, false), new MapMarker(9))));
    }

    @Test
    public void travelModeBuildsTheQueryForEachService() throws Exception {
        assertEquals("&mode=driving", TravelMode.travelModeValue(TravelModeType.GOOGLE_DISTANCE, 1, 3));
        assertEquals("&mode=walking", TravelMode.travelModeValue(TravelModeType.GOOGLE_DISTANCE, 3, 0));
        assertEquals("&mode=bicycling&language=fr", TravelMode.travelModeValue(TravelModeType.GOOGLE_DIRECTION, 2, 3));
        // Mode 9 is expected to add no mode parameter, while the language part is still appended
        // for directions.
        assertEquals("&language=it", TravelMode.travelModeValue(TravelModeType.GOOGLE_DIRECTION, 9, 5));
        assertEquals("&v=motorcar&fast=0&layer=mapnik", TravelMode.travelModeValue(TravelModeType.YOURS_DISTANCE, 1, 1));
        assertEquals("", TravelMode.travelModeValue(TravelModeType.BING_ROUTING, 2, 1));
    }
}
