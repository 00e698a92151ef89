/*
 * The constructor starts the bind. The connection arrives later on the main thread: it stores the
 * service, adds this connector to the service's list so state changes reach onUpdate, then calls
 * onVpnServiceBound once. service stays null until then, and getByteCountSummary also needs an
 * engine, so it works only after the service has had a start command.
 */
package app.fenvitor.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Locale;

import vpnengine.VpnEngine;

/** Binds OpenVpnService and hands its state updates, on the main thread, to onUpdate. */
public abstract class VPNConnector {
    private final Context context;
    public OpenVpnService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            onVpnServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost, not on unbind.
            service = null;
        }
    };

    /** autoCreate: create the service if it is not running yet. */
    public VPNConnector(Context context, boolean autoCreate) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection,
                autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onUpdate(OpenVpnService vpnService);

    protected abstract void onVpnServiceBound(OpenVpnService vpnService);

    public void unbind() {
        if (service != null) {
            service.connectors.remove(this);
        }
        context.unbindService(connection);
    }

    /** Rate and total each way, as "↓ 0 bit/s 0 B - ↑ 0 bit/s 0 B". */
    public String getByteCountSummary() {
        VpnEngine engine = service.engine;
        // Rates are bytes per second times 8, while totals stay in bytes: a rateIn of 125 shows as
        // 1000 bit/s. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "↓ %d bit/s %d B - ↑ %d bit/s %d B",
                engine.rateIn * 8, engine.bytesIn, engine.rateOut * 8, engine.bytesOut);
    }
}
