package com.google.android.gms.common.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.wrappers.Wrappers;

import java.util.Collections;
import java.util.List;

public class ConnectionTracker {
    private static volatile ConnectionTracker b = null;
    private static final Object a = new Object();

    /**
     * Binds only when the target package is not marked stopped, and returns false without binding
     * otherwise. An intent with no explicit component skips the check and is bound directly. A
     * package that cannot be found also counts as not stopped.
     */
    public final boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        boolean stopped = false;
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // 2097152 is ApplicationInfo.FLAG_STOPPED
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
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
        List list = Collections.EMPTY_LIST;
    }

    /**
     * Lazy singleton with double-checked locking. The volatile field lets threads that skip the
     * lock see a fully built instance.
     */
    public static ConnectionTracker a() {
        if (b == null) {
            synchronized (a) {
                if (b == null) {
                    b = new ConnectionTracker();
                }
            }
        }
        return b;
    }

    @SuppressLint({"UntrackedBindService"})
    public void a(Context context, ServiceConnection serviceConnection) {
        // Unbinds directly, without any bookkeeping in this class.
        context.unbindService(serviceConnection);
    }
}
