/*
 * Models one delivery route: intermediate stops kept in three parallel lists (destinations, their
 * map markers, and pairs of the two), plus a start and a finish held outside those lists. The
 * constructor derives start and finish addresses from the base/here/home flags. When the route
 * ends at home and only the home address is known, it starts a shared background geocode whose
 * listener stores the home destination and coordinates, saves the address to preferences and calls
 * the registered RouteHomeGeocodeCompleteListener. The start and finish init methods also record
 * which base, home or here marker pair each end came from, and the NowAnotherDestination checks
 * compare those records with the current start and finish markers. checkIsRouteOptimizable derives
 * the optimizable flag from the optimize mode, the stop count and duplicate addresses.
 */
package co.uk.zalvolia.fastdeliveryroute.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.uk.zalvolia.fastdeliveryroute.ListenerAwareAsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class Route {
	/**
	 * Stops between start and finish. add and delete change this list together with mapMarkers and
	 * destinationMapMarker, so after add, index i names the same stop in destinations and
	 * mapMarkers.
	 */
	private ArrayList<Destination> destinations = new ArrayList<Destination>();
	private ArrayList<MapMarker> mapMarkers = new ArrayList<MapMarker>();
	private ArrayList<DestinationMapMarker> destinationMapMarker = new ArrayList<DestinationMapMarker>();
	/**
	 * Scratch list refilled on each getDestinationWithStartFinish call; the isExtra getters index
	 * into whatever that last call left here.
	 */
	ArrayList<Destination> destinationsExtras = new ArrayList<Destination>();
	private Context context;
	private Activity activity;
	private LatLng homeLatLng;
	/**
	 * Set false by the constructor and changed only through setHomeMarkerAdded; nothing else in
	 * this class reads it.
	 */
	private boolean homeMarkerAdded;

	private Destination startDest;
	private Destination finishDest;
	private Destination homeDest;
	private DestinationMapMarker startDestMapMarker;
	private DestinationMapMarker finishDestMapMarker;
	
	/**
	 * Pairs recorded by the init methods: SFB when the start is the base, EAB when the finish is
	 * the base, home when the finish is not the base, and here when the start is not the base.
	 * Each stays null until the matching init call.
	 */
	private DestinationMapMarker baseDestMapMarkerSFB;
	private DestinationMapMarker baseDestMapMarkerEAB;
	private DestinationMapMarker homeDestMapMarker;
	private DestinationMapMarker hereDestMapMarker;
	
	private int travelMode;
	private boolean optimizedRoute;
	private boolean optimizableRoute;
	private int optimizeMode;
	private boolean zoomToMarkersAndLine;
	private boolean startAtBase;
	private boolean endAtBase;
	private boolean endAtHome;
	private String routeBaseAddress;
	private String routeHomeAddress;
	private String routeHereAddress;
	private String startAddress;
	private String finishAddress;
	private SharedPreferences sharedPrefs;
	/**
	 * Static, so one pending home geocode is shared by every Route. Starting a new one replaces
	 * the reference to the previous one, whose listener still reads its own task.
	 */
	private static Geocode _geocodeTask;
	/**
	 * Also static and never reset to null, so it keeps the listener of the last started home
	 * geocode even after that geocode finishes.
	 */
	private static ListenerAwareAsyncTask.OnCompleteListener<Integer, Destination> _geocodeListener = null;
	private RouteHomeGeocodeCompleteListener routeHomeGeocodeCompleteListener;
	
	public Route(Activity activity, Context context, SharedPreferences sharedPrefs, boolean startFromBase, boolean endAtBase, boolean endAtHome, String routeBaseAddress, String routeHomeAddress, String startFromHereAddress, LatLng knownHomeLatLng, int travelMode, int optimizeMode) {
		// Both optimize flags start true; checkIsRouteOptimizable recomputes optimizableRoute
		// later.
		this.optimizedRoute = true;
		this.optimizableRoute = true;
		this.zoomToMarkersAndLine = true;
		this.homeMarkerAdded = false;
		this.homeLatLng = null;
		this.startDest = null;
		this.finishDest = null;
		this.homeDest = null;
		this.startDestMapMarker = null;
		this.finishDestMapMarker = null;
		this.baseDestMapMarkerSFB = null;
		this.baseDestMapMarkerEAB = null;
		this.homeDestMapMarker = null;
		this.hereDestMapMarker = null;
		this.context = context;
		this.activity = activity;
		this.sharedPrefs = sharedPrefs;
		this.startAtBase = startFromBase;
		this.endAtBase = endAtBase;
		this.endAtHome = endAtHome;
		this.routeBaseAddress = routeBaseAddress;
		this.routeHomeAddress = routeHomeAddress;
		this.travelMode = travelMode;
		this.optimizeMode = optimizeMode;
		this.routeHereAddress = startFromHereAddress;

		// Example: startFromBase false, endAtBase false and endAtHome true give startAddress = the
		// here address and finishAddress = the home address; with both end flags false,
		// finishAddress is "". endAtBase wins over endAtHome when both are set.
		this.startAddress = this.startAtBase ? this.routeBaseAddress : this.routeHereAddress;
		this.finishAddress = (!this.endAtBase) ? (endAtHome ? routeHomeAddress : "") : this.routeBaseAddress;

		// A geocode runs only when the route ends at home, a home address is set and its
		// coordinates were not passed in; known coordinates fill homeDest and homeLatLng at once
		// with no background work.
		if (this.endAtHome) {
			// Make sure we have a home address saved
			if (!this.routeHomeAddress.equals("")) {
				if (knownHomeLatLng == null)
					geoCodeTask(routeHomeAddress);
				else {
					setHomeDest(new Destination(this.routeHomeAddress, knownHomeLatLng, false));
					setHomeLatLng(knownHomeLatLng);
				}
			}
		}
	}
	
	/**
	 * Reads the remaining settings from preferences: end at base defaults to true, end at home to
	 * false, and the base and home addresses to "". Travel and optimize modes are stored as
	 * strings, so Integer.parseInt throws NumberFormatException if a stored value is not a whole
	 * number.
	 */
	public Route(Activity activity, Context context, SharedPreferences sharedPrefs, boolean startFromBase, String startFromHereAddress, LatLng knownHomeLatLng) {
		this(activity, context, sharedPrefs, startFromBase, 
				sharedPrefs.getBoolean(Constants.getPrefStartOverRTB(context), true), 
				sharedPrefs.getBoolean(Constants.getPrefStartOverRTH(context), false),
				sharedPrefs.getString(Constants.getPrefBase(context), ""), 
				sharedPrefs.getString(Constants.getPrefHome(context), ""), 
				startFromHereAddress, knownHomeLatLng, 
				Integer.parseInt(sharedPrefs.getString(Constants.getPrefTravelMode(context), String.valueOf(Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST))), 
				Integer.parseInt(sharedPrefs.getString(Constants.getPrefOptimizeRouteMode(context), String.valueOf(Constants.OPTIMIZE_OPT_ON_DUPS_NONE))) 
				);
	}

	/**
	 * The geocode's onComplete calls this listener with no null check, so it must be set before a
	 * home geocode started by the constructor completes with a result.
	 */
	public void setRouteHomeGeocodeCompleteListener(RouteHomeGeocodeCompleteListener listener) {
		routeHomeGeocodeCompleteListener = listener;
	}

	// Destinations & related information about start and finish
	public final int add(Destination destination, MapMarker mapMarker) {
		// Returns the new stop count, e.g. 4 after adding to a route with 3 stops. The start and
		// finish are never added here.
		destinations.add(destination);
		mapMarkers.add(mapMarker);
		destinationMapMarker.add(new DestinationMapMarker(destination, mapMarker));
		return destinations.size();
	}

	public final int add(String address, double lat, double lng, boolean isAddress, MapMarker mapMarker) {
		return add(new Destination(address, new LatLng(lat, lng), isAddress), mapMarker);
	}
	
	public final boolean isRouteInitiatedFully() {
		return this.isStartInitiated() && this.isFinishInitiated();
	}

	/**
	 * Sets the start and records the same destination and marker as the base pair when starting at
	 * base (also overwriting routeBaseAddress), or as the here pair otherwise. Each call wraps
	 * them in a new DestinationMapMarker, so the NowAnotherDestination checks compare the markers
	 * inside the pairs, not the wrappers.
	 */
	public final void initStartLocation(Destination startDest, MapMarker startMapMarker) {
		this.startDest = startDest;
		this.startAddress = this.startDest.getAddress();
		this.setStartDestMapMarker(new DestinationMapMarker(startDest, startMapMarker));
		if (this.startAtBase) {
			this.routeBaseAddress = this.startDest.getAddress();
			this.setBaseDestMapMarkerSFB(new DestinationMapMarker(startDest, startMapMarker));
		} else {
			this.setHereDestMapMarker(new DestinationMapMarker(startDest, startMapMarker));
		}
	}

	public DestinationMapMarker getStartDestMapMarker() {
		return this.startDestMapMarker;
	}
	
	/**
	 * Needs initStartLocation or setStartDestMapMarker first, since the start pair is null until
	 * then.
	 */
	public MapMarker getStartMapMarker() {
		return this.startDestMapMarker.getMapMarker();
	}
	
	public void setStartDestMapMarker(DestinationMapMarker value) {
		this.startDestMapMarker = value;
	}

	public final void setStartAddress(String value) {
		this.startAddress = value;
	}

	public final String getStartAddress() {
		return startAddress;
	}

	public void setStartDest(Destination value) { 
		this.startDest = value; 
	}

	public final Destination getStartDest() {
		return startDest;
	}

	/**
	 * Unlike getFinishLatLng, this has no null guard, so the start must be set first.
	 */
	public LatLng getStartLatLng() {
		return this.startDest.getLatlng();
	}

	public boolean isStartInitiated() {
		return(this.startDest != null);
	}

	/**
	 * Mirrors initStartLocation for the finish. Any finish that is not the base is recorded as
	 * home, so routeHomeAddress and the home pair change even when endAtHome is false.
	 */
	public final void initFinishLocation(Destination finishDest, MapMarker finishMapMarker) {
		this.finishDest = finishDest;
		this.finishAddress = this.finishDest.getAddress();
		this.setFinishDestMapMarker(new DestinationMapMarker(finishDest, finishMapMarker));
		if (this.getEndAtBase()) {
			this.routeBaseAddress = this.finishAddress;
			this.setBaseDestMapMarkerEAB(new DestinationMapMarker(finishDest, finishMapMarker));
		} else {
			this.routeHomeAddress = this.finishAddress;
			this.setHomeDestMapMarker(new DestinationMapMarker(finishDest, finishMapMarker));
		}
	}

	public DestinationMapMarker getFinishDestMapMarker() {
		return this.finishDestMapMarker;
	}

	public MapMarker getFinishMapMarker() {
		return this.finishDestMapMarker.getMapMarker();
	}

	public void setFinishDestMapMarker(DestinationMapMarker value) {
		this.finishDestMapMarker = value;
	}

	public Destination getFinishDest() {
		return this.finishDest;
	}

	public void setFinishDest(Destination value) {
		this.finishDest = value;
	}
	
	public final void setFinishAddress(String value) {
		this.finishAddress = value;
	}

	public final String getFinishAddress() {
		return finishAddress;
	}
	
	public LatLng getFinishLatLng() {
		// null while no finish has been set.
		return (this.finishDest == null) ? null : this.finishDest.getLatlng();
	}

	public boolean isFinishInitiated() {
		return(this.finishDest != null);
	}
	
	public LatLng getHomeLatLng() {
		return this.homeLatLng;
	}
	
	private void setHomeLatLng(LatLng latLng) {
		this.homeLatLng = latLng;
	}

	public String getHomeLat1E6() {
		// Microdegrees as text. Double.toString switches to exponent form at 1E7, so latitude 51.5
		// gives "5.15E7", and a missing home gives "0".
		return (this.homeLatLng == null) ? "0" : Double.toString(this.homeLatLng.latitude * 1E6);
	}

	public double getHomeLat() {
		// Returns 0 while the home coordinates are unknown, for example while the home geocode is
		// still pending.
		return (this.homeLatLng == null) ? 0 : this.homeLatLng.latitude;
	}

	public double getHomeLng() {
		return (this.homeLatLng == null) ? 0 : this.homeLatLng.longitude;
	}

	public String getHomeLng1E6() {
		return (this.homeLatLng == null) ? "0" : Double.toString(this.homeLatLng.longitude * 1E6);
	}

	public Destination getHomeDest() {
		return this.homeDest;
	}

	public void setHomeDest(Destination value) {
		this.homeDest = value;
	}

	private void setHomeAddressPref(String homeAddress) {
		// commit() writes the preference synchronously; the preference-reading constructor reads
		// this key as the home address for later routes.
		sharedPrefs.edit().putString(Constants.getPrefHome(this.context), homeAddress).commit();
	}

	public final int size() { 
		return this.destinations.size(); 
	}
	
	public Destination getDestinations(int element) { 
		return this.destinations.get(element); 
	}
	
	/**
	 * Returns the internal list itself, so edits made through it do not touch mapMarkers or
	 * destinationMapMarker.
	 */
	public ArrayList<Destination> getDestinations() {
		return this.destinations;
	}
	
	/**
	 * Fills the shared destinationsExtras list with the start, then all stops, then the finish if
	 * set, so a stop at index i in destinations sits at i+1 here. The start is added even when
	 * null. Callers get the same list object each time, and the next call overwrites it. Example:
	 * 3 stops plus a start and a finish give 5 entries.
	 */
	public ArrayList<Destination> getDestinationWithStartFinish() {
		this.destinationsExtras.clear();
		this.destinationsExtras.add(this.startDest);
		this.destinationsExtras.addAll(this.destinations);
		if (this.finishDest != null)
			this.destinationsExtras.add(this.finishDest);
		return this.destinationsExtras;
	}
	
	public String getDestAddress(int element) {
		return this.destinations.get(element).getAddress();
	}
	
	public Double getDestLatitude1E6(int element) {
		return this.destinations.get(element).getLat() * 1E6;
	}

	/**
	 * With isExtra true, element indexes the list last built by getDestinationWithStartFinish,
	 * where index 0 is the start.
	 */
	public double getDestLatitude(int element, boolean isExtra) {
		return isExtra ? this.destinationsExtras.get(element).getLat() : this.destinations.get(element).getLat();
	}
	
	public double getDestLongitude1E6(int element) {
		return this.destinations.get(element).getLng()*1E6;
	}
	
	public double getDestLongitude(int element, boolean isExtra) {
		return isExtra ? this.destinationsExtras.get(element).getLng() : this.destinations.get(element).getLng();
	}

	public String getDestLatLngStr(int element) {
		return this.destinations.get(element).getLatLngStr();
	}
	
	public final ArrayList<DestinationMapMarker> getDestinationMapMarkers() {
		return destinationMapMarker;
	}
	
	/**
	 * Orders pairs by marker ID from 1 up to the highest ID, taking the first pair found for each
	 * ID. IDs with no pair are skipped, and IDs below 1 never appear. Example: IDs 3, 1, 5 give
	 * the pairs for 1, 3, 5; an empty list gives a highest ID of -1, so the loop body never runs.
	 */
	public final ArrayList<DestinationMapMarker> getDestinationMapMarkerOrdered() {
		ArrayList<DestinationMapMarker> destMapMarkersOrdered = new ArrayList<DestinationMapMarker>();
		
		int element = 1;
		int elementHigh = this.getHighestMarkerID();
		if (element <= elementHigh) {
			do {
				// Find entry that matches this elements markerId
				for(DestinationMapMarker destMapMarker : this.destinationMapMarker) {
					if (destMapMarker.getMapMarker().getMarkerID() == element) {
						destMapMarkersOrdered.add(destMapMarker);
						break;
					}
				}
			} while(++element <= elementHigh);
		}
		return destMapMarkersOrdered;
	}
	private int getHighestMarkerID() {
		// -1 when there are no pairs, which getDestinationMapMarkerOrdered treats as nothing to
		// order.
		int id = -1;
		for(DestinationMapMarker destMapMarker : this.destinationMapMarker) {
			if (destMapMarker.getMapMarker().getMarkerID() > id) {
				id = destMapMarker.getMapMarker().getMarkerID();
			}
		}
		return id;
	}

	// Assorted start/finish info

	public boolean getEndAtBase() {
		return endAtBase;
	}

	public final void setEndAtBase(boolean value) {
		// Only the flag changes; finishAddress keeps whatever the constructor, initFinishLocation
		// or setFinishAddress last set.
		endAtBase = value;
	}

	public boolean getEndAtHome() {
		return endAtHome;
	}

	public void setEndAtHome(boolean value) {
		endAtHome = value;
	}

	public String getRouteBase() {
		return routeBaseAddress;
	}

	public boolean getStartAtBase() {
		return this.startAtBase;
	}

	public final void setStartAtBase(boolean startAtBase) {
		this.startAtBase = startAtBase;
	}

	/**
	 * Always the inverse of startAtBase, so a route starts from exactly one of base or here.
	 */
	public boolean getStartFromHere() {
		return !this.startAtBase;
	}

	public String getRouteHomeAddress() {
		return routeHomeAddress;
	}

	public void setRouteHomeAddress(String value) {
		routeHomeAddress = value;
	}

	public boolean getHomeMarkerAdded() {
		return homeMarkerAdded;
	}

	public void setHomeMarkerAdded(boolean value) {
		homeMarkerAdded = value;
	}

	public boolean getRouteHasHiddenMarkers() {
		boolean hasHiddenMarkers = false;

		for (Destination dest : this.destinations) {
			// Stops at the first stop that is not visible.
			if (dest.getIsVisible() == false) {
				hasHiddenMarkers = true;
				break;
			}
		}
		return hasHiddenMarkers;
	}

	public boolean isRouteStartFinishRouteDrawn() {
		// True only when both ends are set and the route either starts at base with endAtHome, or
		// starts from here with endAtBase or endAtHome; starting at base with only endAtBase gives
		// false.
		return (isStartInitiated() && isFinishInitiated() &&
				((this.getStartAtBase() && this.getEndAtHome()) ||
						(this.getStartFromHere() && this.getEndAtBase()) ||
						(this.getStartFromHere() && this.getEndAtHome())
						)
				);
	}
	
	public boolean isOptimizedRoute() { 
		return optimizedRoute; 
	}

	public void setOptimizedRoute(boolean value) {
		optimizedRoute = value;
	}

	public boolean isOptimizableRoute() {
		return optimizableRoute; 
	}

	public void setOptimizableRoute(boolean value) {
		optimizableRoute = value;
	}

	public final int getOptimizeMode() { 
		return optimizeMode; 
	}
	
	public final boolean getOptimizeModeDupsNotAllowed() { 
		// Only the two DUPS_NONE modes forbid duplicates; the other modes allow them.
		return (getOptimizeMode() == Constants.OPTIMIZE_OPT_ON_DUPS_NONE || getOptimizeMode() == Constants.OPTIMIZE_OPT_OFF_DUPS_NONE); 
	}
	
	public final void setOptimizeMode(int value) {
		optimizeMode = value;
	}

	public boolean checkIsRouteOptimizable() {
		// Reset first so the result depends only on the current mode and stops, not on an earlier
		// call.
		setOptimizableRoute(true);
		// Basic checks
 		if (this.optimizeMode == Constants.OPTIMIZE_OPT_OFF_DUPS_NONE || this.optimizeMode == Constants.OPTIMIZE_OPT_OFF_DUPS_ALLOWED)
			setOptimizableRoute(false);
		else {
			// Limit route optimization to 50 locations.
			if (this.size() > 50) 
				setOptimizableRoute(false);
			else {
				// Unless optimize mode 4 is selected, duplicate addresses make the route non-optimizable.
				if (this.optimizeMode != Constants.OPTIMIZE_OPT_ON_DUPS_ALLOWED_DUPS_GROUP) {
					// Compares every pair of stops by exact, case-sensitive address string. For
					// example, "A", "B", "A" matches at i=0, x=2 and marks the route not
					// optimizable. A route with more than 50 stops, or in an OFF mode, never
					// reaches this scan.
					for (int i = 0; i < this.size(); i++) {
						// Check duplicates and break out if we find a dup.
						for (int x = (i+1); x < this.size(); x++) {
							if (this.getDestinations(i).getAddress().equals(this.getDestinations(x).getAddress())) {
								setOptimizableRoute(false);
								// This break leaves only the inner loop; later outer passes cannot
								// set the flag back to true, so the result stays false.
								break;
							}
						}
					}
				}
			}
		}
		return this.isOptimizableRoute();
	}
	
	public int getTravelMode() {
		return travelMode;
	}

	public void setTravelMode(int travelMode) {
		this.travelMode = travelMode;
	}
	
	public ArrayList<MapMarker> getMapMarkers() { 
		return mapMarkers; 
	}
	
	public int getMapMarkerSize() {
		return mapMarkers.size(); 
	}
	
	public MapMarker getMapMarker(int element) {
		return mapMarkers.get(element);
	}

	public boolean getZoomToMarkersAndLine() { 
		return zoomToMarkersAndLine; 
	}
	
	public void setZoomToMarkersAndLine(boolean setZoom) {
		zoomToMarkersAndLine = setZoom;
	}

	public DestinationMapMarker getBaseDestMapMarkerSFB() {
		return this.baseDestMapMarkerSFB;
	}
	
	/**
	 * Like the other pair-based getters for base, home and here, this needs the matching init call
	 * first, since the pair is null until then.
	 */
	public MapMarker getBaseMapMarkerSFB() {
		return this.baseDestMapMarkerSFB.getMapMarker();
	}
	
	public Destination getBaseDestinationSFB() {
		return this.baseDestMapMarkerSFB.getDestination();
	}
	
	public void setBaseDestMapMarkerSFB(DestinationMapMarker value) {
		this.baseDestMapMarkerSFB = value;
	}
	
	public DestinationMapMarker getBaseDestMapMarkerEAB() {
		return this.baseDestMapMarkerEAB;
	}

	public MapMarker getBaseMapMarkerEAB() {
		return this.baseDestMapMarkerEAB.getMapMarker();
	}

	public Destination getBaseDestinationEAB() {
		return this.baseDestMapMarkerEAB.getDestination();
	}

	public void setBaseDestMapMarkerEAB(DestinationMapMarker value) {
		this.baseDestMapMarkerEAB = value;
	}

	public DestinationMapMarker getHomeDestMapMarker() {
		return this.homeDestMapMarker;
	}

	public MapMarker getHomeMapMarker() {
		return this.homeDestMapMarker.getMapMarker();
	}

	public Destination getHomeDestination() {
		return this.homeDestMapMarker.getDestination();
	}
	
	public void setHomeDestMapMarker(DestinationMapMarker value) {
		this.homeDestMapMarker = value;
	}
	
	public DestinationMapMarker getHereDestMapMarker() {
		return this.hereDestMapMarker;
	}

	public MapMarker getHereMapMarker() {
		return this.hereDestMapMarker.getMapMarker();
	}

	public Destination getHereDestination() {
		return this.hereDestMapMarker.getDestination();
	}

	public void setHereDestMapMarker(DestinationMapMarker value) {
		this.hereDestMapMarker = value;
	}

	/**
	 * Removes the pair, then the equal destination, then the equal marker, and each step runs only
	 * if the one before found a match; true means all three were removed. A pair found without a
	 * matching destination is still removed, and false is returned. Each removal inside a for-each
	 * is followed at once by break, so iteration never continues over the changed list.
	 */
	public final boolean delete(DestinationMapMarker destMapMarker) {
		boolean stage;

		stage = false;
		for(DestinationMapMarker dm : this.destinationMapMarker) {
			if (destMapMarker.equals(dm)) {
				this.destinationMapMarker.remove(dm);
				stage = true;
				break;
			}
		}

		if (stage) {
			stage = false;
			for(Destination dest : destinations) {
				if (destMapMarker.getDestination().equals(dest)) {
					this.destinations.remove(dest);
					stage = true;
					break;
				}
			}
			if (stage) {
				stage = false;
				for(MapMarker mm : this.mapMarkers) {
					if (destMapMarker.getMapMarker().equals(mm)) {
						this.mapMarkers.remove(mm);
						stage = true;
						break;
					}
				}
			}
		}
		return stage;
	}

	public final boolean getSFBNowAnotherDestination() {
		// True when a base pair was recorded for the start and its marker no longer equals the
		// current start marker, meaning the start was replaced after initStartLocation. The other
		// three checks work the same way for here, for base at the finish and for home.
		return this.getBaseDestMapMarkerSFB() != null && !this.getBaseMapMarkerSFB().equals(this.getStartMapMarker());
	}
	
	public final boolean getSFHNowAnotherDestination() {
		return this.getHereDestMapMarker() != null && !this.getHereMapMarker().equals(this.getStartMapMarker());
	}
	
	public final boolean getEABNowAnotherDestination() {
		return this.getBaseDestMapMarkerEAB() != null && !this.getBaseMapMarkerEAB().equals(this.getFinishMapMarker());
	}
	
	public final boolean getEAHNowAnotherDestination() {
		return this.getHomeDestMapMarker() != null && !this.getHomeMapMarker().equals(this.getFinishMapMarker());
	}
	
	/**
	 * Creates the task and its listener, stores both in the statics, registers the listener with
	 * the activity and only then runs the task on the home address.
	 */
	private void geoCodeTask(String address) {
		final Geocode geocodeTask = new Geocode(context, activity, "", null);
		_geocodeListener = new ListenerAwareAsyncTask.OnCompleteListener<Integer, Destination>() {
			@Override
			public void onProgress(Integer... values) {
			}

			@Override
			public void onComplete(Destination result) {
				// Save home address and coords
				if (result != null) {
					setHomeDest(result);
					// Coordinates come from this listener's task rather than from result.
					setHomeLatLng(new LatLng(geocodeTask.getLat(), geocodeTask.getLng()));

					// Save home address
					setRouteHomeAddress(result.getAddress());
					// Saving it lets routes built with the preference-reading constructor pick up
					// the geocoded address as home.
					setHomeAddressPref(result.getAddress());

					// Need to notify the caller that homeDest has changed.
					routeHomeGeocodeCompleteListener.onRouteHomeGeocodeComplete();
				}

				// Cleanup, unless a newer geocode has replaced this one
				if (_geocodeTask == geocodeTask) {
					_geocodeTask.cancel(true);
					_geocodeTask.unregister();
					// Clearing makes getGeocodeTask return null once no geocode started here is
					// pending.
					_geocodeTask = null;
				}
			}
		};

		_geocodeTask = geocodeTask;
		_geocodeTask.register(activity, _geocodeListener);
		_geocodeTask.execute(address);
	}

	/**
	 * Returns the task of the most recent home geocode, shared across all Route instances, or null
	 * after it has completed.
	 */
	public static Geocode getGeocodeTask() {
		return Route._geocodeTask;
	}
	
	public static ListenerAwareAsyncTask.OnCompleteListener<Integer, Destination> getGeocodeListener() {
		return Route._geocodeListener;
	}

}
