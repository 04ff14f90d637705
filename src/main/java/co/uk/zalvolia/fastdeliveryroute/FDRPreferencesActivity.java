package co.uk.zalvolia.fastdeliveryroute;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.classes.GeocodeReverse;
import co.uk.zalvolia.fastdeliveryroute.classes.LocationClientRequest;
import co.uk.zalvolia.fastdeliveryroute.promptdialog.PromptDialog;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

/**
 * Settings screen. The base, marker style and optimize mode are captured once in onCreate, and
 * later changes are compared against those entry values rather than the previous change. The
 * change listener turns itself off while it works and stays off while a warning dialog is open.
 */
public class FDRPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  private String mBaseInitial = null;
  private Context mContext;
  private Constants.MarkerStyle mMarkerStyleInitial = null;
  private int mOptimizeRouteModeInitial = -1;
  private boolean mRoutePlanned;
  private SharedPreferences sp = null;
  private boolean returningToMainActivity = false;
  private GeocodeReverse _geoLocationTask;
  private ListenerAwareAsyncTask.OnCompleteListener<Integer, String[]> _geocodeListener = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	// The application context is kept because it is cast to FDRApplication to raise the flags that
	// the main screen reads.
	mContext = getApplicationContext();

	addPreferencesFromResource(R.xml.preferences);
	sp = PreferenceManager.getDefaultSharedPreferences(this);
	sp.registerOnSharedPreferenceChangeListener(this);

	/*
	 * #========================================================================
	 * # Remove the experimental settings
	 * #========================================================================
	 */

	FDRApplication.setScreenMode(this, this);
	// This only removes the category from the displayed hierarchy; values already stored under its
	// keys stay in the preferences.
	Preference experimentalSettingsCategory = findPreference(Constants.getPrefExperimentalSettingsCategory(mContext));
	PreferenceScreen preferenceScreen = getPreferenceScreen();
	preferenceScreen.removePreference(experimentalSettingsCategory);

	/*
	 * #========================================================================
	 * # Save and exit button
	 * #========================================================================
	 */
	Preference savePrefs = getPreferenceManager().findPreference("prefs_save_and_exit");
	if (savePrefs != null) {
	  savePrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		  onPreferenceActivityFinish();
		  FDRPreferencesActivity.this.finish();
		  return true;
		}
	  });
	}

	/*
	 * #===================================================================
	 * # Set the Base from the current location
	 * #===================================================================
	 */
	Preference baseFromLocation = getPreferenceManager().findPreference(Constants.getPrefBaseFromLocation(mContext));
	if (baseFromLocation != null) {
	  baseFromLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		  handleGeocodeLocationClick();
		  return true;
		}
	  });
	}

	/*
	 * #===================================================================
	 * # Check What's New
	 * #===================================================================
	 */
	Preference whatsNew = getPreferenceManager().findPreference(Constants.getPrefShowWhatsNew(mContext));
	if (whatsNew != null) {
	  whatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		  showQuickDialog(R.string.fdr_v4510_message);
		  return true;
		}
	  });
	}
	/*
	 * #=======================================================================
	 * # The calling Intent tells us if a route has been planned or not
	 * #=======================================================================
	 */
	mRoutePlanned = getIntent().getExtras().getBoolean("route_planned", false);

	/*
	 * #======================================================================= 
	 * # Make sure the Return To Home option is enabled/disabled appropriately
	 * #=======================================================================
	 */
	if (isHomeAddressEmpty()) {
	  // The listener registered above is already active, so resetting the value here also runs the
	  // Return To Base/Home branch of onSharedPreferenceChanged, with mRoutePlanned already read.
	  getPreferenceScreen().findPreference(Constants.getPrefReturnToHome(mContext)).setEnabled(false);
	  if (sp.getBoolean(Constants.getPrefReturnToHome(mContext), false)) {
		showQuickDialog(R.string.prefs_home_address_reminder);
		editAndResetValue(Constants.getPrefReturnToHome(mContext), false);
	  }
	}

	/*
	 * #=======================================================================
	 * # Get the current Base value preference
	 * #=======================================================================
	 */
	mBaseInitial = sp.getString(Constants.getPrefBase(mContext), "");

	/*
	 * #=======================================================================
	 * # Get the current Marker Style preference
	 * #=======================================================================
	 */
	mMarkerStyleInitial = Constants.MarkerStyle.getMarkerStyle(Integer.parseInt(sp.getString(
				Constants.getPrefMarkerStyle(mContext),
				"1")));

	/*
	 * #=======================================================================
	 * # Get the current Optimize Route On preference
	 * #=======================================================================
	 */
	mOptimizeRouteModeInitial = Integer.parseInt(sp.getString(
			  Constants.getPrefOptimizeRouteMode(mContext),
			  String.valueOf(Constants.OPTIMIZE_OPT_ON_DUPS_NONE)));
  }

  /*
   * #===========================================================================
   * # O N S H A R E D P R E F E R E N C E C H A N G E D
   * #
   * # Fires when one of the preference has changed. Note: the changes are saved
   * as soon as the user
   * # selects (eg) a value from a list so changes are lost if they are
   * cancelled
   * #===========================================================================
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

	// The editor is only used by the Base branch below.
	SharedPreferences.Editor editor = sharedPreferences.edit();

	// Disable this listener when a dialog box is displayed, if this is not
	// set it reacts to every "key" change :-)
	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	// When true, prevent the  OnPreferenceChange listener to be
	// re-registered, until it is handled by the user
	boolean inhibitNextListener = false;

	/*
	 * depending on the value that user has changed, do some post processing
	 */
	if (key.equals(Constants.getPrefBase(mContext))) {
	  /*
	   * The first time a base address is used we must force reset to base
	   * route to reprocess the baseAddress
	   */
	  String newBase = sharedPreferences.getString(key, null);
	  // strip out any carriage returns from the prefsBase
	  newBase = newBase.replaceAll("\n", "").trim();
	  // Newlines are removed without a space, e.g. "1 High St\nTown " is stored as "1 High
	  // StTown". The listener is unregistered at this point, so this write does not re-enter here.
	  editor.putString(Constants.getPrefBase(mContext), newBase);
	  editor.commit();
	  // mBaseInitial is the value on entering the screen and is never updated, so an empty value
	  // here means no base existed before this visit.
	  if (mBaseInitial.equals("")) {
		// used once a base is initially entered
		((FDRApplication) mContext).setResetToBaseNeeded(true);
	  } else {
		// Compare the revised Prefs address with the initial prefs one
		if (!mBaseInitial.equals(newBase)) {
		  if (mRoutePlanned) {
			// overwriting the base address after a route is planned
			// affects the mapping and looping logic, so warn the user
			inhibitNextListener = true;
			// inhibitNextListener keeps the listener off until the dialog is clicked, and
			// showQuickDialog's onClick re-registers it.
			showQuickDialog(R.string.pref_details_change_info);
		  } else {
			// Otherwise, just force the fact that any subsequent route must
			// perform a resetBase
			((FDRApplication) mContext).setResetToBaseNeeded(true);
		  }
		}
	  }
	}

	if (key.equals(Constants.getPrefHome(mContext))) {
	  /*
	   * This is the Home Address
	   */
	  Preference rtbPref = getPreferenceScreen().findPreference(Constants.getPrefReturnToHome(mContext));
	  // Only an empty string counts as no home. Return To Home is then cleared and greyed out, and
	  // the commit does not call back because the listener is off.
	  if (isHomeAddressEmpty()) {
		editAndResetValue(Constants.getPrefReturnToHome(mContext), false);
		rtbPref.setEnabled(false);
	  } else {
		rtbPref.setEnabled(true);
	  }
	}

	/*
	 * Only one Return To Base/Home can be set but the 'loop' has to be
	 * different so we can take the user back to the correct place
	 */
	if (key.equals(Constants.getPrefReturnToBase(mContext)) ||
		key.equals(Constants.getPrefReturnToHome(mContext))) {
	  boolean testRTB = sharedPreferences.getBoolean(Constants.getPrefReturnToBase(mContext), false);
	  boolean testRTH = sharedPreferences.getBoolean(Constants.getPrefReturnToHome(mContext), false);
	  // When both are set, the option just switched on wins and the other is cleared, so at most
	  // one is ever stored as true.
	  if (testRTB && testRTH) {
		if (key.equals(Constants.getPrefReturnToBase(mContext))) {
		  editAndResetValue(Constants.getPrefReturnToHome(mContext), false);
		} else {
		  editAndResetValue(Constants.getPrefReturnToBase(mContext), false);
		}
	  }
	  // prefsReturnToBase/Home forces a reset to base
	  if (mRoutePlanned) {
		// changing the RtB/H after a route is planned affects the
		// mapping and looping logic, so warn the user
		inhibitNextListener = true;
		showQuickDialog(R.string.pref_details_change_info);
	  } else {
		// Otherwise, just force the fact that any subsequent route must
		// perform a resetBase
		((FDRApplication) mContext).setResetToBaseNeeded(true);
	  }
	}

	/*
	 * Does the user wish to clear the search history?
	 */
	if (key.equals(Constants.getPrefClearSearchHistory(mContext))) {
	  ((FDRApplication) mContext).setClearSearchHistory();
	  Toast.makeText(
		  getBaseContext(),
		  getString(R.string.prefs_custom_clear_search_history_confirmation),
		  Toast.LENGTH_SHORT)
	  .show();
	}

	/*
	 * Does the user wish to clear the cache?
	 */
	if (key.equals(Constants.getPrefsCacheClear(mContext))) {
	  ((FDRApplication) mContext).setCacheClear();

	  Toast.makeText(
		  getBaseContext(),
		  getString(R.string.cache_clear_confirmation),
		  Toast.LENGTH_SHORT)
	  .show();
	}

	/*
	 * Has the user requested to limit the country for search?
	 */
	if (key.equals(Constants.getPrefUseCountrySearchLimit(mContext))) {
	  ((FDRApplication) mContext).setCountrySearchChanged(true);
	}

	/*
	 * Have we just altered either the route line type or colour?
	 */
	if (key.equals(Constants.getPrefRouteLineType(mContext)) || key.equals(Constants.getPrefColorLine(mContext))) {
	  ((FDRApplication) mContext).setRedrawNeeded(true);
	}

	/*
	 * slow device?
	 */
	if (key.equals(Constants.getPrefSlowDevice(mContext))) {
	  ((FDRApplication) mContext).setSlowDeviceChanged(true);
	}

	/*
	 * travel mode?
	 */
	if (key.equals(Constants.getPrefTravelMode(mContext))) {
	  int newTravelMode = Integer.parseInt(sharedPreferences.getString(
			Constants.getPrefTravelMode(mContext),
			String.valueOf(Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST)));
	  // Values 2 and 3 are the walk/bike modes named in the comments below. Each branch that shows
	  // a dialog defers re-registration to that dialog; a vehicle change with no planned route
	  // shows nothing.
	  if (mRoutePlanned && ((newTravelMode == Constants.PREFS_TRAVEL_MODE_BICYCLING) || (newTravelMode == Constants.PREFS_TRAVEL_MODE_WALKING))) {
		// user has changed to walk / bike after a route was planned
		inhibitNextListener = true;
		showQuickDialog(R.string.dlg_travel_mode_change_and_walk_bike_warning);
	  } else if ((newTravelMode == Constants.PREFS_TRAVEL_MODE_BICYCLING) || (newTravelMode == Constants.PREFS_TRAVEL_MODE_WALKING)) {
		// user has changed to walk / bike
		inhibitNextListener = true;
		showQuickDialog(R.string.dlg_travel_mode_walk_bike_warning);
	  } else if (mRoutePlanned) {
		// user just changed between vehicles
		inhibitNextListener = true;
		showQuickDialog(R.string.dlg_travel_mode_change_warning);
	  }
	}

	/*
	 * marker style
	 */
	if (key.equals(Constants.getPrefMarkerStyle(mContext))) {
	  // If the key is missing, the style falls back to the id of MarkerStyle.Random.
	  Constants.MarkerStyle newMarkerStyle = Constants.MarkerStyle.getMarkerStyle(Integer.parseInt(sharedPreferences.getString(
				Constants.getPrefMarkerStyle(mContext),
				String.valueOf(Constants.MarkerStyle.getMarkerStyleID(Constants.MarkerStyle.Random)))));
	  // Switching back to the entry style does not clear a flag already raised during this visit.
	  if (!mMarkerStyleInitial.equals(newMarkerStyle)) {
		((FDRApplication) mContext).setMarkerStyleChanged(true);
	  }
	}

	/*
	 * dest add
	 */
	if (key.equals(Constants.getPrefsShowDestAddHereButton(mContext))) {
	  Boolean newValue = sharedPreferences.getBoolean(Constants.getPrefsShowDestAddHereButton(mContext), false);
	  if (newValue) {
		// This dialog does not re-register the listener and inhibitNextListener stays false, so
		// the listener is re-registered at the end of this method as usual.
		PromptDialog pd = new PromptDialog(
		  this,
		  R.string.info_show_destination_add_here,
		  R.string.info_show_destination_add_here_message,
		  false) {
		  @Override
		  public boolean onOkClicked(String input) {
			return true;
		  }
		};
		pd.setMyIcon(R.drawable.ic_input_get);
		pd.show();
	  }
	}

	/*
	 * optimize route mode?
	 */
	if (key.equals(Constants.getPrefOptimizeRouteMode(mContext))) {
	  int newOptimizeRouteMode = Integer.parseInt(sharedPreferences.getString(
			Constants.getPrefOptimizeRouteMode(mContext),
			String.valueOf(Constants.OPTIMIZE_OPT_ON_DUPS_NONE)));
	  // Only a change from the entry value warns; toggling away and back leaves no warning on the
	  // last step.
	  if (mRoutePlanned && (mOptimizeRouteModeInitial != newOptimizeRouteMode)) {
		// user just changed routing mode
		inhibitNextListener = true;
		showQuickDialog(R.string.dlg_optimize_mode_change_warning);
	  }
	}

	/*
	 * default stop minutes?
	 */
	if (key.equals(Constants.getPrefStopMins(mContext))) {
	  int newDefaultStopMinutes = Integer.parseInt(sharedPreferences.getString(
			Constants.getPrefStopMins(this),
			Constants.PREFS_STOP_MINS_DEFAULT));
	  // The new default applies at once; checkStopMinsUpdate only decides whether existing
	  // destinations are updated too.
	  FDRApplication.setDefaultStopMins(newDefaultStopMinutes);
	  if (this.mRoutePlanned) {
		// user has changed the default stop time so update all existing
		// destinations??
		checkStopMinsUpdate();
	  }
	}

	// Any branch that showed a quick dialog leaves the listener off here; otherwise it is restored
	// before returning.
	if (!inhibitNextListener) {
	  // Re-enable this listener
	  getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
  }

  /*
   * #======================================================================= 
   * S H O W Q U I C K D I A L O G
   * # 
   * # Show a simple Dialog box, re-enabling the preference listener on close
   * #=======================================================================
   */
  private void showQuickDialog(int resMessageID) {

	// Overriding onClick means any button re-registers the preference listener that
	// onSharedPreferenceChanged left off.
	PromptDialog pd = new PromptDialog(
	  this,
	  R.string.dlg_info,
	  resMessageID,
	  false) {
	  @Override
	  public boolean onOkClicked(String input) {
		return true;
	  }

	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
		  FDRPreferencesActivity.this);
	  }
	};
	pd.show();
  }

  /*
   * #===========================================================================
   * # I S H O M E A D D R E S S E M P T Y
   * #
   * # Check whether the Home address is set
   * #===========================================================================
   */
  private boolean isHomeAddressEmpty() {

	String currHome = sp.getString(Constants.getPrefHome(mContext), "");
	return currHome.equals("");
  }

  /*
   * #======================================================================= 
   * E D I T A N D R E S E T V A L U E S
   * # 
   * # Use the SharedPreferences.Editor to apply a an editted "key" value and
   * commit to store. Refresh the display
   * # of the PreferenceActivity to show this change...
   * #=======================================================================
   */
  private void editAndResetValue(String key, String resetValue) {
	// commit() writes synchronously, and the widget is then updated so the screen shows the stored
	// value. The key must belong to an EditTextPreference, or the cast below throws.
	sp.edit().putString(key, resetValue).commit();
	resetElementValue(key, resetValue);
  }

  /**
   * Same as above for a boolean; the key must belong to a CheckBoxPreference on this screen.
   */
  private void editAndResetValue(String key, boolean resetValue) {
	sp.edit().putBoolean(key, resetValue).commit();
	resetElementValue(key, resetValue);
  }

  private void resetElementValue(String key, String resetValue) {
	// get the text view and reset the value
	EditTextPreference myPrefText = (EditTextPreference) super.findPreference(key);
	myPrefText.setText(resetValue);
  }

  private void resetElementValue(String key, boolean resetValue) {
	// get the checkbox view and reset the value
	CheckBoxPreference myPrefbool = (CheckBoxPreference) super.findPreference(key);
	myPrefbool.setChecked(resetValue);
  }

  /**
   * Shared by the save button and the back key. The geocoding task is cancelled and detached so
   * its result never reaches this Activity, and the flag tells onStop to keep the location client
   * for the main screen.
   */
  private void onPreferenceActivityFinish() {

	/*
	 * #====================== Before we finish, close down threads
	 * #======================
	 */

	// Cancel any running reverse geocoding task
	if (_geoLocationTask != null) {
	  _geoLocationTask.cancel(true);
	  _geoLocationTask.unregister();
	  _geoLocationTask = null;
	}

	returningToMainActivity = true;
  }

  /*
   * #===========================================================================
   * # O N R E S U M E, O N P A U S E
   * #---------------------------------------------------------------------------
   * # Connect the location services and (re)attach or detach the geocoding
   * # task and the preference listener
   * #===========================================================================
   */
  @Override
  protected void onResume() {
	super.onResume();

	// Connect the location services
	LocationClientRequest.connect();

	// A result finished while detached is kept by the task and delivered by this register().
	if (_geoLocationTask != null) {
	  // Just in case the Activity has been regenerated, make sure its
	  // AsyncTask are also notified
	  _geoLocationTask.register(this, _geocodeListener);
	}

	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause() {
	super.onPause();
	// After this, a completed geocode result is held by the task until the next onResume.
	if (_geoLocationTask != null) {
	  // Handle the case where the Activity is hidden as its AsyncTask
	  // Threads are also notified
	  _geoLocationTask.unregister();
	}

	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  /*
   * #===========================================================================
   * # O N S T O P, O N S T A R T, O N C O N T E N T C H A N G E D
   * #
   * # Google Analytics tracking code
   * #===========================================================================
   */
  @Override
  public void onStop() {

	/*
	 * #=========================================================================
	 * # If we are not returning to the main Activity, close down any Location
	 * # clients - otherwise maintain this state between PreferenceActivity
	 * activ'n
	 * #=========================================================================
	 */
	if (!returningToMainActivity) {
	  // Location updates and the connection are only torn down when the screen is left without
	  // going through onPreferenceActivityFinish.
	  if (LocationClientRequest.isConnected()) {
		LocationClientRequest.stopPeriodicUpdates();
	  }
	  LocationClientRequest.disconnect();
	}

	super.onStop();

	// Stop the analytics tracking
	EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  public void onStart() {
	super.onStart();

	// Start the analytics tracking
	EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onContentChanged() {
	super.onContentChanged();
  }

  /*
   * #===========================================================================
   * # Get the address for what's at the current location
   * #---------------------------------------------------------------------------
   * # If location services are connected, get the last known location and
   * # asynchronously reverse geocode it with GeocodeReverse
   * #===========================================================================
   */
  private void handleGeocodeLocationClick() {

	// If location services are not connected, nothing is shown at all; the failure dialog appears
	// only when connected but no last location exists.
	Location myLocation = null;
	if (LocationClientRequest.isConnected()) {
	  myLocation = LocationClientRequest.getLastLocation();
	}

	if (myLocation != null) {
	  _geocodeListener = new ListenerAwareAsyncTask.OnCompleteListener<Integer, String[]>() {

		@Override
		public void onProgress(Integer... values) {
		  // updates from doInBackground
		}

		@Override
		public void onComplete(String[] result) {

		  // Geocoding completed....
		  if (_geoLocationTask != null) {
			_geoLocationTask.cancel(true);
			_geoLocationTask.unregister();
			_geoLocationTask = null;
		  }

		  if (result != null) {
			// Only the first address line is used as the base.
			getCurrentLocationAddressToBase(result);
		  }
		}
	  };

	  _geoLocationTask = new GeocodeReverse(this, this);
	  _geoLocationTask.register(this, _geocodeListener);
	  _geoLocationTask.execute(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));

	} else {
	  if (LocationClientRequest.isConnected()) {
		// failed to get the last location call
		getCurrentLocationAddressFail();
	  }
	}
  }

  /*
   * #===========================================================================
   * # Ask whether the new default stop minutes should be applied to the
   * # existing destinations
   * #===========================================================================
   */
  private void checkStopMinsUpdate() {

	PromptDialog pd = new PromptDialog(
	  this,
	  true,
	  R.string.app_name,
	  R.string.stop_mins_default_update) {
	  @Override
	  public boolean onOkClicked(String input) {
		// still required by the abstract class
		return true;
	  }

	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		switch (which) {
		  // Only Yes raises the flag; No just dismisses.
		  case DialogInterface.BUTTON_POSITIVE:
			((FDRApplication) mContext).setStopMinsChanged(true);
			break;
		}
	  }
	};
	pd.setMyPositiveButton(getString(R.string.dlg_yes));
	pd.setMyNegativeButton(getString(R.string.dlg_no));
	pd.show();
  }

  /*
   * #===========================================================================
   * # Report a location service problem and offer to open the location
   * # settings
   * #===========================================================================
   */
  private void getCurrentLocationAddressFail() {

	PromptDialog pd = new PromptDialog(
	  this,
	  true,
	  R.string.app_name,
	  R.string.location_service_problem) {
	  @Override
	  public boolean onOkClicked(String input) {
		// still required by the abstract class
		return true;
	  }

	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		switch (which) {
		  case DialogInterface.BUTTON_POSITIVE:
			// Yes opens the system location settings screen.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;
		}
	  }
	};
	pd.setMyPositiveButton(getString(R.string.dlg_yes));
	pd.setMyNegativeButton(getString(R.string.dlg_no));
	pd.show();

  }

  /*
   * #===========================================================================
   * # Confirm that the user wants to change her or his Base address to the
   * # address of the current location
   * #===========================================================================
   */
  private void getCurrentLocationAddressToBase(final String[] address) {

	PromptDialog pd = new PromptDialog(
	  this,
	  true,
	  R.string.app_name,
	  R.string.preference_base_from_location_overwrite) {
	  @Override
	  public boolean onOkClicked(String input) {
		// still required by the abstract class
		return true;
	  }

	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		switch (which) {
		  case DialogInterface.BUTTON_POSITIVE:
			// The listener is off during the edit, so the Base branch of onSharedPreferenceChanged
			// (newline stripping, change warning) is skipped and the reset flag is set directly
			// below. mBaseInitial is not updated.
			sp.unregisterOnSharedPreferenceChangeListener(FDRPreferencesActivity.this);
			// copy the address details to the Base preference
			// NOTE: the preference listener is temporarily unregistered
			// so we can edit without triggering the listener
			editAndResetValue(Constants.getPrefBase(mContext), address[0]);
			sp.registerOnSharedPreferenceChangeListener(FDRPreferencesActivity.this);
			((FDRApplication) mContext).setResetToBaseNeeded(true);
			Toast.makeText(
				getBaseContext(),
				mContext.getString(R.string.preference_base_from_location_done),
				Toast.LENGTH_SHORT)
			.show();
			break;
		}
	  }
	};
	pd.show();

  }

  @Override
  public void onBackPressed() {
	// also perform onPreferenceActivityFinish()
	onPreferenceActivityFinish();

	// The finish handling must run before super, which finishes the Activity and leads to onStop.
	super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Screen mode is reapplied here because the Activity is not recreated on this configuration
	// change.
	FDRApplication.setScreenMode(this, this);
  }
}
