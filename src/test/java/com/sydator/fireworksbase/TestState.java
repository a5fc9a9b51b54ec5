package com.sydator.fireworksbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.view.MotionEvent;

import org.robolectric.Shadows;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: the app's statics outlive a test in Robolectric's sandbox, so each test starts afresh. */
public final class TestState {
    public static void reset() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "userCount", 0);
        ReflectionHelpers.setStaticField(AppSettings.class, "buildTag", null);
    }

    /** The settings file, with launch count and rate prompt as given (the defaults written once). */
    public static SharedPreferences prefs(int launches, boolean rate) {
        SharedPreferences prefs = App.appContext.getSharedPreferences("jetblk0002", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("prefsKey", true).putInt("appLaunchCountKey", launches)
                .putBoolean("rateAppEnabledKey", rate).commit();
        return prefs;
    }

    /** Gives the app's package one signature (Robolectric's has none), so the signature check runs through. */
    public static void signPackage() {
        Shadows.shadowOf(App.appContext.getPackageManager()).getInternalMutablePackageInfo("com.sydator.fireworks")
                .signatures = new Signature[] {new Signature("0102")};
    }

    /** A swipe from x = from to x = to: down, the first move (where a drag starts), the last move, up. */
    public static MotionEvent[] swipe(float from, float to) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        MotionEvent[] events = new MotionEvent[4];
        for (int i = 0; i < 4; i++)
            events[i] = MotionEvent.obtain(0, 0, actions[i], i < 2 ? from : to, 100, 0);
        return events;
    }
}
