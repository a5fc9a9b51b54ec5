/*
 * Keeps the app's settings in one named private preferences file and mirrors them in static fields
 * that other code reads directly. initialize() loads the file, writing defaults on first use, and
 * registers the instance as a change listener so the fields follow later edits. release() drops
 * that listener once calls to it have matched calls to initialize(). Most setters and getters use
 * prefs, so initialize() must run before them. updateBuildId() rebuilds a build ID string from
 * state, initialized and buildTag.
 */
package com.sydator.fireworksbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sydator.fireworks.R;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Non-null while the listener is registered; initialize() loads the settings only while this
	 * is null.
	 */
	private static volatile AppSettings instance;
	/**
	 * Rises with each initialize() and falls with each release(); the listener is removed only
	 * when it reaches zero or below.
	 */
	private static volatile int userCount;
	/**
	 * Set to 2 once the settings are loaded, or by setBuildState(); it is written after "S" in the
	 * build ID.
	 */
	private static volatile int state;
	private static volatile String buildTag;

	private static volatile boolean initialized;

	public static volatile boolean is32Bit;
	public static volatile int detailLevel;
	public static volatile int sceneIndex;
	public static volatile int cameraMode;
	public static volatile boolean soundFxOn;
	public static volatile boolean displayTypeOn;
	public static volatile int glowIntensity;

	/**
	 * One flag per key "userScene0" to "userScene6"; a missing key reads as true.
	 */
	public static volatile boolean[] userScenes = new boolean[7];

	/**
	 * Only the timestamps of this editor are staged here, and the caller commits them, except
	 * setRateAppEnabled(), which commits at once through prefs, so prefs must already be assigned.
	 */
	public static void writeDefaults(SharedPreferences.Editor editor)
	{
		editor.putBoolean("prefsKey", true);
		editor.putInt("appLaunchCountKey", 0);
		// Devices at API 14 or lower get detail level "3" with 32bitKey false; later ones get "4"
		// with true.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			editor.putString("detailLevelKey", "3");
			editor.putBoolean("32bitKey", false);
		}
		else
		{
			editor.putString("detailLevelKey", "4");
			editor.putBoolean("32bitKey", true);
		}
		editor.putString("sceneKey", "0");
		editor.putString("cameraModeKey", "0");
		editor.putBoolean("soundFXKey", true);
		editor.putInt("glowIntensityKey", 110);
		editor.putString("displayTypeKey", "1");

		for (int n = 0; n < 7; n++)
			putUserScene(editor, n, true);
		putUserScene(editor, 6, true);

		// Need to reset the "rate" reminder.
		setRateAppEnabled(true);
	}

	/**
	 * Only the first call since the last full release() loads the file; PreferenceManager's
	 * readAgain=false applies the XML defaults only if they were never applied before.
	 */
	public static synchronized void initialize()
	{
		// Put in the default list of configuration settings.
		PreferenceManager.setDefaultValues(App.appContext, R.xml.main_preferences, false);

		++userCount;
		if (instance == null)
		{
			instance = new AppSettings();
			prefs = App.appContext.getSharedPreferences("jetblk0002", Context.MODE_PRIVATE);
			// The listener is registered before the values are read, so every later change updates
			// the static fields.
			prefs.registerOnSharedPreferenceChangeListener(instance);

			// Clean preferences, write defaults if necessary.
			if (!prefs.contains("prefsKey"))
			{
				// prefsKey is absent on first run or after the file is cleared, which is when
				// defaults are needed.
				SharedPreferences.Editor editor = prefs.edit();
				writeDefaults(editor);
				editor.commit();
			}

			// Look to see if we've been updated.
			SharedPreferences.Editor editor = prefs.edit();
			// Once written, this marker stays, so only the run that finds it missing sets
			// showWhatsNewKey.
			if (!prefs.contains("Ver_V2"))
			{
				editor.putBoolean("Ver_V2", true);
				setShowWhatsNew(true);
			}

			editor.commit();
			// Interpret all the settings.
			is32Bit = prefs.getBoolean("32bitKey", false);
			// List settings are stored as strings and parsed here; a non-numeric value throws
			// NumberFormatException.
			detailLevel = Integer.parseInt(prefs.getString("detailLevelKey", "4"));
			sceneIndex = Integer.parseInt(prefs.getString("sceneKey", "0"));
			cameraMode = Integer.parseInt(prefs.getString("cameraModeKey", "0"));
			soundFxOn = prefs.getBoolean("soundFXKey", true);
			glowIntensity = prefs.getInt("glowIntensityKey", 110);
			displayTypeOn = readDisplayType(prefs);

			for (int n = 0; n < 7; n++)
				userScenes[n] = readUserScene(prefs, n);

			// We are up and running.
			initialized = true;
			state = 2;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Each key refreshes only its own field; keys such as appLaunchCountKey or buildIDKey
		// match no branch.
		if (key.contentEquals("32bitKey"))
			is32Bit = sharedPreferences.getBoolean("32bitKey", false);
		if (key.contentEquals("detailLevelKey"))
			detailLevel = Integer.parseInt(sharedPreferences.getString("detailLevelKey", "4"));
		if (key.contentEquals("sceneKey"))
			sceneIndex = Integer.parseInt(sharedPreferences.getString("sceneKey", "0"));
		if (key.contentEquals("cameraModeKey"))
			cameraMode = Integer.parseInt(sharedPreferences.getString("cameraModeKey", "0"));
		if (key.contentEquals("soundFXKey"))
			soundFxOn = sharedPreferences.getBoolean("soundFXKey", true);
		if (key.contentEquals("glowIntensityKey"))
			glowIntensity = sharedPreferences.getInt("glowIntensityKey", 110);
		if (key.contentEquals("displayTypeKey"))
			displayTypeOn = readDisplayType(sharedPreferences);
		for (int n = 0; n < 7; n++)
		{
			if (key.contentEquals("userScene" + n))
				userScenes[n] = readUserScene(sharedPreferences, n);
		}
	}

	/**
	 * prefs stays assigned after the listener is removed, so the static helpers keep working, but
	 * the fields no longer follow changes.
	 */
	public static synchronized void release()
	{
		--userCount;
		if (prefs == null)
			return;
		if (userCount <= 0 && instance != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(instance);
			instance = null;
		}
	}

	/**
	 * Rewrites buildIDKey at once, which needs prefs, so call it after initialize().
	 */
	public static void setBuildState(int buildState, String buildStateTag)
	{
		state = buildState;
		buildTag = buildStateTag;
		updateBuildId();
	}

	private static SharedPreferences prefs;

	public static void putUserScene(Editor editor, int sceneNumber, boolean enabled)
	{
		editor.putBoolean("userScene" + sceneNumber, enabled);
	}

	/**
	 * Stores an int under whatever key the caller passes.
	 */
	public static void saveShKey(String key, int level)
	{
		final Editor editor = prefs.edit();
		editor.putInt(key, level);
		editor.commit();
	}

	public static void setRateAppEnabled(boolean enabled)
	{
		final Editor editor = prefs.edit();
		editor.putBoolean("rateAppEnabledKey", enabled);
		editor.commit();
	}

	static boolean readDisplayType(SharedPreferences sharedPreferences)
	{
		// Any value other than "0" counts as on; the default "1" gives true.
		return Integer.parseInt(sharedPreferences.getString("displayTypeKey", "1")) != 0;
	}

	static boolean readUserScene(SharedPreferences sharedPreferences, int sceneNumber)
	{
		return sharedPreferences.getBoolean("userScene" + sceneNumber, true);
	}

	public static int getAppLaunchCount()
	{
		return prefs.getInt("appLaunchCountKey", 0);
	}

	/**
	 * Looks up the same file itself, so it does not depend on prefs being set.
	 */
	public static void setShowWhatsNew(boolean enabled)
	{
		final SharedPreferences sharedPreferences = App.appContext.getSharedPreferences("jetblk0002", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putBoolean("showWhatsNewKey", enabled);
		editor.commit();
	}

	public static void setInitialized(boolean value)
	{
		initialized = value;
		updateBuildId();
	}

	public static boolean isRateAppEnabled()
	{
		return prefs.getBoolean("rateAppEnabledKey", true);
	}

	public static int getState()
	{
		return state;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Reads the count, with 0 when it is absent, and commits one more, so 3 becomes 4.
	 */
	public static void incrementAppLaunchCount()
	{
		final Editor editor = prefs.edit();
		editor.putInt("appLaunchCountKey", prefs.getInt("appLaunchCountKey", 0) + 1);
		editor.commit();
	}

	public static void updateBuildId()
	{
		// With state 2, initialized true and no tag, this gives "Build: J02V" + app_build +
		// "S2A1".
		StringBuilder build = new StringBuilder("Build: ");
		build.append("J");
		build.append("02");
		build.append("V");
		build.append(App.appContext.getString(R.string.app_build));
		build.append("S");
		build.append(Integer.toString(state));
		build.append(initialized ? "A1" : "A0");
		if (buildTag != null)
			build.append(buildTag);
		final Editor editor = prefs.edit();
		editor.putString("buildIDKey", build.toString());
		editor.commit();
	}
}
