/*
 * Drives two screens under Robolectric: the saved-route list, filled from routes written through
 * FDRDbAdapter, and the route summary, built from a RouteInfoList passed in its intent. Choices
 * made on either screen are checked on FDRApplication, where the screen leaves them before
 * finishing.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.routesummary.RouteInfo;
import co.uk.zalvolia.fastdeliveryroute.routesummary.RouteInfoList;
import co.uk.zalvolia.fastdeliveryroute.routesummary.ShowRouteInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static FDRApplication app() {
        return (FDRApplication) RuntimeEnvironment.getApplication();
    }

    private static long saveRoute(FDRDbAdapter db, String name, String base) {
        // Writes one saved route row with the given name and base address and a URL made from the
        // name, then attaches a single destination to the returned row ID.
        long id = db.createDirectionWithName("url-" + name, new byte[] {1}, name, base, "", true, false, false, false, 0, 0);
        db.createDirectionDestinations(id, new ArrayList<>(Arrays.asList(
                new Destination("1 High St", 51.5, -0.1, false, false, false, true, "", "", ""))));
        return id;
    }

    @Test
    public void savedRouteListShowsDeletesAndPicksRoutes() {
        FDRDbAdapter db = new FDRDbAdapter(app()).open();
        saveRoute(db, "Monday", "");
        long tuesday = saveRoute(db, "Tuesday", "Depot, 5 Mill Lane");
        db.close();

        ActivityController<FDRSavedRouteListActivity> screen = Robolectric.buildActivity(FDRSavedRouteListActivity.class).setup();
        FDRSavedRouteListActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.route_list);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Monday", ((TextView) row.findViewById(R.id.saved_route_name)).getText().toString());
        // Monday was saved with an empty base, which the row is expected to show as the
        // unknown_base_address text.
        assertEquals(app().getString(R.string.unknown_base_address),
                ((TextView) row.findViewById(R.id.base_address)).getText().toString());

        // Item ID Menu.FIRST + 1 is handled as delete by this screen, as the count dropping to 1
        // shows; getMenuInfo reports position 0, as a long-press on the first row would.
        RoboMenuItem delete = new RoboMenuItem(Menu.FIRST + 1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        // the user leaves the screen briefly, comes back and deletes
        screen.pause().resume();
        activity.onContextItemSelected(delete);
        assertEquals(1, list.getCount());

        // Only Tuesday is left, so clicking row 0 must store Tuesday's row ID for loading and
        // close the screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(tuesday, app().getSavedRouteToLoad());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routeInfoShowsTheLegsAndALongPressPicksTheNavigationTarget() {
        ArrayList<String> steps = new ArrayList<>(Arrays.asList("Head <b>north</b>", "Turn left"));
        RouteInfoList legs = new RouteInfoList();
        // The second leg, built with 0 stop minutes, true in place of false and no steps, is the
        // one expected below to read "Pick up at: Base".
        legs.add(new RouteInfo("Base", "1 High St", "1.2 km", "3 mins", 1200, 3, "10:03", 5, "10:08", "", "", false, steps));
        legs.add(new RouteInfo("1 High St", "Base", "1.3 km", "4 mins", 1300, 4, "10:12", 0, "10:12", "", "", true,
                new ArrayList<String>()));
        legs.setTotalDistance("2.5 km");
        legs.setTotalDuration("12 mins");
        Intent intent = new Intent(app(), ShowRouteInfoActivity.class)
                .putExtra(Constants.routeInfoList, legs)
                .putExtra(Constants.routeInfoHeadBase, "Base")
                .putExtra(Constants.routeInfoHeadHome, "")
                .putExtra(Constants.routeInfoHeadStartRouteAt, "Start: Base")
                .putExtra(Constants.routeInfoHeadFinishRouteAt, "Finish: Base")
                .putExtra(Constants.routeInfoHeadTravelMode, "Driving")
                .putExtra(Constants.routeInfoHeadOptimized, "Optimised");
        ShowRouteInfoActivity activity = Robolectric.buildActivity(ShowRouteInfoActivity.class, intent).setup().get();

        assertEquals("2.5 km", ((TextView) activity.findViewById(R.id.distance)).getText().toString());
        // An empty home heading is expected to hide the home title.
        assertEquals(View.GONE, activity.findViewById(R.id.home_title).getVisibility());
        ExpandableListView list = activity.findViewById(R.id.custom_list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Built with no view to reuse, so this is a fresh header for the second leg.
        View header = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals("Pick up at: Base", ((TextView) header.findViewById(R.id.finish)).getText().toString());
        // Child 1 of group 0 is the second step of the first leg.
        assertEquals("Turn left", list.getExpandableListAdapter().getChild(0, 1));
        // a row reused from a leg without stop minutes shows the ETA again
        View reused = list.getExpandableListAdapter().getGroupView(0, false, header, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.eta).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.duration).getVisibility());
        // a leg keeps its distance and minutes through a Parcel
        Parcel parcel = Parcel.obtain();
        legs.get(0).writeToParcel(parcel, 0);
        // The read position goes back to 0 so that CREATOR reads from the start what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        RouteInfo copy = RouteInfo.CREATOR.createFromParcel(parcel);
        assertEquals(1200, copy.getDistance());
        assertEquals(3, copy.getDurationMins());
        assertEquals("10:08", copy.getEtd());

        // The packed group position is passed as the id, and 1 as the flat position, which is the
        // second group's header while no group is expanded.
        long packed = ExpandableListView.getPackedPositionForGroup(1);
        list.getOnItemLongClickListener().onItemLongClick(list, header, 1, packed);
        assertEquals(1, app().getNavigateHereID());
        assertTrue(activity.isFinishing());
    }
}
