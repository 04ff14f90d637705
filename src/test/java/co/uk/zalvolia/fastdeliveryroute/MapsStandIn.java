package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import co.uk.zalvolia.fastdeliveryroute.core.Core;

import mapsstandin.MapsStandInServer;

import java.util.function.BooleanSupplier;

/** Test helper: runs the maps stand-in on a free port and points the app at it. */
final class MapsStandIn {
    private MapsStandIn() {}

    static MapsStandInServer start() throws Exception {
        MapsStandInServer server = new MapsStandInServer(0).start();
        System.setProperty(Core.MAPS_HOST_PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    static void stop(MapsStandInServer server) {
        server.stop();
        System.clearProperty(Core.MAPS_HOST_PROPERTY);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Types into the search screen's field and picks its first suggestion from the drop-down under it. */
    static void pickFirstSuggestion(PlacesAutocompleteActivity places, String typed) throws InterruptedException {
        AutoCompleteTextView field = places.findViewById(R.id.autocomplete_place);
        field.setText(typed);
        await(() -> field.getAdapter().getCount() > 0);
        ListView dropDown = new ListView(places);
        dropDown.setAdapter(field.getAdapter());
        places.onItemClick(dropDown, null, 0, 0);
    }
}
