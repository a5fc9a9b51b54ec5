/*
 * Tests ConnectionTracker under Robolectric with packages installed into the shadow package
 * manager. The test installs one package with the stopped flag and one without. It then requires
 * that binding to the stopped package's explicit component is refused without any recorded
 * binding. Binding to the running package, to a package that was never installed, and by action
 * intent scoped to the stopped package must all succeed. Finally, unbinding the shared connection
 * must be recorded once.
 */
package com.google.android.gms.common.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    /**
     * Installs a package whose ApplicationInfo carries the given flags, so the tracker sees it
     * through the application's package manager.
     */
    private static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds an explicit intent naming the component "<package>.Service" inside the given package.
     */
    private static Intent service(String packageName) {
        return new Intent().setComponent(new ComponentName(packageName, packageName + ".Service"));
    }

    @Test
    public void bindsUnlessThePackageIsStoppedAndUnbinds() {
        Application context = RuntimeEnvironment.getApplication();
        install("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
        install("com.example.running", 0);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        ConnectionTracker tracker = ConnectionTracker.a();
        // Refused binds must leave no bound connection behind in the shadow context.
        assertFalse(tracker.a(context, service("com.example.stopped"), connection, Context.BIND_AUTO_CREATE));
        assertTrue(shadowOf(context).getBoundServiceConnections().isEmpty());
        assertTrue(tracker.a(context, service("com.example.running"), connection, Context.BIND_AUTO_CREATE));
        // A package that was never installed is not treated as stopped.
        assertTrue(tracker.a(context, service("com.example.unknown"), connection, Context.BIND_AUTO_CREATE));
        // Only an explicit component appears to be checked: an action intent scoped to the stopped
        // package still binds.
        assertTrue(tracker.a(context, new Intent("com.example.ACTION").setPackage("com.example.stopped"), connection, Context.BIND_AUTO_CREATE));
        // Three binds succeeded: running, unknown and the action intent.
        assertEquals(3, shadowOf(context).getBoundServiceConnections().size());
        // One unbind call with the shared connection is recorded as a single unbound connection.
        tracker.a(context, connection);
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }
}
