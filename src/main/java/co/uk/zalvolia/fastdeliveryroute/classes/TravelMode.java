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
	 * Builds the travel-mode query fragment for a routing service, and passes on the encoding
	 * exception from URLEncode. Any mode or type not listed yields "" or omits that part.
	 */
	public final static String travelModeValue(TravelModeType type, int travelMode, int directionLanguage) throws UnsupportedEncodingException {
		String value = "";

		switch(type) {
		case GOOGLE_DISTANCE:
			switch(travelMode) {
			// Google maps modes 0 and 1 both to driving.
			case 0:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case 1:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case 2:
				value = "&mode=" + LocationUtils.URLEncode("bicycling");
				break;
			case 3:
				value = "&mode=" + LocationUtils.URLEncode("walking");
				break;
			}
			break;
		case GOOGLE_DIRECTION:
			switch(travelMode) {
			case 0:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case 1:
				value = "&mode=" + LocationUtils.URLEncode("driving");
				break;
			case 2:
				value = "&mode=" + LocationUtils.URLEncode("bicycling");
				break;
			case 3:
				value = "&mode=" + LocationUtils.URLEncode("walking");
				break;
			}
			// directions language
			switch(directionLanguage) {
			case 1:
				value = value.concat("&language=en");
				break;
			case 2:
				value = value.concat("&language=es");
				break;
			case 3:
				value = value.concat("&language=fr");
				break;
			case 4:
				value = value.concat("&language=de");
				break;
			case 5:
				value = value.concat("&language=it");
				break;
			}
			break;
		case YOURS_DISTANCE:
			switch(travelMode) {
			// Mode 0 requests the fastest route and mode 1 the shortest (fast=0).
			case 0:
				value = "&v=motorcar&fast=1&layer=mapnik";
				break;
			case 1:
				value = "&v=motorcar&fast=0&layer=mapnik";
				break;
			case 2:
				value = "&v=bicycle&layer=cn";
				break;
			case 3:
				value = "&v=foot&layer=mapnik";
				break;
			}
			break;
		case BING_ROUTING:
			switch(travelMode) {
			case 0:
				// This fragment starts the route path and query. Mode 2 has no case, so it returns
				// "".
				value = "Driving?&optmz=time";
				break;
			case 1:
				value = "Driving?&optmz=distance";
				break;
			case 3:
				value = "Walking?";
				break;
			}
			break;
		}
		return value;
	}
}
