/*
 * Tests AppSettings and RenderParams directly against the jetblk0002 settings file, after
 * TestState.reset has cleared the static instance, user count and build tag left by other tests.
 * AppSettings is reference counted: each initialize must be matched by a release before it stops
 * syncing the file into its statics. RenderParams reads the statics that AppSettings fills, so the
 * mask test sets those statics by hand instead of initialising.
 */
package com.sydator.fireworksbase;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings rules of AppSettings and RenderParams. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestState.reset();
        prefs = App.appContext.getSharedPreferences("jetblk0002", Context.MODE_PRIVATE);
    }

    @Test
    public void aFreshFileGetsTheDefaults() {
        // On a fresh file, the defaults are written to the file and mirrored in the statics,
        // including every one of the seven scenes turned on.
        AppSettings.initialize();
        assertEquals("4", prefs.getString("detailLevelKey", null));
        assertTrue(prefs.getBoolean("32bitKey", false));
        assertEquals(110, prefs.getInt("glowIntensityKey", 0));
        assertTrue(prefs.getBoolean("rateAppEnabledKey", false));
        assertTrue(prefs.getBoolean("showWhatsNewKey", false));
        assertEquals(0, AppSettings.getAppLaunchCount());
        assertEquals(4, AppSettings.detailLevel);
        assertTrue(AppSettings.is32Bit && AppSettings.soundFxOn && AppSettings.displayTypeOn);
        for (int i = 0; i < 7; i++)
            assertTrue(AppSettings.userScenes[i]);
    }

    @Test
    public void theListenerSyncsEachKeyUntilTheLastRelease() {
        // Two initialize calls need two releases. After one release, a commit still updates each
        // synced static; after the second, a change to detailLevelKey no longer reaches
        // detailLevel.
        AppSettings.initialize();
        AppSettings.initialize();
        AppSettings.release();
        prefs.edit().putBoolean("32bitKey", false).putString("detailLevelKey", "1").putString("sceneKey", "5")
                .putString("cameraModeKey", "1").putBoolean("soundFXKey", false).putInt("glowIntensityKey", 60)
                .putString("displayTypeKey", "0").putBoolean("userScene3", false).commit();
        assertFalse(AppSettings.is32Bit || AppSettings.soundFxOn || AppSettings.displayTypeOn || AppSettings.userScenes[3]);
        assertEquals(1, AppSettings.detailLevel);
        assertEquals(5, AppSettings.sceneIndex);
        assertEquals(1, AppSettings.cameraMode);
        assertEquals(60, AppSettings.glowIntensity);

        AppSettings.release();
        prefs.edit().putString("detailLevelKey", "3").commit();
        assertEquals(1, AppSettings.detailLevel);
    }

    @Test
    public void buildIdSummarisesStateLicenceAndTag() {
        AppSettings.initialize();
        // Uninitialised and without a tag, the ID is Build: J02V1S2A0; setBuildState(1, "AB")
        // changes the S digit to 1 and appends the tag.
        AppSettings.setInitialized(false);
        assertEquals("Build: J02V1S2A0", prefs.getString("buildIDKey", null));
        AppSettings.setBuildState(1, "AB");
        assertEquals("Build: J02V1S1A0AB", prefs.getString("buildIDKey", null));
    }

    @Test
    public void sceneMaskHasTheDisplayFlagThenOneBitPerSceneAndFlagsAChange() {
        // Bit 0 is the display flag and scene i is bit i + 1, so display plus scenes 0 and 2 give
        // 1 + 2 + 8 = 0b1011.
        AppSettings.displayTypeOn = true;
        AppSettings.userScenes = new boolean[] {true, false, true, false, false, false, false};
        RenderParams params = new RenderParams();
        assertEquals(0b1011, params.userSceneMask);
        // Reloading unchanged settings must not flag a change.
        params.loadFromSettings();
        assertFalse(params.notifyRendererUserSceneMaskChanged);
        // Turning on scene 6 adds bit 7, worth 128, giving 0b10001011 and raising the change flag;
        // detail level 0 gives quality 0.
        AppSettings.userScenes[6] = true;
        AppSettings.detailLevel = 0;
        params.loadFromSettings();
        assertEquals(0b10001011, params.userSceneMask);
        assertTrue(params.notifyRendererUserSceneMaskChanged);
        assertEquals(0, params.quality);
        assertEquals(4, params.detailLevel);
    }
}
