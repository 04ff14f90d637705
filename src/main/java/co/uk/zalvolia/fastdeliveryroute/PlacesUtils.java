/*
 * Builds Places web-service request URLs and turns their JSON replies into Destination lists or
 * LatLng coordinates. placeUtilsAutoCompleteInternal and addPlaceLocation make blocking calls
 * through Core, so they must run off the UI thread. autocomplete and addPlaceLocationTask wrap
 * them in ListenerAwareAsyncTask instances, start them on ThreadPoolExecute and return them so
 * callers can manage listeners. The country and base coordinates set at construction shape every
 * autocomplete request.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.util.Log;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.classes.LocationUtils;
import co.uk.zalvolia.fastdeliveryroute.classes.ThreadPoolExecute;
import co.uk.zalvolia.fastdeliveryroute.core.Core;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class PlacesUtils {

    /**
     * These parts are joined into the request path, for example base + "/autocomplete" + "/json".
     */
    public static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    public static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    public static final String OUT_JSON = "/json";
    public static final String PLACES_DETAIL = "/details";

    /**
     * Core fetches a URL and parses the reply as JSON.
     */
    private final Core mCore = new Core();

    private String mCountry = "";
    private double mBaseLat = 0, mBaseLng = 0;

    public PlacesUtils(String country,
                       double baseLat,
                       double baseLng) {

        mCountry = country;
        mBaseLat = baseLat;
        mBaseLng = baseLng;
    }

    public ListenerAwareAsyncTask<String, Integer, ArrayList<Destination>> autocomplete(String input,
                                                                                        final Activity activity,
                                                                                        ListenerAwareAsyncTask.OnCompleteListener<Integer, ArrayList<Destination>> _listener) {

        final ListenerAwareAsyncTask<String, Integer, ArrayList<Destination>> _task =
                new ListenerAwareAsyncTask<String, Integer, ArrayList<Destination>>(activity, _listener) {

                    @Override
                    protected ArrayList<Destination> doInBackground(String... params) {
                        // params[0] is the single input string passed to executeTask below.
                        return placeUtilsAutoCompleteInternal(params[0]);
                    }
                };

        ThreadPoolExecute.executeTask(_task, new String[]{input});

        return _task;
    }

    public ArrayList<Destination> placeUtilsAutoCompleteInternal(String input) {

        ArrayList<Destination> resultList = null;
        JsonNode jsonNode = null;

        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            // The key comes first so that every later parameter can start with "&".
            sb.append("?key=" + LocationUtils.URLEncode(LocationUtils.placesAPIkey()));

            // An empty country sends no country filter; the country must not be null, or equals
            // would throw.
            if (!mCountry.equals("")) {
                sb.append("&components=country:").append(URLEncoder.encode(mCountry, "UTF-8"));
            }

            // Location bias is left out only when both values are zero; (51.5, 0) is still sent.
            if (mBaseLat != 0 || mBaseLng != 0) {
                sb.append("&location=");
                sb.append(URLEncoder.encode(String.valueOf(mBaseLat), "UTF-8")).append(",");
                sb.append(URLEncoder.encode(String.valueOf(mBaseLng), "UTF-8"));
                // A fixed radius of 5000 metres around the base point.
                sb.append("&radius=").append(URLEncoder.encode("5000", "UTF-8"));
            }

            // The input is encoded with "utf8", a charset alias accepted in the same way as
            // "UTF-8".
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            jsonNode = mCore.getJsonNodeFromURL(sb.toString());
        } catch (ClientProtocolException cpe) {
            // jsonNode stays null here, so the method returns null, just as the IOException branch
            // does.
            Log.d("FastDeliveryRoute", "placeUtilsAutoCompleteInternal ClientProtocolException - Error connecting to Places API");
        } catch (IOException ex) {
            Log.e("FastDeliveryRoute", "placeUtilsAutoCompleteInternal IOException - Error connecting to Places API", ex);
            return null;
        }

        if (jsonNode != null) {
            // path() returns a missing node rather than null, so a reply without predictions gives
            // an empty list.
            JsonNode predictions = jsonNode.path("predictions");

            // extract autocomplete
            resultList = new ArrayList<Destination>();

            for (JsonNode prediction : predictions) {
                JsonNode types = prediction.path("types");

                Iterator<JsonNode> ite = types.iterator();
                String placeID = null;

                while (ite.hasNext()) {
                    // The place ID is taken only for establishments: types
                    // ["establishment","point_of_interest"] give an ID, while ["route","geocode"]
                    // leave it null.
                    if (ite.next().asText().equals("establishment")) {
                        placeID = prediction.path("place_id").asText();

                        break;
                    }
                }

                // The third argument is true exactly when a place ID was found.
                resultList.add(new Destination(
                        prediction.path("description").asText(),
                        placeID,
                        placeID != null)
                );
            }
        }

        // Null when the request failed, an empty list when no predictions came back.
        return resultList;
    }

    public ListenerAwareAsyncTask<String, Integer, LatLng> addPlaceLocationTask(
            String input,
            final Activity activity,
            ListenerAwareAsyncTask.OnCompleteListener<Integer, LatLng> _listener) {

        final ListenerAwareAsyncTask<String, Integer, LatLng> _placeLocationTask =
                new ListenerAwareAsyncTask<String, Integer, LatLng>(activity, _listener) {

                    @Override
                    protected LatLng doInBackground(String... params) {
                        return addPlaceLocation(params[0]);
                    }
                };

        ThreadPoolExecute.executeTask(_placeLocationTask, new String[]{input});

        return _placeLocationTask;
    }

    private LatLng addPlaceLocation(String placeID) {

        LatLng latlng = null;
        JsonNode jsonNode = null;

        try {
            // The details URL for the place ID is built by LocationUtils.
            jsonNode = mCore.getJsonNodeFromURL(LocationUtils.getURLPlaceDetails(placeID));
        } catch (ClientProtocolException cpe) {
            Log.d("FastDeliveryRoute", "addPlaceLocation ClientProtocolException - connecting to Place Details API");
        } catch (IOException ex) {
            Log.e("FastDeliveryRoute", "addPlaceLocationError IOException - connecting to Place Details API", ex);
            return null;
        }

        if (jsonNode != null) {
            // Missing nodes along this path give 0.0 from asDouble, so a reply without a location
            // gives LatLng(0, 0) rather than null.
            JsonNode locations = jsonNode.path("result").path("geometry").path("location");

            // extract location
            final double lat = locations.path("lat").asDouble();
            final double lng = locations.path("lng").asDouble();

            latlng = new LatLng(lat, lng);
        }

        // Null only when the request failed or returned no JSON.
        return latlng;
    }
}
