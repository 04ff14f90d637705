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
 * Finds the addresses at a location through the Google Geocoding web service: the formatted
 * address of each result, nearest first, or null when there is none.
 */
public class GeocodeReverse extends ListenerAwareAsyncTask<LatLng, Integer, String[]> {
	private final Core mCore = new Core();

	public GeocodeReverse(Activity activity, Context context) {
		super(activity, null);
	}

	@Override
	protected String[] doInBackground(LatLng... params) {
		try {
			JsonNode root = mCore.getJsonNodeFromURL(LocationUtils.getURLGeocodeReverse(params[0]));
			JsonNode results = root.path("results");
			if (!mCore.mapJSONCheckStatus(root.path("status").asText()) || results.size() == 0) {
				return null;
			}
			String[] lines = new String[results.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = results.path(i).path("formatted_address").asText();
			}
			return lines;
		} catch (IOException e) {
			Log.d("FastDeliveryRoute", "GeocodeReverse - unable to reach the geocoding service", e);
			return null;
		}
	}
}
