/*
 * Tests the stop-reordering screen, started with the stops as a "routes" string array: rows are
 * dragged by feeding touch events to its ListView, and options and context-menu items are selected
 * directly. Saving is expected to leave on FDRApplication the original index of each remaining
 * stop in its new order, a changed flag and whether the order still counts as optimised.
 */
package co.uk.zalvolia.fastdeliveryroute.dragdrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.uk.zalvolia.fastdeliveryroute.FDRApplication;
import co.uk.zalvolia.fastdeliveryroute.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DragNDropListActivityTest {

    private static DragNDropListActivity start(String... stops) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DragNDropListActivity.class)
                .putExtra("routes", stops);
        return Robolectric.buildActivity(DragNDropListActivity.class, intent).setup().get();
    }

    private static FDRApplication app() {
        return (FDRApplication) RuntimeEnvironment.getApplication();
    }

    private static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go straight to the list's onTouchEvent, so the list's own drag handling sees
        // them, with down time and event time both set to now.
        list.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static float rowY(ListView list, int row) {
        View v = list.getChildAt(row);
        // The vertical centre of a laid-out row in list coordinates, so a touch there lands on
        // that row.
        return v.getTop() + v.getHeight() / 2f;
    }

    private static void select(DragNDropListActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    @Test
    public void draggingARowReordersAndSavingTurnsOptimiseOff() {
        DragNDropListActivity activity = start("A", "B", "C");
        ListView list = activity.getListView();
        touch(list, MotionEvent.ACTION_DOWN, 5, rowY(list, 0));
        touch(list, MotionEvent.ACTION_MOVE, 5, rowY(list, 1));
        // Row A is pressed, moved over B and released over C, leaving B, C, A; saving then stores
        // their original indexes {1, 2, 0} and turns optimise off.
        touch(list, MotionEvent.ACTION_UP, 5, rowY(list, 2));
        assertEquals("B", list.getItemAtPosition(0));
        select(activity, R.id.menu_route_edit_save);
        assertArrayEquals(new int[] {1, 2, 0}, app().getRouteIndexArray());
        assertTrue(app().getRouteIndexArrayChanged());
        assertFalse(app().getRouteOptimise());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingARowOffTheSideRemovesIt() {
        DragNDropListActivity activity = start("A", "B", "C");
        ListView list = activity.getListView();
        touch(list, MotionEvent.ACTION_DOWN, 5, rowY(list, 1));
        // Releasing 10 pixels past the right edge, on B's row, drops B, so indexes {0, 2} remain.
        touch(list, MotionEvent.ACTION_UP, list.getWidth() + 10, rowY(list, 1));
        assertEquals(2, list.getCount());
        select(activity, R.id.menu_route_edit_save);
        assertArrayEquals(new int[] {0, 2}, app().getRouteIndexArray());
    }

    @Test
    public void deletingAStopKeepsOptimiseOn() {
        DragNDropListActivity activity = start("A", "B", "C");
        RoboMenuItem delete = new RoboMenuItem(Menu_FIRST + 1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        // Position 0 removes A, so {1, 2} remain, and unlike a drag this delete leaves optimise
        // on.
        assertTrue(activity.onContextItemSelected(delete));
        select(activity, R.id.menu_route_edit_save);
        assertArrayEquals(new int[] {1, 2}, app().getRouteIndexArray());
        assertTrue(app().getRouteOptimise());
    }

    @Test
    public void reverseThenDiscardRestoresTheOriginalOrder() {
        DragNDropListActivity activity = start("A", "B", "A", "C");
        select(activity, R.id.menu_reverse_order);
        // two stops of the same text each keep their own place
        select(activity, R.id.menu_route_edit_save);
        // Each of the four original indexes appears once, so the two "A" stops keep distinct
        // indexes 0 and 2 rather than both mapping to the first match.
        assertArrayEquals(new int[] {3, 0, 1, 2}, app().getRouteIndexArray());

        activity = start("A", "B", "C");
        select(activity, R.id.menu_reverse_order);
        assertEquals("C", activity.getListView().getItemAtPosition(0));
        select(activity, R.id.menu_route_edit_discard);
        // nothing is left to save, so Back leaves at once and the order stays optimised
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Saving after the discard gives back the original order, {0, 1, 2}.
        select(activity, R.id.menu_route_edit_save);
        assertArrayEquals(new int[] {0, 1, 2}, app().getRouteIndexArray());
        assertTrue(app().getRouteOptimise());
    }

    private static final int Menu_FIRST = android.view.Menu.FIRST;
}
