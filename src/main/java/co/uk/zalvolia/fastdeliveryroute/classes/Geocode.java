package co.uk.zalvolia.fastdeliveryroute.classes;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import co.uk.zalvolia.fastdeliveryroute.ListenerAwareAsyncTask;
import co.uk.zalvolia.fastdeliveryroute.core.Core;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

/**
 * Geocodes one address through the Google Geocoding web service. The result is a Destination with
 * the formatted address and coordinates of the first match, or null when nothing matches or the
 * service cannot be reached.
 */
public class Geocode extends ListenerAwareAsyncTask<String, Integer, Destination> {
	private final Core mCore = new Core();
	private final String mRegion;
	private double lat = 0, lng = 0;

	public Geocode(Context context, Activity activity, String region,
			OnCompleteListener<Integer, Destination> listener) {
		super(activity, listener);
		mRegion = region;
	}

	@Override
	protected Destination doInBackground(String... params) {
		try {
			JsonNode root = mCore.getJsonNodeFromURL(LocationUtils.getURLGeocode(params[0], mRegion));
			if (!mCore.mapJSONCheckStatus(root.path("status").asText())) {
				return null;
			}
			JsonNode first = root.path("results").path(0);
			lat = first.path("geometry").path("location").path("lat").asDouble();
			lng = first.path("geometry").path("location").path("lng").asDouble();
			return new Destination(first.path("formatted_address").asText(), new LatLng(lat, lng), false);
		} catch (IOException e) {
			Log.d("FastDeliveryRoute", "Geocode - unable to reach the geocoding service", e);
			return null;
		}
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
