/*
 * Keeps state that lives for the whole app process and is shared between activities through
 * getApplicationContext, which another activity here casts to this class. Most members are plain
 * getters and setters for values or change flags: one screen sets a flag, and another reads it and
 * clears it through the setter. Two flags, clear-search-history and cache-clear, reset themselves
 * when they are read, so only the first reader sees true. The static members, and setScreenMode,
 * work without an instance.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;

import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

public class FDRApplication extends Application {

    /**
     * Static rather than per instance, so it can be read through the class without the application
     * object.
     */
    private static boolean appAlreadyLoaded = false; // Whether the app has already been loaded.

    /**
     * Static and never initialised here, so it reads 0 until setDefaultStopMins is called.
     */
    private static int mDefaultStopMins; // Default number of minutes to stop at a destination.

    /**
     * This field, the saved route id and the navigate-here id all start at -1 until a caller sets
     * them.
     */
    private long mAddressListIdSelected = -1;
	private String mPlaceSelected = "";
	private String mPlaceId = "";
    private LatLng mPlaceLatLng = null;
    private long mSavedRouteToLoadID = -1;
    private String mSearchText;
    private boolean mClearSearchHistory = false;
    private int[] mRouteIndexArray;
    private boolean mRouteIndexArrayChanged = false;
    private boolean mRouteOptimise = true;
    private boolean mCountrySearchChanged = false;
    private boolean mScreenModeChanged = false;
    private boolean mRedrawNeeded = false;
    private boolean mResetToBaseNeeded = false;
    private boolean mUpdateBaseFromPosition = false;
    private boolean mSlowDeviceChanged = false;
    private String mContactURI = "";
    private int mNavigateHereID = -1;
    private boolean mMarkerStyleChanged = false;
    private boolean mStopMinsChanged = false;
    private boolean mCacheClear = false;

    // Return app name and version code.
    public final static String appNameAndVersion(Context context) {
        // Stays 0 if the package lookup fails, and 0 is then what the returned string shows.
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Mint.logException(e);
        }

        // For example, version code 42 gives "FastDeliveryRoute/42", and a failed lookup gives
        // "FastDeliveryRoute/0".
        return "FastDeliveryRoute".concat("/").concat(
                String.valueOf(versionCode));
    }

    // Track whether app already loaded or not.
    public static boolean isAppAlreadyLoaded() {
        return appAlreadyLoaded;
    }
    public static void setAppAlreadyLoaded(boolean value) {
        FDRApplication.appAlreadyLoaded = value;
    }

    public boolean isResetToBaseNeeded() {
        return mResetToBaseNeeded;
    }
    public void setResetToBaseNeeded(boolean set) {
        this.mResetToBaseNeeded = set;
    }

    public String getSearchText() {
        return mSearchText;
    }
    public void setSearchText(String set) {
        this.mSearchText = set;
    }

    public long getAddressIdSelected() {
        return mAddressListIdSelected;
    }
    public void setAddressIdSelected(long set) {
        this.mAddressListIdSelected = set;
    }

    public String getPlaceSelected() {
        return mPlaceSelected;
    }
    public void setPlaceSelected(String set) {
        this.mPlaceSelected = set;
    }

    public String getPlaceId() {
        return mPlaceId;
    }
    public void setPlaceId(String set) {
        this.mPlaceId = set;
    }

    public LatLng getPlaceLatLng() {
        return mPlaceLatLng;
    }
    public void setPlaceLatLng(LatLng latLng) { this.mPlaceLatLng = latLng; }

    public void setClearSearchHistory() {
        this.mClearSearchHistory = true; // cleared after recognised once.
    }
    /**
     * Read-and-clear: after setClearSearchHistory, the first call returns true and every later
     * call returns false until the flag is set again.
     */
    public boolean getClearSearchHistory() {
        boolean toReturn = false;
        if(mClearSearchHistory) {
            toReturn = true;
            mClearSearchHistory = false;
        }
        return toReturn;
    }

    public void setSavedRouteToLoad(long savedRouteToLoad) {
        this.mSavedRouteToLoadID = savedRouteToLoad;
    }
    public long getSavedRouteToLoad() {
        return mSavedRouteToLoadID;
    }

    /**
     * The array reference is stored as given, so later changes made through the caller's array
     * also appear here.
     */
    public void setRouteIndexArray(int[] routeIndexArray) {
        this.mRouteIndexArray = routeIndexArray;
    }
    public int[] getRouteIndexArray() {
        return mRouteIndexArray;
    }
    public void setRouteIndexArrayChanged(boolean changed) {
        this.mRouteIndexArrayChanged = changed;
    }
    public boolean getRouteIndexArrayChanged() {
        return this.mRouteIndexArrayChanged;
    }

    public void setRouteOptimise(boolean set) {
        this.mRouteOptimise = set;
    }
    public boolean getRouteOptimise() {
        return mRouteOptimise;
    }

    public boolean getCountrySearchChanged() { return mCountrySearchChanged; }
    public void setCountrySearchChanged(boolean countrySearchChanged) {
        this.mCountrySearchChanged = countrySearchChanged;
    }

    public boolean getScreenModeChanged() { return mScreenModeChanged; }
    public void  setScreenModeChanged(boolean set) { this.mScreenModeChanged = set; }

    public boolean isRedrawNeeded() { return mRedrawNeeded; }
    public void setRedrawNeeded(boolean set) { this.mRedrawNeeded = set; }

    public boolean getUpdateBaseFromPosition() { return this.mUpdateBaseFromPosition; }
    public void setUpdateBaseFromPosition(boolean set) { this.mUpdateBaseFromPosition = set; }

    public boolean getSlowDeviceChanged() { return this.mSlowDeviceChanged; }
    public void setSlowDeviceChanged(boolean set) { this.mSlowDeviceChanged = set; }

    public String getContactURI() {return this.mContactURI; }
    public void setContactURI(String set) {this.mContactURI = set; }

    public int getNavigateHereID() { return mNavigateHereID; }
    public void setNavigateHereID(int navigateHereID) {
        this.mNavigateHereID = navigateHereID;
    }

    public boolean getMarkerStyleChanged() { return this.mMarkerStyleChanged;}
    public void setMarkerStyleChanged(boolean markerStyleChanged) {this.mMarkerStyleChanged = markerStyleChanged; }

    public final boolean isStopMinsChanged() { return this.mStopMinsChanged; }
    public final void setStopMinsChanged(boolean set) {this.mStopMinsChanged = set; }

    /**
     * Same read-and-clear pattern as getClearSearchHistory: the stored value is returned once and
     * then reset to false.
     */
    public boolean getCacheClear() {
        boolean toReturn = mCacheClear;
        mCacheClear = false;
        return toReturn;
    }
    public void setCacheClear() {
        mCacheClear = true;
    }

    /**
     * Returns the static value, so it is the same for every caller and stays 0 until set.
     */
    public static int getDefaultStopMins() {
        return mDefaultStopMins;
    }
    public static void setDefaultStopMins(int defaultStopMins) { FDRApplication.mDefaultStopMins = defaultStopMins; };

    // Set landscape or portrait orientation from the preferences.
    public static void setScreenMode(Activity act, Context ctx){

        // The preference key comes from Constants using the activity. A missing preference counts
        // as false, so portrait is the default.
        boolean landscapeMode = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(Constants.getPrefLandscapeMode(act), false);

        // The orientation is always set one way or the other, so an activity never keeps the
        // system's free rotation after this call.
        if(landscapeMode) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
