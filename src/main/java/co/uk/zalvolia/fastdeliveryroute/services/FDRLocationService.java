/*
 * Runs as a started and bound Android service that tracks the device through the Play services
 * LocationClient and reports arrival at a target point. onCreate starts connecting the client;
 * once connected, onConnected asks for high-accuracy updates, and onLocationChanged compares each
 * fix with the target set through the binder's service reference. Within 50 metres the target is
 * cleared, the notification cancelled, and onArrival messages the single client registered through
 * the Messenger and, if asked, starts MainActivity. The notification is posted only while a target
 * is set, and the static running flag lets other code check for a live instance.
 */
package co.uk.zalvolia.fastdeliveryroute.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import co.uk.zalvolia.fastdeliveryroute.MainActivity;
import co.uk.zalvolia.fastdeliveryroute.R;
import co.uk.zalvolia.fastdeliveryroute.classes.Constants;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class FDRLocationService extends Service
        implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener{

    /**
     * This is static so callers can check it without binding. It is set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean isRunning = false;

    /**
     * A string resource ID reused as the notification ID; notify and cancel must pass the same
     * value to address the one notification.
     */
    private int NOTIFICATION_ID = R.string.local_service_started;
    /**
     * Created once per service instance; onBind hands this same binder to every caller.
     */
    private IBinder mBinder = new FDRLocationBinder();
    private NotificationManager mNotificationManager;
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private LatLng mLatLngTarget;
    /**
     * Decides both which arrival code the client receives and whether MainActivity is started on
     * arrival.
     */
    private boolean mShowActivityOnArrival = false;

    /**
     * Values of msg.what understood by IncomingHandler; register stores msg.replyTo as the client
     * and unregister clears it.
     */
    public static final int MSG_SET_INT_VALUE = 3;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_REGISTER_CLIENT = 1;

    /** The currently registered client. */
    Messenger mClient;
    /** Messenger handed to clients for sending messages to this service. */
     final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // No target is set yet at creation, so this call posts nothing; setLatLngTarget posts the
        // notification later.
        showNotification();
        isRunning = true;

        mLocationClient = new LocationClient(getApplicationContext(),
                this, // ConnectionCallbacks
                this); // OnConnectionFailedListener
        // Connecting is asynchronous: updates are requested only in onConnected, and a failed
        // connection stops the service through onConnectionFailed.
        mLocationClient.connect();
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Updates are removed only on a connected client, as it may still be connecting or may
        // have failed.
        if (mLocationClient.isConnected()) mLocationClient.removeLocationUpdates(this);
        mLocationClient.disconnect();
        mNotificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binder callers get the service object itself through getService, or its messenger binder
        // through getMessenger.
        return mBinder;
    }

    public class FDRLocationBinder extends Binder {
        public FDRLocationService getService() {
            return FDRLocationService.this;
        }

        public IBinder getMessenger() {
            return mMessenger.getBinder();
        }
    }

    public void setLatLngTarget(LatLng llTarget) {
        // A new target replaces the old one and re-arms arrival after an earlier target was
        // cleared; the repost under the same ID updates the notification text in place.
        mLatLngTarget = llTarget;
        showNotification();
    }

    public void setShowActivityOnArrival(boolean value) {
        mShowActivityOnArrival = value;
    }

    private void onArrival() {
        // send message to the registered client
        if (mClient != null) {
            try {
                if (mShowActivityOnArrival) {
                    // arg1 carries the arrival code and arg2 is unused; when send fails with
                    // RemoteException the client is forgotten and later arrivals message no one.
                    mClient.send(Message.obtain(null, MSG_SET_INT_VALUE, Constants.FDR_LOCATION_SERVICE_ARRIVED_DONE, 0));
                } else {
                    mClient.send(Message.obtain(null, MSG_SET_INT_VALUE, Constants.FDR_LOCATION_SERVICE_ARRIVED_CONTINUE, 0));
                }
            } catch (RemoteException e) {
                mClient = null;
            }
        }

        if (mShowActivityOnArrival) {
            Intent mainActivity = new Intent(this, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivity);
        }
    }

    // Handle incoming messages from clients
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A second registration replaces the first, so only the latest client receives
                    // arrival messages.
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClient = null;
                    break;
                case MSG_SET_INT_VALUE:

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any connection failure ends the service; onDestroy then clears the running flag and
        // cancels the notification.
        stopSelf();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Updates are requested about every 5 seconds but may be delivered as often as every
        // second when faster fixes are available.
        mLocationRequest.setInterval(5000L);  // 5 seconds
        mLocationRequest.setFastestInterval(1000L); // 1 second

        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onDisconnected() {
        try {
            // Removal can throw IllegalStateException when the client is no longer connected, so
            // the error is only printed.
            mLocationClient.removeLocationUpdates(this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if (mLatLngTarget != null) {
                LatLng llCurrentLoc = new LatLng(location.getLatitude(),
                        location.getLongitude());

                // arrived once within 50 metres of the target
                if (SphericalUtil.computeDistanceBetween(
                        llCurrentLoc, mLatLngTarget) < 50.0) {
                    // The target is cleared before onArrival runs, so each target triggers arrival
                    // at most once; its notification goes with it.
                    mLatLngTarget = null;
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    onArrival();
                }
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Builds the "navigating to" notification with the raw target latitude and longitude; nothing
     * is posted while the target is null.
     */
    private void showNotification() {
        if (mLatLngTarget != null) {

            CharSequence text = getString(R.string.service_message_navigating_to)
                    + "(" + mLatLngTarget.latitude + ", " + mLatLngTarget.longitude + ")";

        // Create notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis());

// Creates an Intent for the MainActivity of the app
        Intent resultIntent = new Intent(this, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent
        // that opens MainActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

            // Posting under the fixed ID replaces any earlier notification from this service
            // instead of adding another.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
