/*
 * Stand-in for the licence library's checker and its licence server (outside code that can't be
 * had here). checkAccess binds the store's licensing service through ConnectionTracker, so its
 * stopped-package check runs, and then always answers the refusal: no key is read and no licence
 * is ever granted.
 */
package b.b.a.b.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.common.connection.ConnectionTracker;

public class LicenseChecker implements ServiceConnection {
    /** The reason handed to LicenseCheckerCallback.a. */
    public static final int NOT_LICENSED = 1;

    private final Context context;
    private boolean bound;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.android.vending", "com.android.vending.licensing.LicensingService"));
        bound = ConnectionTracker.a().a(context, intent, this, Context.BIND_AUTO_CREATE);
        callback.a(NOT_LICENSED);
    }

    /** Unbinds the licensing service, if it was bound. */
    public synchronized void a() {
        if (bound)
            ConnectionTracker.a().a(context, this);
        bound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
