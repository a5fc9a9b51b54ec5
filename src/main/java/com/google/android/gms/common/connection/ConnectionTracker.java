/*
 * Guards service binding behind a lazily created singleton. Before binding, it looks up the
 * target's package and refuses the bind, with a warning, when that package is flagged as stopped.
 * Otherwise the call goes straight to the context, and unbinding is passed straight through.
 */
package com.google.android.gms.common.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.wrappers.Wrappers;

public class ConnectionTracker {
    /**
     * Volatile, so the double-checked creation in a() hands other threads a fully built instance.
     */
    private static volatile ConnectionTracker instance = null;
    private static final Object lock = new Object();

    /**
     * Returns false without binding when the explicit component's package has FLAG_STOPPED set. An
     * implicit intent (null component) or a package that is not found skips the check and binds.
     */
    public final boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        boolean stopped = false;
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    stopped = true;
                } else {
                    stopped = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Unknown package: treated as not stopped
            }
        }
        if (stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    private ConnectionTracker() {
    }

    public static ConnectionTracker a() {
        if (instance == null) {
            synchronized (lock) {
                // The second null test inside the lock stops two racing threads from each building
                // an instance.
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    @SuppressLint({"UntrackedBindService"})
    public void a(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }
}
