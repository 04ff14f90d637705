/*
 * Lists the saved routes from the database, each row showing the route name and its base address.
 * Long-pressing a row offers a delete, and tapping a row records that route on the application
 * object and closes the screen. getSavedRoutes builds two lists with the same order: mRouteId
 * holds the database ids and mRouteList holds the maps the rows display. Clicks and deletes turn a
 * row position back into a database id through mRouteId. The database adapter is opened in
 * onCreate, closed in onPause and opened again in onResume.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;

public class FDRSavedRouteListActivity extends Activity implements AdapterView.OnItemClickListener {

  private ListView mListView;
  private FDRDbAdapter mDbHelper;
  private ArrayList<Long> mRouteId;
  private ArrayList<HashMap<String, String>> mRouteList;

  /**
   * Id of the only context menu item added in onCreateContextMenu, which onContextItemSelected
   * matches to run a delete.
   */
  private static final int DELETE_ID = Menu.FIRST + 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.saved_routes_listview);
	FDRApplication.setScreenMode(this, this);
	mListView = (ListView) findViewById(R.id.route_list);

	mDbHelper = new FDRDbAdapter(this);
	mDbHelper.open();

	getSavedRoutes();
	registerForContextMenu(mListView);

	mListView.setOnItemClickListener(this);
  }

  /**
   * Rebuilds both lists from scratch and sets a new adapter, so it is also called after each
   * delete to refresh the rows.
   */
  private void getSavedRoutes() {

	Cursor myCursor = mDbHelper.fetchAllSavedRouteDirections();
	String[] from = new String[] { "saved_route_name", "base_address" };
	int[] to = { R.id.saved_route_name, R.id.base_address };

	mRouteId = new ArrayList<Long>();
	mRouteList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> mEachRouteList = new HashMap<String, String>();

	if (myCursor != null) {
	  myCursor.moveToFirst();

	  String baseAddress;
	  // Runs getCount times from the first row, so an empty result gives no rows and an empty
	  // list.
	  for (int x = 1; x <= myCursor.getCount(); x++) {

		// A route stored with an empty base address is shown with the unknown-address string
		// instead of a blank line.
		if (myCursor.getString(myCursor.getColumnIndex("base_address")).equals("")) {
		  baseAddress = getApplicationContext().getString(R.string.unknown_base_address);
		} else {
		  baseAddress = myCursor.getString(myCursor.getColumnIndex("base_address"));
		}

		mEachRouteList.put("saved_route_name", myCursor.getString(myCursor.getColumnIndex("saved_route_name")));
		mEachRouteList.put("base_address", baseAddress.trim());

		mRouteId.add(myCursor.getLong(myCursor.getColumnIndex("_id")));
		mRouteList.add(mEachRouteList);
		// A fresh map per row is needed, because reusing one would make every list entry point at
		// the same map and show the last row's values.
		mEachRouteList = new HashMap<String, String>();

		myCursor.moveToNext();
	  }
	  myCursor.close();
	}

	// The from and to arrays pair by position, so saved_route_name fills R.id.saved_route_name and
	// base_address fills R.id.base_address.
	SimpleAdapter mRouteAdapter = new SimpleAdapter(this, mRouteList, R.layout.saved_routes_listrow, from, to);
	mListView.setAdapter(mRouteAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.saved_route_menu, menu);
	return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	  // Respond to the action bar's Up/Home button
	  case android.R.id.home:
		NavUtils.navigateUpFromSameTask(this);
		return true;
	}
	return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	menu.add(0, DELETE_ID, 0, R.string.menu_delete_saved_route);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	  case DELETE_ID:
		// delete the selected saved route
		try {
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  // SimpleAdapter uses a row's position as its id, so info.id indexes mRouteId; for
		  // example, the third row gives index 2 and that route's database id.
		  mDbHelper.deleteDirection(mRouteId.get((int) info.id));
		  getSavedRoutes();
		} catch (IllegalStateException e) {
		  e.printStackTrace();
		  Mint.logException(e);
		}
		return true;
	}

	return super.onContextItemSelected(item);
  }

  /**
   * The id here is also the row position, which is mapped through mRouteId to the database id that
   * is stored for loading.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	((FDRApplication) getApplicationContext()).setSavedRouteToLoad(mRouteId.get((int) id));
	finish();
  }

  @Override
  protected void onPause() {
	// onResume opens the database again.
	mDbHelper.close();
	super.onPause();
  }

  @Override
  protected void onResume() {
	super.onResume();
	// Reopened for the context menu's delete; the first resume replaces onCreate's connection.
	mDbHelper.close();
	mDbHelper.open();
  }

  @Override
  public void onStart() {
	super.onStart();

	// Start the analytics tracking
	EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
	super.onStop();

	// Stop the analytics tracking
	EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	FDRApplication.setScreenMode(this, this);
  }
}
