/*
 * Each start command stops any running engine and runs a new VpnEngine on its own thread, built
 * from the profile's server address and the static credentials on ConnectionFragment. The engine
 * reports states from its own thread, and each one is posted to the main looper, so
 * connectionState changes and onUpdate calls happen only there. Connectors reach the service
 * through LocalBinder and add themselves to connectors.
 */
package app.fenvitor.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.fenvitor.ConnectionFragment;
import app.fenvitor.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vpnengine.VpnEngine;

/**
 * Runs the VPN connection of the profile it is started for, through the VPN engine on a thread of
 * its own, with the credentials ConnectionFragment keeps. States: 1 Authenticating, 3
 * Authenticated, 4 Connecting, 5 Connected, 6 Disconnected. Each state the engine reports, again
 * at every keepalive while it lasts, is set on the main thread and handed to every bound connector.
 */
public class OpenVpnService extends VpnService {
    /**
     * Copy-on-write, so setConnectionState iterates a snapshot and a connector may unbind,
     * removing itself, inside onUpdate.
     */
    final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 6, Disconnected, so a connector bound before any start reads that state.
     */
    private int connectionState = 6;
    VpnEngine engine;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the SERVICE_INTERFACE action and gets VpnService's own binder;
        // every other bind gets LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        stopVPN();
        engine = new VpnEngine(profile.mServerName, ConnectionFragment.serverUsername,
                ConnectionFragment.serverPassword, state -> mainHandler.post(() -> setConnectionState(state)));
        new Thread(engine, "vpn-engine").start();
        // START_NOT_STICKY: after the process is killed the service is not restarted unless a
        // start intent is pending, so onStartCommand is not called with a null intent.
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int state) {
        connectionState = state;
        for (VPNConnector connector : connectors) {
            connector.onUpdate(this);
        }
    }

    public void stopVPN() {
        if (engine != null) {
            engine.stop();
        }
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }
}
