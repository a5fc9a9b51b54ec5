package com.sydator.fireworksbase;

import android.content.Context;
import android.content.SharedPreferences;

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
}
