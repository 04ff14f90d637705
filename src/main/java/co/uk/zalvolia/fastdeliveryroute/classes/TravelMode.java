/*
 * Turns the app's travel-mode and direction-language settings into the request fragment for one of
 * four routing services. Each service case maps the travel-mode constant to its own query text,
 * and only Google direction requests also get a language parameter. Any combination without a case
 * leaves the fragment empty or, for directions, holding only the language part.
 */
package co.uk.zalvolia.fastdeliveryroute.classes;

import java.io.UnsupportedEncodingException;

public final class TravelMode {

	public enum TravelModeType {
		GOOGLE_DISTANCE,
		GOOGLE_DIRECTION,
		YOURS_DISTANCE,
		BING_ROUTING
	}

	/**
	 * The checked exception can only come from LocationUtils.URLEncode, used in the two Google
	 * cases. directionLanguage is read only for GOOGLE_DIRECTION. Example: BING_ROUTING with
	 * PREFS_TRAVEL_MODE_BICYCLING matches no case and returns "".
	 */
	public final static String travelModeValue(TravelModeType type, int travelMode, int directionLanguage) throws UnsupportedEncodingException {
		String value = "";

		switch(type) {
		case GOOGLE_DISTANCE:
			switch(travelMode) {
			case Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			// Fastest and shortest driving give the same Google mode; only the YOURS and Bing
			// cases tell them apart.
			case Constants.PREFS_TRAVEL_MODE_DRIVING_SHORTEST:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case Constants.PREFS_TRAVEL_MODE_BICYCLING:
				value = "&mode=" + LocationUtils.URLEncode("bicycling");
				break;
			case Constants.PREFS_TRAVEL_MODE_WALKING:
				value = "&mode=" + LocationUtils.URLEncode("walking");
				break;
			}
			break;
		case GOOGLE_DIRECTION:
			switch(travelMode) {
			case Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case Constants.PREFS_TRAVEL_MODE_DRIVING_SHORTEST:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case Constants.PREFS_TRAVEL_MODE_BICYCLING:
				value = "&mode=" + LocationUtils.URLEncode("bicycling");
				break;
			case Constants.PREFS_TRAVEL_MODE_WALKING:
				value = "&mode=" + LocationUtils.URLEncode("walking");
				break;
			}
			// directions language
			switch(directionLanguage) {
			case Constants.PREFS_DIRECTION_LANGUAGE_ENGLISH:
				value = value.concat("&language=en");
				break;
			case Constants.PREFS_DIRECTION_LANGUAGE_SPANISH:
				value = value.concat("&language=es");
				break;
			case Constants.PREFS_DIRECTION_LANGUAGE_FRENCH:
				value = value.concat("&language=fr");
				break;
			case Constants.PREFS_DIRECTION_LANGUAGE_GERMAN:
				value = value.concat("&language=de");
				break;
			case Constants.PREFS_DIRECTION_LANGUAGE_ITALIAN:
				value = value.concat("&language=it");
				break;
			}
			break;
		case YOURS_DISTANCE:
			switch(travelMode) {
			case Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST:
				value = "&v=motorcar&fast=1&layer=mapnik";
				break;
			case Constants.PREFS_TRAVEL_MODE_DRIVING_SHORTEST:
				value = "&v=motorcar&fast=0&layer=mapnik";
				break;
			case Constants.PREFS_TRAVEL_MODE_BICYCLING:
				value = "&v=bicycle&layer=cn";
				break;
			case Constants.PREFS_TRAVEL_MODE_WALKING:
				value = "&v=foot&layer=mapnik";
				break;
			}
			break;
		case BING_ROUTING:
			switch(travelMode) {
			case Constants.PREFS_TRAVEL_MODE_DRIVING_FASTEST:
				// Bing values start with a mode word and "?" rather than "&" as the other
				// services' values do, and walking carries no optimisation parameter.
				value = "Driving?&optmz=time";
				break;
			case Constants.PREFS_TRAVEL_MODE_DRIVING_SHORTEST:
				value = "Driving?&optmz=distance";
				break;
			case Constants.PREFS_TRAVEL_MODE_WALKING:
				value = "Walking?";
				break;
			}
			break;
		}
		return value;
	}
}
