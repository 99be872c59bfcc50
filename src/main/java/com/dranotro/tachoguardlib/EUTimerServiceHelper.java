package com.dranotro.tachoguardlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to the in-process EUTimerService and exposes it through public fields. boundService is set
 * before isBound becomes true.
 */
public class EUTimerServiceHelper {

    final private Context context;
    final private ServiceConnection serviceConnection;

    public boolean isBound = false;
    public EUTimerService boundService = null;

    EUTimerServiceHelper(Context context) {

        this.context = context;

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {

                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                EUTimerServiceHelper.this.boundService = ((EUTimerService.LocalBinder) binder).getService();
                // The service is started as well as bound, so it keeps running after unbinding.
                // The onStartCommand guard stops repeated starts from adding extra tick loops.
                EUTimerServiceHelper.this.boundService.startService(new Intent(EUTimerServiceHelper.this.context,EUTimerService.class));

                EUTimerServiceHelper.this.isBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has
                // unexpectedly disconnected -- that is, its process crashed.
                // Because it is running in our same process, we should never
                // see this happen.
                boundService = null;
                isBound = false;
            }
        };
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. onServiceConnected fires
     * later, so isBound stays false until then.
     */
    void doBindService() {

        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        context.bindService(new Intent(context,
                EUTimerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds also before the connection has fired or after a disconnect. isBound is cleared before
     * unbinding, and any exception from unbindService is ignored. boundService keeps its last value.
     */
    void doUnbindService() {

        try {
            // Detach our existing connection.
            isBound = false;

            context.unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }
}
