/*
 * Runs a foreground service that feeds the device's location to the native ping engine while a
 * test runs. When it is started with an intent, it posts a notification that opens MainActivity,
 * creates the fused location client and subscribes to high-accuracy updates. Each reported
 * latitude and longitude pair goes to PingifyNativeInterface.SignalUpdateLocation. The client must
 * exist before startLocationUpdates runs, because that method registers the callback on it.
 * onDestroy removes the same callback. If the intent is null, the service stops itself instead of
 * tracking.
 */
package com.zentevik.pingify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class GPSTracker extends Service {
    FusedLocationProviderClient mFusedLocationClient;
    LocationCallback mLocationCallback;
    LocationRequest mLocationRequest;

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // showNotification also posts the notification under startId. On the first start
            // (startId 1) that id matches the foreground id 1. On later starts the notification is
            // posted under a second id.
            startForeground(1, showNotification(new Intent(this, MainActivity.class), "Ping test running", startId));

            // Must be assigned before startLocationUpdates, which calls requestLocationUpdates on
            // this client.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(GPSTracker.this);
            startLocationUpdates();

        } else {
            Log.e("GPSTracker", "GPSTracker received null Intent in onStartCommand");
            stopSelf();
        }

        // START_STICKY lets the system recreate the service after it is killed. The restart
        // delivers a null intent, which the else branch turns into stopSelf.
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // The client is still null if the service only ever saw a null intent. When it is set,
        // mLocationCallback was registered right after it.
        if(mFusedLocationClient !=null){
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

    }

    private Notification showNotification(Intent intent, String text, int requestID) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // CLEAR_TOP closes any activities above an existing MainActivity in its task, so tapping
        // the notification returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes this pending intent usable for a single tap. Request code 0 is
        // shared by every notification built here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The package name serves as the channel id for both the builder and the channel created
        // below, so the two stay paired.
        String CHANNEL_ID = getPackageName();
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.pingify_notifications)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setTicker(getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelId(CHANNEL_ID)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setLargeIcon(largeIcon);

        // Notification channels exist only from API 26. Older versions skip this block and use the
        // builder's priority and sound instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // On API 26 and later the channel's settings take precedence over the builder's, so
            // clearing the sound here silences the default sound set above.
            mChannel.setSound(null, null);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);

        }

        // The notification is posted under requestID here. A second build is returned for
        // startForeground to use under its own id.
        notificationManager.notify(requestID, notificationBuilder.build());
        return notificationBuilder.build();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Set the desired interval for active location updates, in milliseconds.
        mLocationRequest.setInterval(1000);

        // Set the fastest rate for active location updates, in milliseconds
        mLocationRequest.setFastestInterval(500);

        // Sets the priority of the request
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdates() {
        createLocationRequest();

        // A LocationResult can batch several fixes. Each fix is forwarded in order, so the native
        // side may see several updates from a single callback.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                    // Pass each location on to the native side
                String latitude =String.valueOf(location.getLatitude());
                String longitude =String.valueOf(location.getLongitude());
                PingifyNativeInterface.SignalUpdateLocation(location.getLatitude(), location.getLongitude());
                    System.out.println("networkmanager Latitude: " + latitude);
                    System.out.println("networkmanager Longitude: " + longitude);
                }
            }
        };
        // With a null looper, callbacks arrive on the calling thread. Here that is the main
        // thread, because onStartCommand runs there.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback ,null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;

    }
}
