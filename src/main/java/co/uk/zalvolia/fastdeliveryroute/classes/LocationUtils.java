package co.uk.zalvolia.fastdeliveryroute.classes;

import android.content.Context;

import co.uk.zalvolia.fastdeliveryroute.R;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding, the Places API key and the Google Maps web-service URLs.
 */
public final class LocationUtils {
	private static final String MAPS_API_BASE = "https://maps.googleapis.com/maps/api";
	private static String placesAPIkey = null;

	private LocationUtils() {}

	/** The app's start hands over its Context, from which the API key is read. */
	public static void init(Context context) {
		placesAPIkey = context.getString(R.string.places_api_key);
	}

	public static String URLEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	public static String placesAPIkey() {
		return placesAPIkey;
	}

	public static String getURLPlaceDetails(String placeID) throws UnsupportedEncodingException {
		return MAPS_API_BASE + "/place/details/json?placeid=" + URLEncode(placeID) + "&key=" + URLEncode(placesAPIkey);
	}

	public static String getURLGeocode(String address, String region) throws UnsupportedEncodingException {
		return MAPS_API_BASE + "/geocode/json?address=" + URLEncode(address)
				+ (region.equals("") ? "" : "&region=" + URLEncode(region));
	}

	public static String getURLGeocodeReverse(LatLng latLng) throws UnsupportedEncodingException {
		return MAPS_API_BASE + "/geocode/json?latlng=" + URLEncode(latLng.latitude + "," + latLng.longitude);
	}

	/** Origins and destinations are "|"-separated; travelMode is TravelMode's GOOGLE_DISTANCE fragment. */
	public static String getURLDistanceMatrix(String origins, String destinations, String travelMode)
			throws UnsupportedEncodingException {
		return MAPS_API_BASE + "/distancematrix/json?origins=" + URLEncode(origins)
				+ "&destinations=" + URLEncode(destinations) + travelMode;
	}
}
