/*
 * Lets the user reorder, delete and reverse the route stops that arrive as a string array under
 * the intent extra "routes". When the user saves, it hands the new order to the application object
 * as indexes into that original array. getRoutes builds the content list and adapter, and it wires
 * the drop, remove and drag listeners when the layout's list is a DragNDropListView. Reorders and
 * deletions set two flags, and pressing back with either flag set asks whether to save or discard.
 * Saving goes through setupSaveRoute, which maps rows back to original indexes with
 * prepareReturnArray; the application's changed flag is cleared on create and set only by a save.
 */
package co.uk.zalvolia.fastdeliveryroute.dragdrop;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.FDRApplication;
import co.uk.zalvolia.fastdeliveryroute.R;
import co.uk.zalvolia.fastdeliveryroute.promptdialog.PromptDialog;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class DragNDropListActivity extends ListActivity {

	/**
	 * Row texts handed to the adapter; deletion and reversal edit this list directly and then
	 * notify the adapter.
	 */
	private ArrayList<String> content;

	/**
	 * Context menu item ids, offset from Menu.FIRST so the two stay distinct.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int REVERSE_ID = Menu.FIRST + 2;

    /**
     * Set by a drop to a new position or by a reversal; a save then turns route optimisation off.
     */
    private boolean mRouteOrderChanged = false;
    /**
     * Set by a context menu delete; together with mRouteOrderChanged it decides whether back asks
     * before leaving.
     */
    private boolean mDeletedSome = false;
	/**
	 * Route texts as received and never edited here, so discard can rebuild the list and a save
	 * can map rows back to their indexes.
	 */
	private String[] mRouteDescriptionArrayOrigin;

    /**
     * Cached by getRoutes; prepareReturnArray reads the rows from it.
     */
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_edit_listview);
        FDRApplication.setScreenMode(this, this);

        // The launching intent must carry a string array under "routes", because getExtras() is
        // used without a check.
        mRouteDescriptionArrayOrigin = getIntent().getExtras().getStringArray("routes");
        ((FDRApplication)getApplicationContext()).setRouteIndexArrayChanged(false);

        // The list is built before the context menu is registered on it.
        getRoutes();

        registerForContextMenu(getListView());
    }

    private void getRoutes() {
        // Last index to copy; for example {"A","B","",""} gives 1, so only "A" and "B" are shown.
        int arrayToShow = lastArrayElement(mRouteDescriptionArrayOrigin);
        content = new ArrayList<String>(arrayToShow);

        // Null and empty entries are skipped, and the catch blocks stop a bad index or entry from
        // ending onCreate.
        for (int i = 0; i <= arrayToShow; i++ ) {
            try {
                if (mRouteDescriptionArrayOrigin[i] != null) {
                    if (!mRouteDescriptionArrayOrigin[i].equals(""))
                        content.add(mRouteDescriptionArrayOrigin[i]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException a) {
                a.printStackTrace();
            }
        }

        // A fresh adapter is made on every call, so the discard menu item also resets what is
        // shown.
        setListAdapter(new DragNDropAdapter(this, new int[] {R.layout.route_edit_listrow_drag},
                new int[] {R.id.TextView01}, new int[] {R.id.TextView00}, content));

        listView = getListView();

        // Drag, drop and remove only take effect when the layout's list is a DragNDropListView.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }

        TextView summary = (TextView)findViewById(R.id.summary);
        summary.setText(R.string.msg_drag_drop_non_optimised);
        summary.setTextSize(12);
    }

    /**
     * Moves the row inside the adapter and redraws; a drop back onto its start position does not
     * count as a reorder.
     */
    private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
            if (from != to)
                mRouteOrderChanged = true;
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};
    
    private RemoveListener mRemoveListener =
        new RemoveListener() {
        // Removes the row through the adapter and redraws; the change flags are left untouched.
        public void onRemove(int which) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onRemove(which);
				getListView().invalidateViews();
			}
        }
    };

    private DragListener mDragListener =
        new DragListener() {

        // Background given to the dragged row, as an ARGB int.
        int backgroundColor = 0xE0103010;
        // Saved by onStartDrag and restored by onStopDrag, so each stop must follow its own start.
        int defaultBackgroundColor;

        @Override
        public void onDrag(int x, int y, ListView listview) {
        }

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Read before the new colour is set, so that the original can be put back when the
            // drag ends.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
    	    itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView02);
            // The handle image may be absent from a row, hence the null check.
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View itemView) {
            // Undoes every change that onStartDrag made to the row.
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView02);
            if (iv!=null) iv.setVisibility(View.VISIBLE);
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.route_edit_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
	            return true;

	        // Stores the result in the application object first, then closes the screen.
	        case R.id.menu_route_edit_save:
                setupSaveRoute();
                finish();
	            break;

            // Rebuilds the list from the original array, so unsaved reorders and deletions are
            // lost, and with them the flags that record them.
            case R.id.menu_route_edit_discard:
                getRoutes();
                mRouteOrderChanged = false;
                mDeletedSome = false;
                break;

            case R.id.menu_reverse_order:
                reverseOrder();
                break;
	    }
	    // Save, discard and reverse fall through to here; only home returns early.
	    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only unsaved changes bring up the prompt; otherwise back behaves as normal.
        if (mRouteOrderChanged || mDeletedSome) {

            PromptDialog dialog = new PromptDialog(this, true, R.string.dlg_exit_confirm, R.string.dlg_edited_route_not_saved){

                @Override
                public boolean onOkClicked(String input) {
                    return true;
                }

                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    // Only the positive (save) button stores the route; any button then leaves the
                    // screen.
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            setupSaveRoute();
                    }
                    DragNDropListActivity.super.onBackPressed();
                    dialog.dismiss();
                }
            };

            dialog.setMyPositiveButton(getString(R.string.menu_route_edit_save));
            dialog.setMyNegativeButton(getString(R.string.menu_route_edit_discard));

            // The dialog is not shown over an activity that is already finishing.
            if (!isFinishing())
                dialog.show();
        } else
            super.onBackPressed();
    }

    /**
     * Stores the mapped indexes and marks the array as changed. Optimisation stays on only if the
     * order was not edited by hand, so deletions alone leave it on.
     */
    private void setupSaveRoute() {
        ((FDRApplication)getApplicationContext()).setRouteIndexArray(prepareReturnArray());
        ((FDRApplication)getApplicationContext()).setRouteIndexArrayChanged(true);
        ((FDRApplication)getApplicationContext()).setRouteOptimise(!mRouteOrderChanged);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both entries are added for whichever row the menu opens on.
        menu.add(0, DELETE_ID, 0, R.string.menu_delete_route_stop);
        menu.add(0, REVERSE_ID, 1, R.string.menu_reverse_route);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case DELETE_ID:
                // The row's id is taken as its index in content.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                content.remove((int) info.id);
                // A deletion marks the route as changed without turning optimisation off.
                mDeletedSome = true;
                ListAdapter adapter = getListAdapter();
                if (adapter instanceof DragNDropAdapter) {
                    ((DragNDropAdapter) adapter).notifyDataSetChanged();
                }
                getListView().invalidateViews();
                return true;

            case REVERSE_ID:
                reverseOrder();
                return true;
        }
        return super.onContextItemSelected(item);
    }



    private boolean reverseOrder() {
        // The list is copied first because content is cleared before it is refilled; ["A","B","C"]
        // becomes ["C","B","A"]. Refilling keeps the same list object that was given to the
        // adapter.
        String[] newOrder = content.toArray(new String[content.size()]);
        content.clear();
        int len = newOrder.length - 1;
        for (int i = len; i >= 0; i--) {

            content.add(newOrder[i]);
        }
        // A reversal counts as a manual order, so a later save turns optimisation off.
        mRouteOrderChanged = true;
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof DragNDropAdapter) {
            ((DragNDropAdapter) adapter).notifyDataSetChanged();
        }
        getListView().invalidateViews();
        return true;
    }

    // Index just before the first empty entry (from index 1 on), or the array length if none is empty
    private int lastArrayElement(String[] array) {
        // Stays at the array length when no empty entry is found; a null entry at index 1 or later
        // throws inside the loop and also leaves this default.
        int toReturn = array.length;
        try {
            for (int i = 1; i < array.length; i++) {
                if (array[i].equals("")) {
                    toReturn = i - 1;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    // Maps each list row back to its index in the original route array, -1 if not found
    private int[] prepareReturnArray() {
        // One slot per row; a row whose text matches no unused original keeps -1.
        int[] returnIndexArray = new int[listView.getCount()];
        // Marks originals that are already used, so repeated texts map to different indexes.
        boolean[] taken = new boolean[mRouteDescriptionArrayOrigin.length];
        for (int i = 0; i < returnIndexArray.length; i++) {
            returnIndexArray[i] = -1;
        }
        for (int i = 0; i < listView.getCount(); i++) {
            for (int j = 0; j < mRouteDescriptionArrayOrigin.length; j++) {
                // Rows are matched by text and the first entry not yet taken wins. Example:
                // original {"A","B","A"} with rows ["A","A"] gives [0,2].
                if (!taken[j] && listView.getItemAtPosition(i).toString().equals(mRouteDescriptionArrayOrigin[j])) {
                    returnIndexArray[i] = j;
                    taken[j] = true;
                    break;
                }
            }
        }
        return returnIndexArray;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking starts here and stops in onStop, following the visible lifetime of
        // the activity.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the screen mode set in onCreate after a configuration change.
        FDRApplication.setScreenMode(this, this);
    }
}
