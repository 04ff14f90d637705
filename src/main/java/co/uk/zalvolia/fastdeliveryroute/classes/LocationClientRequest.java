package co.uk.zalvolia.fastdeliveryroute.classes;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * The app's one location client, behind static calls. Whoever starts the app gives it its Context.
 */
public final class LocationClientRequest {
	private static LocationClient sLocationClient = null;
	private static Context sApplication = null;

	private static final GooglePlayServicesClient.ConnectionCallbacks CALLBACKS =
			new GooglePlayServicesClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
				}

				@Override
				public void onDisconnected() {
				}
			};

	private static final GooglePlayServicesClient.OnConnectionFailedListener FAILED =
			new GooglePlayServicesClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
				}
			};

	private LocationClientRequest() {}

	/** One client for the application: a new application (process) gets a new client. */
	public static void init(Context context) {
		if (sLocationClient == null || sApplication != context.getApplicationContext()) {
			sApplication = context.getApplicationContext();
			sLocationClient = new LocationClient(sApplication, CALLBACKS, FAILED);
		}
	}

	public static void connect() {
		if (sLocationClient != null && !sLocationClient.isConnected()) {
			sLocationClient.connect();
		}
	}

	public static boolean isConnected() {
		return sLocationClient != null && sLocationClient.isConnected();
	}

	public static Location getLastLocation() {
		return sLocationClient.getLastLocation();
	}

	/** This client requests no periodic updates of its own (FDRLocationService has its own client), so none are left to stop. */
	public static void stopPeriodicUpdates() {
	}

	public static void disconnect() {
		if (sLocationClient != null) {
			sLocationClient.disconnect();
		}
	}
}
