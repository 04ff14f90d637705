/*
 * Lets the user pick a place from live Places autocomplete suggestions and passes the choice back
 * through the application object. onCreate reads the country and base coordinates from the intent
 * extras, builds a PlacesUtils with them and attaches an adapter whose filter fetches predictions
 * on a worker thread. Picking a suggestion always stores its address; if it has a place ID, a
 * background task looks up its coordinates, and its listener stores the ID and location before
 * finishing. The task's listener is detached in onPause and attached again in onResume, and the
 * optional banner follows the same lifecycle.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;
import co.uk.zalvolia.fastdeliveryroute.classes.Destination;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PlacesAutocompleteActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Created lazily by setupBanner and left null when ads are off, which is why every lifecycle
     * method checks it for null.
     */
    private AdView adView;
    private PlacesUtils placesUtils;

    // tasks
    private ListenerAwareAsyncTask<String, Integer, LatLng> _placeLocationTask = null;

    /**
     * Kept as a field so onResume can attach the same listener again to a task still pending after
     * a pause.
     */
    private ListenerAwareAsyncTask.OnCompleteListener<Integer, LatLng> _placeLocationListener = null;

    private String mCountry = "";
    /**
     * A pair of zeros means no base location; PlacesUtils then sends no location bias.
     */
    private double mBaseLat = 0, mBaseLng = 0;
    private boolean mNoAdsUpgrade = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.places_autocomplete_activity);

        // set full screen mode
        FDRApplication.setScreenMode(this, this);

        Intent myIntent = getIntent();
        // The launching intent must carry extras, since getExtras() returns null otherwise and
        // this line would throw.
        mCountry = myIntent.getExtras().getString(Constants.placesAutocompleteCountry);
        mBaseLat = myIntent.getExtras().getDouble(Constants.placesAutocompleteBaseLat);
        mBaseLng = myIntent.getExtras().getDouble(Constants.placesAutocompleteBaseLng);
        // Defaults to false, so the banner is shown unless the caller sets the flag.
        mNoAdsUpgrade = myIntent.getBooleanExtra("noAdsUpgrade", false);
        placesUtils = new PlacesUtils(mCountry, mBaseLat, mBaseLng);

        AutoCompleteTextView autoCompView = (AutoCompleteTextView) findViewById(R.id.autocomplete_place);
        // The third argument is the TextView id inside each row layout that the adapter fills with
        // an address.
        autoCompView.setAdapter(new PlacesAutoCompleteAdapter(this,
                R.layout.places_autocomplete_list_item,
                R.id.item));
        autoCompView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The item comes from PlacesAutoCompleteAdapter.getItem, so it is a Destination built by
        // PlacesUtils.
        Destination res = (Destination) adapterView.getItemAtPosition(position);

        final String address = res.getAddress();
        final String placeId = res.getPlaceID();

        Toast.makeText(this, address, Toast.LENGTH_SHORT).show();

        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.autocomplete_place).getWindowToken(), 0);

        ((FDRApplication) getApplicationContext()).setPlaceSelected(address);

        // PlacesUtils sets a place ID only for predictions typed "establishment"; any other
        // address finishes at once with only the address stored.
        if (placeId != null && !placeId.equals("")) {
            // get place's location before returning to main activity
            _placeLocationListener =
                    new ListenerAwareAsyncTask.OnCompleteListener<Integer, LatLng>() {

                        @Override
                        public void onProgress(Integer... progress) {
                        }

                        @Override
                        public void onComplete(LatLng result) {
                            // Clears the field so onPause and onResume stop detaching and
                            // attaching a task that has already delivered its result.
                            if (_placeLocationTask != null) {
                                _placeLocationTask.cancel(true);

                                _placeLocationTask.unregister();

                                _placeLocationTask = null;
                            }

                            ((FDRApplication) getApplicationContext()).setPlaceId(placeId);
                            ((FDRApplication) getApplicationContext()).setPlaceLatLng(result);

                            finish();
                        }
                    };

            // The task starts on the thread pool with this activity and listener, and the field
            // keeps it for the lifecycle methods.
            _placeLocationTask = placesUtils.addPlaceLocationTask(placeId, this, _placeLocationListener);
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the listener is detached; the task field is kept so onResume can attach the same
        // listener again.
        if (_placeLocationTask != null) {
            _placeLocationTask.unregister();
        }

        // The banner pauses with the activity; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_placeLocationTask != null) {
            // Attaches the stored listener again to the pending task, if there is one.
            _placeLocationTask.register(this, _placeLocationListener);
        }

        // Runs on every resume: the banner is created only once, but it is added to the container
        // and given a new ad request each time.
        setupBanner();
        if (adView != null) {
            adView.resume();
        }
    }

    /*
     * Called by Android when the device configuration changes during runtime
     * (for example, from portrait to landscape).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // set full screen mode
        FDRApplication.setScreenMode(this, this);
    }

    /**
     * Adapter that handles Autocomplete requests from the Places API.
     *
     * @see android.widget.Filterable
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<Destination> implements Filterable {

        /**
         * Holds the latest predictions; getCount, getItem and getView read this list rather than
         * ArrayAdapter's own storage, and publishResults replaces it.
         */
        private ArrayList<Destination> resultList;
        private LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId) {

            super(context, resource, textViewResourceId);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getCount() {
            return (resultList == null ? 0 : resultList.size());
        }

        @Override
        public Destination getItem(int index) {

            // An index past the end gives null; with three results, index 3 returns null.
            if ((resultList == null) || (index > (getCount() - 1))) {
                return null;
            }

            return resultList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            if (rowView == null) {
                // The row is inflated without a parent and is reused through convertView when one
                // is passed in.
                rowView = inflater.inflate(R.layout.places_autocomplete_list_item, null);
            }

            final TextView item = (TextView) rowView.findViewById(R.id.item);

            if (item != null) {
                // Each row shows only the prediction's description, which is stored as the
                // address.
                item.setText(resultList.get(position).getAddress());
            }

            return rowView;
        }

        @Override
        public Filter getFilter() {
            // performFiltering runs on a filter worker thread and publishResults runs on the UI
            // thread. resultList is replaced only in publishResults, together with the refresh.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();

                    // A null constraint returns empty results with a count of 0, so publishResults
                    // invalidates the list.
                    if (constraint != null) {

                        // get live autocomplete results
                        ArrayList<Destination> found = placesUtils.placeUtilsAutoCompleteInternal(constraint.toString());

                        filterResults.values = found;

                        // This count decides in publishResults whether the list is refreshed or
                        // invalidated.
                        filterResults.count = found.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Results without values keep the previous list in place.
                    if (results != null && results.values != null) {
                        resultList = (ArrayList<Destination>) results.values;
                    }
                    // With a count of 0 the adapter reports its data as invalid instead of
                    // changed.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }
    }

    /**
     * Adds the banner to the R.id.banner container and loads an ad unless the no-ads upgrade flag
     * is set.
     */
    private void setupBanner() {

        // check if ads are disabled
        if ("fdrflavor".equals("fdrplusflavor") ||
                "fdrflavor".equals("frpplusflavor") ||
                mNoAdsUpgrade) {
            return;
        }

        // step 1 - initialise ad
        if (adView == null) {

            // create the ad and load the adView with the ad
            adView = new AdView(this);

            // The ad unit id is read through Constants for this context.
            adView.setAdUnitId(Constants.getAdmobBannerId(this));
            adView.setAdSize(AdSize.BANNER);
        }

        // step 2 - add adView to display
        final ViewGroup view = (ViewGroup)findViewById(R.id.banner);

        try {
            // addView throws IllegalStateException when the banner already has a parent, as
            // happens from the second resume on; ignoring it keeps the banner already in place.
            view.addView(adView);
        } catch (IllegalStateException e) {
            // ignore
        }

        // step 3 - load the adView with the ad
        final AdRequest adRequest = new AdRequest.Builder().build();
        // A fresh request is built and loaded on every call.
        adView.loadAd(adRequest);
    }
}
