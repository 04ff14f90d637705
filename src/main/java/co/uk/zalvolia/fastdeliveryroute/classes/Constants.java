/*
 * Holds the app's shared constants: intent extra key names, activity request codes, menu item
 * positions, preference option values, and enums that map stored integer ids to enum constants.
 * Preference key names are not literals here. Each one is read from a string resource the first
 * time its getter runs, then kept in a static field. After that first call, the Context argument
 * is ignored. The cached strings stay for as long as the class stays loaded.
 */
package co.uk.zalvolia.fastdeliveryroute.classes;

import android.content.Context;

import co.uk.zalvolia.fastdeliveryroute.R;

/**
 * Only static members are used, and the private constructor stops anyone from creating an
 * instance.
 */
public final class Constants {

    /**
     * These two navigation tool ids are Strings and are not final, so any code can reassign them
     * at runtime. Compare them with equals, not ==.
     */
    public static String
            NAV_TOOL_STD = "0", NAV_TOOL_WAZE = "1";

    /**
     * The first four are product flavor names and the last two are the standard debug and release
     * build type names, all held as plain strings.
     */
    public static final String
        FLAVOR_FDR = "fdrflavor", FLAVOR_FDR_PLUS = "fdrplusflavor", FLAVOR_FRP = "fastrouteplannerflavor", FLAVOR_FRP_PLUS = "frpplusflavor",
        BUILD_TYPE_DEBUG_IN_BETA = "debug", BUILD_TYPE_RELEASE_IN_BETA = "release";

    // places autocomplete extra key names
    public static final String placesAutocompleteCountry = "country";
    /**
     * Holds the same text as routeInfoNoAdsUpgrade, so an Intent that carried both extras would
     * hold only one value under that key.
     */
    public static final String placesAutocompleteNoAdsUpgrade = "noAdsUpgrade";
    /**
     * The base position travels as two separate extras, one for latitude and one for longitude,
     * rather than as one object.
     */
    public static final String placesAutocompleteBaseLat = "baseLat", placesAutocompleteBaseLng = "baseLng";

    // route info extra key names
    public static final String routeInfoList = "co.uk.zalvolia.fastdeliveryrouteplus.routesummary.ShowRouteInfoActivity";

    /**
     * Header keys for the route info extras. The routeInfoNoAdsUpgrade key shares its string with
     * the places autocomplete one above.
     */
    public static final String
        routeInfoHeadStartRouteAt = "startRouteAt", routeInfoHeadFinishRouteAt = "finishRouteAt",
        routeInfoHeadOptimized = "optimized", routeInfoHeadHome = "home", routeInfoHeadBase = "base",
        routeInfoHeadTravelMode = "travelMode",
        routeInfoNoAdsUpgrade = "noAdsUpgrade";

    // contact add extra key names
    public static final String
        LATLNG_PREFIX = "LATLNG:",
        contactAddExtraLat = "establishmentLat", contactAddExtraLng = "establishmentLng", contactAddExtraName = "route_name", contactAddExtraAddress = "route_address", contactAddExtraNotes = "route_notes";

    // placeholder direction marker
    public static final String RECOVERY_DIRECTION = "<<<###RECOVERY_DIRECTION###>>>";
    /**
     * Not final, so this prefix can be changed at runtime like the navigation tool ids.
     */
    public static String FRAGMENT_PREFIX = "fragment";

    /**
     * No unit is stated for this value, unlike the cap on the next line, so check its callers
     * before you change it.
     */
    public static final int MIN_DISTANCE_ACCURACY_GEOCODER = 500;
    /**
     * The cap is in meters, so 2000000 is 2,000 km.
     */
    public static final int  MAX_DISTANCE_BETWEEN_IN_METERS = 2000000;
    /**
     * A concurrency limit of 15 and two chunk sizes of 30 and 100. If the chunk sizes are used to
     * split a list, 65 items at a chunk of 30 would go out as 30, 30 and 5.
     */
    public static final int TINYGEOCODER_ASYNC_LIMIT = 15, TINYGEOCODER_BING_MAX_CHUNK = 30, TINYGEOCODER_MAPQUEST_MAX_CHUNK = 100;

    /**
     * Unlike the two positive counts beside it, the middle value is -1.
     */
    public static final int BITMAP_LOADED_BUFFER = 10, BITMAP_LOAD_ICONS_MAX_NEEDED_BUFFER_AMOUNT = -1, BITMAP_TO_LOAD = 50;

    /**
     * One cap on stops for non-optimized routes, the same for every product flavor.
     */
    public final static int STOP_LIMIT_NON_OPTIMIZED_MAX_ALL_FLAVORS = 200;

    /**
     * The request codes run without gaps from 1001 to 1010 and are all distinct, so
     * onActivityResult can tell each result apart. Keep any new code distinct from these.
     */
    public final static short REQUEST_CODE_GOOGLE_PLAY = 1001, REQUEST_CODE_PREFERENCES = 1002,
            REQUEST_CODE_LOAD_ROUTE = 1003, REQUEST_CODE_EDIT_ROUTE = 1004,
            REQUEST_CODE_SHOW_ROUTE_INFO = 1005, REQUEST_CODE_SEARCH = 1006, REQUEST_CODE_CONTACT_PICK = 1007;
    /**
     * These continue the same numbering from 1008.
     */
    public final static short REQUEST_CODE_CONTACT_ADD = 1008, REQUEST_CODE_FILE_EXPLORER_PICK = 1009;
    public final static short REQUEST_CODE_IAB_PURCHASE_FLOW = 1010;

    // fragments
    public final static int SPLASH_FRAGMENT = 0, EDIT_DESTINATIONS_FRAGMENT = 1;
    /**
     * Tag strings used to find dialog or fragment instances. Each must stay unique within the
     * fragment manager that uses it.
     */
    public final static String FRAGMENT_TAG_EDIT_DESTINATION = "edit_destination_dialog";
    public final static String FRAGMENT_TAG_PLACE_ID_WEBVIEW = "place_id_webview";

    /**
     * The two result values a location service can report on arrival: 0 for done and 1 for
     * continue.
     */
    public static final int FDR_LOCATION_SERVICE_ARRIVED_DONE = 0, FDR_LOCATION_SERVICE_ARRIVED_CONTINUE = 1;

    /**
     * Travel mode values start at 0. The direction language values below start at 1 instead, so
     * the two sets do not share a base.
     */
    public static final int PREFS_TRAVEL_MODE_DRIVING_FASTEST = 0, PREFS_TRAVEL_MODE_DRIVING_SHORTEST = 1, PREFS_TRAVEL_MODE_BICYCLING = 2, PREFS_TRAVEL_MODE_WALKING = 3;
    public static final int
            PREFS_DIRECTION_LANGUAGE_ENGLISH = 1,
            PREFS_DIRECTION_LANGUAGE_SPANISH = 2,
            PREFS_DIRECTION_LANGUAGE_FRENCH = 3,
            PREFS_DIRECTION_LANGUAGE_GERMAN = 4,
            PREFS_DIRECTION_LANGUAGE_ITALIAN = 5;

    /**
     * Units are stored as strings "1" and "2", not ints, so compare with equals against the stored
     * preference text.
     */
    public static final String PREFS_UNITS_MILES = "1", PREFS_UNITS_METRIC = "2";

    /**
     * The three route line styles are 0, 1 and 2. ROUTE_LINE_TYPE_NONE is the highest value, not
     * the lowest.
     */
    public static final int ROUTE_LINE_TYPE_THIN = 0, ROUTE_LINE_TYPE_THICK = 1, ROUTE_LINE_TYPE_NONE = 2;

    public static final String nonprefSettingFollowmeMode = "prefs_follow_me_mode";
    /**
     * Each constant carries an explicit id from 1 to 3 that differs from its ordinal (0 to 2).
     * Store and restore it with the id, not with ordinal(), so that reordering the constants does
     * not change saved values.
     */
    public enum FollowMeType { FollowOn(1), FollowAndRotateMap(2), FollowOff(3);

        private final int id;
        FollowMeType(int id) { this.id = id; }

        /**
         * Scans every constant without stopping early. The ids are unique, so the last match is
         * the only match: id 2 gives FollowAndRotateMap. An id with no match, such as 0 or 4,
         * returns null, so callers must handle null.
         */
        public static FollowMeType getFollowMeType(int id) {
            FollowMeType ret = null;
            for(FollowMeType fmt : FollowMeType.values()) { if(fmt.id == id) { ret = fmt; } }
            return ret;
        }

        /**
         * Returns the explicit id, for example 3 for FollowOff. Passing null throws a
         * NullPointerException.
         */
        public static int getFollowMeTypeID(FollowMeType toFind) { return toFind.id; }
    }
    /**
     * A plain enum with no explicit ids. Its only values are the names and ordinals, so reordering
     * it changes ordinal().
     */
    public enum GeocodedType {
        Geocoder, GoogleClientAPI, TinyGeocoder
    }
    public enum URLCallType {
        GoogleClientAPI, TinyGeocoder
    }

    /**
     * Ids run from 1 to 5 in declaration order, each one above its ordinal.
     */
    public enum MarkerStyle { Random(1), DestBluePickupRed(2), DestGreenPickupOrange(3), OldSmall(4), OldLarge(5);

        private final int id;
        MarkerStyle(int id) { this.id = id; }

        /**
         * Works the same way as getFollowMeType. An unknown id such as 6 returns null.
         */
        public static MarkerStyle getMarkerStyle(int id) {
            MarkerStyle ret = null;
            for(MarkerStyle ms : MarkerStyle.values()) { if(ms.id == id) { ret = ms; } }
            return ret;
        }

        /**
         * Returns the explicit id, for example 4 for OldSmall. Passing null throws a
         * NullPointerException.
         */
        public static int getMarkerStyleID(MarkerStyle toFind) { return toFind.id; }
    }

    // event names
    public final static String event_default_init = "init", event_loaded_route = "EVENT_LOADED_ROUTE", event_saved_route = "EVENT_SAVED_ROUTE",
            event_edited_route = "EVENT_EDITED_ROUTE", event_using_app = "EVENT_USING_APP", event_made_route_over_25 = "EVENT_ROUTE_OVER_25",
            event_made_route_over_45 = "EVENT_ROUTE_OVER_45", event_made_route_over_15 = "EVENT_ROUTE_OVER_15", event_made_route_over_35 = "EVENT_ROUTE_OVER_35";

    /**
     * Three separate extra keys for a file browse result: a directory, a file name and a full
     * path.
     */
    public final static String fileExplorerPath = "fileExplorerPath", fileExplorerFile = "fileExplorerFile", fileExplorerFilePath = "fileExplorerFilePath";

    /**
     * Three zoom behaviours, 0 to 2, where 0 is the default.
     */
    public static final int
            ZOOM_ROUTE_DEFAULT = 0,
            ZOOM_ROUTE_PAN_ONLY = 1,
            ZOOM_ROUTE_NONE = 2;

    // load splash interstitial prefs key
    public static final String PREFS_SPLASH_KEY = "loadSplashInterstitial";

    /**
     * The default stop time is kept as a string, "5".
     */
    public final static String PREFS_STOP_MINS_DEFAULT = "5";

    /**
     * The preference schema number, currently 3.
     */
    public final static int PREFS_CURRENT_VERSION = 3;

    public final static int SLOW_DEVICE_SETTING_MEDIUM = 50;

    /**
     * Each group below restarts its own numbering, so one number stands for several items across
     * menus. For example, 0 is EXPORT_MENU_DESTINATIONS, CONTACTUS_MENU_EMAIL_DEV,
     * MARKERMENU_NAVIGATE and others, so compare a value only against the group for the menu it
     * came from. The OPTIMIZE_ON_ACTION values start at 1, not 0. FRAGMENT_COUNT is 2, matching
     * the two fragment indices 0 and 1 declared earlier.
     */
    public final static int

    EXPORT_MENU_DESTINATIONS = 0,
            EXPORT_MENU_ROUTE_INFO = 1,
            EXPORT_MENU_EXPORT_ROUTE = 2,

    CONTACTUS_MENU_EMAIL_DEV = 0,
            CONTACTUS_MENU_MSG_CENTER = 1,
            CONTACTUS_MENU_EXPORT_ROUTE_HELP_DESK = 2,

    MARKERMENU_NAVIGATE = 0,
            MARKERMENU_EDIT_DEST = 1,
            MARKERMENU_CONTACT_ADD = 2,
            MARKERMENU_MARK_DONE = 3,
            MARKERMENU_MARK_DONE_HIDE = 4,
            MARKERMENU_PICKUP_TOGGLE = 5,
            MARKERMENU_START_HERE = 6,
            MARKERMENU_END_HERE = 7,
            MARKERMENU_REMOVE_RECALC = 8,
            MARKERMENU_FAVOURITE_TOGGLE = 9,
            MARKERMENU_RESTORE_ALL = 10,
            MARKERMENU_RESTORE_START_FINISH = 11,

    IMPORT_OPTIMIZE_MODE_DIALOG_START_WITH_DUPS = 0,
            IMPORT_OPTIMIZE_MODE_DIALOG_ADD = 1,

    OPTIMIZE_ON_ACTION_CHECK_DISTDUR = 1,
            OPTIMIZE_ON_ACTION_CALLROUTE = 2,

    OPTIMIZE_OPT_ON_DUPS_NONE = 0, OPTIMIZE_OPT_ON_DUPS_ALLOWED_UNTIL = 1,
            OPTIMIZE_OPT_OFF_DUPS_NONE = 2, OPTIMIZE_OPT_OFF_DUPS_ALLOWED = 3,
            OPTIMIZE_OPT_ON_DUPS_ALLOWED_DUPS_GROUP = 4,

    FRAGMENT_COUNT = 2,
            IAB_PURCHASE_MENU_NOADS_UPGRADE = 0,
            IAB_PURCHASE_MENU_SUB_25 = 1,
            IAB_PURCHASE_MENU_SUB_50 = 2,
            IAB_PURCHASE_MENU_IMPORT_ADDR = 3,
            IAB_PURCHASE_MENU_IMPORT_ROUTE = 4;

    /**
     * Private so that no code outside this class can create an instance.
     */
    private Constants() {}

    // resource strings, loaded lazily and cached
    private static String admobBannerId = null;
    /**
     * The value is read from resources on the first call and cached in admobBannerId. Later calls
     * return the cached string whatever Context they pass, so only the first call needs a Context
     * that can reach resources.
     */
    public static String getAdmobBannerId(Context ctx) {
        if(admobBannerId == null) { admobBannerId = ctx.getResources().getString(R.string.admob_banner_unit_id); }
        return admobBannerId;
    }

    /**
     * Null means the key has not been loaded yet. Each field is filled by its own getter below and
     * then never reset to null.
     */
    private static String prefsVersion = null, prefsSaveAndExit = null, prefsBase = null, prefsHome = null, prefsBaseFromLocation = null, prefsReturnToBase = null,
            prefsReturnToHome = null, prefsThickRouteLine = null, prefsColorLine = null, prefsLargeStopIcons = null, prefsUnits = null,
            prefsClearSearchHistory = null, prefsAutoSaveNamedRouteChange = null, prefsSlowDevice = null, prefsShowTouchedLocation = null,
            prefsUseCountrySearchLimit = null, prefsResetToBaseConfirm = null, prefsStartOverFromBase = null,
            prefsStartOverRTB = null, prefsStartOverRTH = null, prefsShowExportSendRoute = null, prefsTravelMode = null,
            prefsDirectionLanguage = null, prefsTurboRouteDist = null, prefsMarkerStyle = null, prefsLandscapeMode = null,
            prefsOptimizeRouteMode = null, prefsStopMins = null, prefsShowImportAddresses = null, prefsMapquestMultiDistdur = null,
            prefsVersionThisInfoShow = null, prefsShowWhatsNew = null, prefsRouteLineType = null, prefsNavigationTool = null,
            prefsExperimentalSettingsCategory = null, prefsCacheClear = null, prefsZoomToRouteOnAdd = null, prefsShowDestAddHereButton = null,
            prefsEditDestOnAdd = null, prefsNavigateContinuous = null;

    /**
     * A literal key, not read from resources, so its getter needs no Context.
     */
    public static final String SYS_INFO_INT_START_OVER_COUNT = "START_OVER_COUNT";

    /**
     * Every getter below follows this same pattern: it checks for null, loads the key once with
     * ctx.getResources().getString, and returns the cached string. A null ctx on a first call
     * throws, but it is ignored once the key is cached.
     */
    public static String getPrefVersion(Context ctx) { if(prefsVersion == null) { prefsVersion = ctx.getResources().getString(R.string.prefs_version_key); } return prefsVersion; }

    public static String getPrefSaveAndExit(Context ctx) { if(prefsSaveAndExit == null) { prefsSaveAndExit = ctx.getResources().getString(R.string.prefs_save_and_exit_key); } return prefsSaveAndExit; }

    public static String getPrefBase(Context ctx) { if(prefsBase == null) { prefsBase = ctx.getResources().getString(R.string.prefs_base_key); } return prefsBase; }

    public static String getPrefHome(Context ctx) { if(prefsHome == null) { prefsHome = ctx.getResources().getString(R.string.prefs_home_key); } return prefsHome; }

    public static String getPrefBaseFromLocation(Context ctx) { if(prefsBaseFromLocation == null) { prefsBaseFromLocation = ctx.getResources().getString(R.string.prefs_base_from_location_key); } return prefsBaseFromLocation; }

    public static String getPrefReturnToBase(Context ctx) { if(prefsReturnToBase == null) { prefsReturnToBase = ctx.getResources().getString(R.string.prefs_return_to_base_key); } return prefsReturnToBase; }

    public static String getPrefReturnToHome(Context ctx) { if(prefsReturnToHome == null) { prefsReturnToHome = ctx.getResources().getString(R.string.prefs_return_to_home_key); } return prefsReturnToHome; }

    public static String getPrefThickRouteLine(Context ctx) { if(prefsThickRouteLine == null) { prefsThickRouteLine = ctx.getResources().getString(R.string.prefs_thick_route_line_key); } return prefsThickRouteLine; }

    public static String getPrefColorLine(Context ctx) { if(prefsColorLine == null) { prefsColorLine = ctx.getResources().getString(R.string.prefs_color_line_key); } return prefsColorLine; }

    public static String getPrefLargeStopIcons(Context ctx) { if(prefsLargeStopIcons == null) { prefsLargeStopIcons = ctx.getResources().getString(R.string.prefs_large_stop_icons_key); } return prefsLargeStopIcons; }

    public static String getPrefUnits(Context ctx) { if(prefsUnits == null) { prefsUnits = ctx.getResources().getString(R.string.prefs_units_key); } return prefsUnits; }

    public static String getPrefClearSearchHistory(Context ctx) { if(prefsClearSearchHistory == null) { prefsClearSearchHistory = ctx.getResources().getString(R.string.prefs_clear_search_history_key); } return prefsClearSearchHistory; }

    public static String getPrefAutoSaveNamedRouteChange(Context ctx) { if(prefsAutoSaveNamedRouteChange == null) { prefsAutoSaveNamedRouteChange = ctx.getResources().getString(R.string.prefs_auto_save_named_route_changes_key); } return prefsAutoSaveNamedRouteChange; }

    public static String getPrefSlowDevice(Context ctx) { if(prefsSlowDevice == null) { prefsSlowDevice = ctx.getResources().getString(R.string.prefs_slow_device_key); } return prefsSlowDevice; }

    public static String getPrefShowTouchedLocation(Context ctx) { if(prefsShowTouchedLocation == null) { prefsShowTouchedLocation = ctx.getResources().getString(R.string.prefs_show_touched_location_key); } return prefsShowTouchedLocation; }

    public static String getPrefUseCountrySearchLimit(Context ctx) { if(prefsUseCountrySearchLimit == null) { prefsUseCountrySearchLimit = ctx.getResources().getString(R.string.prefs_use_current_country_search_limit_key); } return prefsUseCountrySearchLimit; }

    public static String getPrefResetToBaseConfirm(Context ctx) { if(prefsResetToBaseConfirm == null) { prefsResetToBaseConfirm = ctx.getResources().getString(R.string.prefs_reset_to_base_confirm_key); } return prefsResetToBaseConfirm; }

    public static String getPrefStartOverFromBase(Context ctx) { if(prefsStartOverFromBase == null) { prefsStartOverFromBase = ctx.getResources().getString(R.string.prefs_start_over_from_base_key); } return prefsStartOverFromBase; }

    public static String getPrefStartOverRTB(Context ctx) { if(prefsStartOverRTB == null) { prefsStartOverRTB = ctx.getResources().getString(R.string.prefs_start_over_rtb_key); } return prefsStartOverRTB; }

    public static String getPrefStartOverRTH(Context ctx) { if(prefsStartOverRTH == null) { prefsStartOverRTH = ctx.getResources().getString(R.string.prefs_start_over_rth_key); } return prefsStartOverRTH; }

    public static String getPrefShowExportSendRoute(Context ctx) { if(prefsShowExportSendRoute == null) { prefsShowExportSendRoute = ctx.getResources().getString(R.string.prefs_menu_show_export_send_route_key); } return prefsShowExportSendRoute; }

    /**
     * The same lazy pattern, written over several lines. The travel mode values stored under this
     * key line up with the PREFS_TRAVEL_MODE constants only if the caller maps them that way.
     */
    public static String getPrefTravelMode(Context ctx) {
        if(prefsTravelMode == null) { prefsTravelMode = ctx.getResources().getString(R.string.prefs_travel_mode_key); } return prefsTravelMode;
    }

    public static String getPrefDirectionLanguage(Context ctx) {
        if(prefsDirectionLanguage == null) { prefsDirectionLanguage = ctx.getResources().getString(R.string.prefs_direction_language_key); } return prefsDirectionLanguage;
    }

    public static String getPrefTurboRouteDist(Context ctx) { if(prefsTurboRouteDist == null) { prefsTurboRouteDist = ctx.getResources().getString(R.string.prefs_turbo_dist_key); } return prefsTurboRouteDist; }

    public static String getPrefMarkerStyle(Context ctx) { if(prefsMarkerStyle == null) { prefsMarkerStyle = ctx.getResources().getString(R.string.prefs_marker_style_key); } return prefsMarkerStyle; }

    public static String getPrefLandscapeMode(Context ctx) { if(prefsLandscapeMode == null) { prefsLandscapeMode = ctx.getResources().getString(R.string.prefs_landscape_mode_key); } return prefsLandscapeMode; }

    public static String getPrefOptimizeRouteMode(Context ctx) { if(prefsOptimizeRouteMode == null) { prefsOptimizeRouteMode = ctx.getResources().getString(R.string.prefs_optimize_route_mode_key); } return prefsOptimizeRouteMode; }

    /**
     * Returns only the key name. The stop minutes value itself comes from wherever the caller
     * reads this key.
     */
    public static String getPrefStopMins(Context ctx) { if(prefsStopMins == null) { prefsStopMins = ctx.getResources().getString(R.string.prefs_stop_time_key); } return prefsStopMins; }

    public static String getPrefShowImportAddresses(Context ctx) { if(prefsShowImportAddresses == null) { prefsShowImportAddresses = ctx.getResources().getString(R.string.prefs_menu_show_import_addresses_key); } return prefsShowImportAddresses; }

    public static String getPrefMapquestMultiDistdur(Context ctx) { if(prefsMapquestMultiDistdur == null) { prefsMapquestMultiDistdur = ctx.getResources().getString(R.string.prefs_mapquest_multi_distdur_key); } return prefsMapquestMultiDistdur; }

    /**
     * Unlike the others, this getter reads a resource whose name does not end in "_key". It is
     * still loaded once and cached like the rest.
     */
    public static String getPrefVersionThisInfoShow(Context ctx) { if(prefsVersionThisInfoShow == null) { prefsVersionThisInfoShow = ctx.getResources().getString(R.string.prefs_version_info_4510_show); } return prefsVersionThisInfoShow; }

    public static String getPrefShowWhatsNew(Context ctx) { if(prefsShowWhatsNew == null) { prefsShowWhatsNew = ctx.getResources().getString(R.string.prefs_whats_new_key); } return prefsShowWhatsNew; }

    public static String getPrefRouteLineType(Context ctx) { if(prefsRouteLineType == null) { prefsRouteLineType = ctx.getResources().getString(R.string.prefs_route_line_type_key); } return prefsRouteLineType; }

    public static String getPrefNavigationTool(Context ctx) {
        if(prefsNavigationTool == null) { prefsNavigationTool = ctx.getResources().getString(R.string.prefs_navigation_tool_key); } return prefsNavigationTool;
    }

    public static String getPrefExperimentalSettingsCategory(Context ctx) {
        if(prefsExperimentalSettingsCategory == null) { prefsExperimentalSettingsCategory = ctx.getResources().getString(R.string.prefs_experimental_settings_category_key); } return prefsExperimentalSettingsCategory;
    }

    /**
     * The getters from here on use the "getPrefs" prefix instead of "getPref", but they behave the
     * same way.
     */
    public static String getPrefsCacheClear(Context ctx) {
        if(prefsCacheClear == null) { prefsCacheClear = ctx.getResources().getString(R.string.prefs_cache_clear_key); } return prefsCacheClear;
    }

    public static String getPrefsZoomToRouteOnAdd(Context ctx) {
        if(prefsZoomToRouteOnAdd == null) { prefsZoomToRouteOnAdd = ctx.getResources().getString(R.string.prefs_zoom_to_route_on_add_key); } return prefsZoomToRouteOnAdd;
    }

    public static String getPrefsShowDestAddHereButton(Context ctx) {
        if(prefsShowDestAddHereButton == null) { prefsShowDestAddHereButton = ctx.getResources().getString(R.string.prefs_show_destination_add_here_key); } return prefsShowDestAddHereButton;
    }

    public static String getPrefsEditDestOnAdd(Context ctx) {
        if(prefsEditDestOnAdd == null) { prefsEditDestOnAdd = ctx.getResources().getString(R.string.prefs_edit_destination_on_add_key); } return prefsEditDestOnAdd;
    }

    /**
     * The last lazy getter. If you add a key, you need both a new field on the declaration list
     * above and a getter in this pattern.
     */
    public static String getPrefsNavigateContinuous(Context ctx) {
        if(prefsNavigateContinuous == null) { prefsNavigateContinuous = ctx.getResources().getString(R.string.prefs_navigate_continuous_key); } return prefsNavigateContinuous;
    }

}
