// Stand-in for Google Play services' fused LocationClient. Not served by any registry here, so it
// delegates to the platform's android.location.LocationManager (GPS, then network provider): the
// locations come from the host device as on a phone.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the platform LocationManager behind the client's calls: connect posts to the main looper
 * and fails only when the system gives no location service, and update requests listen to the GPS
 * provider alone with just the request's interval, whereas the real client fuses providers and
 * honours the request's other settings.
 */
public class LocationClient {

    private final LocationManager mLocationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();
    private boolean mConnected = false;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /** Connects asynchronously, as the real client does: the callback comes on the main thread. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mLocationManager == null) {
                    if (mFailedListener != null) mFailedListener.onConnectionFailed(new ConnectionResult());
                    return;
                }
                mConnected = true;
                if (mCallbacks != null) mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (android.location.LocationListener listener : mListeners.values()) {
            mLocationManager.removeUpdates(listener);
        }
        mListeners.clear();
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public Location getLastLocation() {
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!mConnected) throw new IllegalStateException("Not connected");
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, platformListener);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        if (!mConnected) throw new IllegalStateException("Not connected");
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) mLocationManager.removeUpdates(platformListener);
    }
}
