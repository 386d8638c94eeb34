/*
 * A service that keeps a request open for a cellular network with internet capability and reports
 * that network's handle to the native engine. When the network is lost or the service is disabled,
 * it sends 0 instead. An intent with action "enable" calls Enable, and any other non-null intent
 * calls Disable. The started flag stops a second registration while one is active. taskSwiped
 * silences all native reports once onTaskRemoved runs with forceRemove set. Only one callback is
 * held at a time, because it is unregistered before a new one is made.
 * MainApplication.requestMobileHandle starts this service with "enable".
 */
package com.zentevik.pingify;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.garbenex.util.PooledExecutor;

// Mobile controller service - we use a service to handle
// the Android network callback API for the mobile network
public class MobileController extends Service {

    /**
     * Null whenever no callback is registered. UnregisterNetworkCallback always resets it to null.
     */
    private MobileNetworkCallback netCallback;
    /**
     * Set to true only after requestNetwork returns without an exception, and back to false in
     * Disable.
     */
    private Boolean started;
    /**
     * Set to true only by onTaskRemoved with forceRemove. It is reset only in onCreate.
     */
    private Boolean taskSwiped;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private class MobileNetworkCallback extends ConnectivityManager.NetworkCallback
    {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onAvailable(Network network) {
            long networkHandle;

            // After the task is swiped away, newly available networks are not reported to the
            // native side.
            if (taskSwiped == true)
            {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before API 23 the network id is taken from its string form
                networkHandle = Integer.parseInt(network.toString());
            }
            else
            {
                // Android manager supports the networkHandle as of API 23
                networkHandle = network.getNetworkHandle();
            }
            Log.d("MobileController", "Network available: network handle = " + networkHandle + ": " + network.toString());

            // Catching here keeps a native failure from escaping the connectivity callback.
            try {
                // Report the mobile network handle to the native side
                PingifyNativeInterface.setMobileHandle(networkHandle);
            }
            catch (Exception e)
            {
                Log.e("MobileController", "failed to report modile handle", e);
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Log.d("MobileController", "Network capabilities changed: " + network.toString() + ", " + networkCapabilities.toString());
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Log.d("MobileController", "onLinkPropertiesChanged: "+ network.toString() + ", " + linkProperties.toString());
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Log.d("MobileController", "onLosing: "+ network.toString() + ", " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            // Same guard as onAvailable: after a swipe the handle is not cleared from here.
            if (taskSwiped == true)
            {
                return;
            }
            Log.d("MobileController", "onLost: " +network.toString());
            try {
                // Clear the mobile handle now that the network is gone
                PingifyNativeInterface.setMobileHandle(0L);
            }
            catch (Exception e)
            {
                Log.e("MobileController", "failed to send mobile lost message", e);
            }
        }
    }

    public void onCreate() {
        Log.d("MobileController", "Creating mobile controller");
        // Both flags are reset each time the service is created, so a recreated service starts
        // unregistered.
        started = false;
        taskSwiped = false;
    }

    public void onDestroy() {
        Log.d("MobileController", "MobileController onDestroy");
    }

    /**
     * "enable".equals(action) also copes with a null action. An intent with no action therefore
     * calls Disable.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("enable".equals(action)) {
                Enable();
            } else {
                Disable();
            }
        } else {
            Log.e("MobileController", "MobileController received null Intent in onStartCommand");
            stopSelf();
        }
        // A sticky restart delivers a null intent, and the branch above answers it by stopping the
        // service.
        return Service.START_STICKY;
    }

    public void Enable()
    {
        Log.d("MobileController", "Mobile controller enable");
        // A repeated "enable" is ignored while the request is active, so the current callback and
        // handle stay in place.
        if (started)
        {
            Log.d("MobileController", "Mobile network already enabled");
            return;
        }

        // Android 5.0+
        Log.d("MobileController", "Enabling mobile network");
        post50MobileEnable();
    }

    public void Disable()
    {
        Log.d("MobileController", "Mobile controller disable");
        if (!started)
        {
            Log.d("MobileController", "Mobile not enabled");
            return;
        }

        if (started)
        {
            // Android 5.0+
            Log.d("MobileController", "Disabling mobile network");
            // The native handle is cleared and the callback unregistered before started is reset
            // and the service stops.
            post50MobileDisable();
            started = false;
            Log.d("MobileController", "Done disabling");

            // Stop the service once mobile is disabled
            stopSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void post50MobileEnable()
    {
        // If no ConnectivityManager is available, started stays false, so a later "enable" tries
        // again.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            Log.e("MobileController", "ConnectivityManager is null, cannot try to force a mobile connection");
            return;
        }

        Log.d("MobileController", "post50MobileEnable, requesting Cellular network");
        NetworkRequest.Builder nr = new NetworkRequest.Builder();
        // Both constraints must be met, so a Wi-Fi network or a cellular network without internet
        // never satisfies the request.
        nr.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        nr.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest nrv = nr.build();

        // Always unregister any existing callback and make a new one.
        UnregisterNetworkCallback();
        netCallback = new MobileNetworkCallback();
        try
        {
            Log.d("MobileController", "Requesting Connectivity Manager");
            // The request stays active until the callback is unregistered. onAvailable fires once
            // a matching network connects. If this call throws, started stays false.
            cm.requestNetwork(nrv, netCallback);
            started = true;
        }
        catch (Exception e) {
            Log.e("MobileController", "Unknown Exception", e);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void post50MobileDisable()
    {
        try {
            // After a swipe, the native handle is left as it is, consistent with the callbacks.
            if (!taskSwiped) {
                // Clear the native mobile handle on disable
                PingifyNativeInterface.setMobileHandle(0L);
            }
        } catch (Exception e) {
            Log.e("MobileController", "failed to send post50 mobile disable", e);
        }

        UnregisterNetworkCallback();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void UnregisterNetworkCallback()
    {

        Log.d("MobileController", "UnregisterNetworkCallback");

        // Makes the method a no-op when nothing is registered, so Enable and Disable can call it
        // unconditionally.
        if (netCallback == null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            Log.e("MobileController", "ConnectivityManager is null, cannot unregister network callback");
            return;
        }

        try {
            cm.unregisterNetworkCallback(netCallback);
        }
        catch (IllegalArgumentException e)
        {
            // The callback is no longer registered; nothing to do
        }
        catch (Exception e)
        {
            Log.e("MobileController", "Exception unregistering netCallback", e);
        }

        // Cleared even when unregistering failed, so the next call returns early.
        netCallback = null;
    }

    public void onTaskRemoved(Intent rootIntent) {
        // The system calls this single-argument form, which passes false. In that case the pooled
        // task does nothing.
        onTaskRemoved(rootIntent, false);
    }

    // Disables mobile and stops the service when forceRemove is set
    public void onTaskRemoved(final Intent rootIntent, final boolean forceRemove) {
        // Execute this is a pooled thread
        PooledExecutor.execute(new Runnable() {
            public void run() {
                if (forceRemove) {
                    taskSwiped = true;
                    Log.d("MobileController", "Task Closed, Stopping MobileController");
                    Disable();
                    // Disable only calls stopSelf when started is true. This call also stops a
                    // service that never started a request.
                    stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service. Binding is not supported.
        return null;
    }
}
