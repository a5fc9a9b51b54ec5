/*
 * Tests PrefsActivity as it is reached from MainActivity's menu, reading results from the settings
 * file, the AppSettings statics and the intents the activity starts. setUp launches MainActivity,
 * selects menu item 4 and builds PrefsActivity from the intent that selection started, so each
 * test sees the extras the menu adds. Dialogs are shown by id through showDialog and picked up as
 * the latest shown dialog. Preferences are clicked by calling their click listener directly, and
 * the next started intent is returned.
 */
package com.sydator.fireworks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydator.fireworksbase.AppSettings;
import com.sydator.fireworksbase.IconPreferenceScreen;
import com.sydator.fireworksbase.RenderParams;
import com.sydator.fireworksbase.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    private SharedPreferences prefs;
    private ActivityController<PrefsActivity> controller;
    private PrefsActivity activity;

    /** Opens the settings as the launcher's menu does. */
    @Before
    public void setUp() {
        TestState.reset();
        prefs = TestState.prefs(1, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(4));
        controller = Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private Dialog show(int id) {
        activity.showDialog(id);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Unlike the MainActivityTest helper, this one does not idle the looper, so the dismissal
        // must happen within the click itself.
        assertFalse(dialog.isShowing());
    }

    private Intent clickPreference(String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void screenWritesTheSettingsFileThatRenderParamsReads() {
        // Setting detail level 2 and turning 32-bit off through the preference objects must show
        // up in a fresh RenderParams as quality 2 and disabled.
        assertEquals("jetblk0002", activity.getPreferenceManager().getSharedPreferencesName());
        for (String key : new String[] {"32bitKey", "detailLevelKey", "sceneKey", "cameraModeKey", "soundFXKey",
                "displayTypeKey", "glowIntensityPref", "playStoreLink1", "followFacebookPref", "aboutPref",
                "privacyPolicyPref"})
            assertNotNull(key, activity.findPreference(key));
        ((ListPreference) activity.findPreference("detailLevelKey")).setValue("2");
        ((CheckBoxPreference) activity.findPreference("32bitKey")).setChecked(false);
        RenderParams params = new RenderParams();
        params.loadFromSettings();
        assertEquals(2, params.quality);
        assertFalse(params.enabled);
    }

    @Test
    public void sceneCheckBoxesShowTheirIcons() {
        // There are seven scene screens, userScene0 to userScene6. Each icon's centre pixel must
        // be opaque, and scene 0's must be rgb(230, 50, 50).
        for (int i = 0; i < 7; i++) {
            IconPreferenceScreen scene = (IconPreferenceScreen) activity.findPreference("userScene" + i);
            // Calling getView with no convert view inflates the row, so the icon can be read from
            // it.
            ImageView icon = scene.getView(null, activity.getListView()).findViewById(R.id.icon);
            Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            assertEquals(255, Color.alpha(pixel));
            if (i == 0)
                assertEquals(Color.rgb(230, 50, 50), pixel);
        }
    }

    @Test
    public void glowDialogOpensOnTheStoredValueAndOnlyOkSavesIt() {
        // Dialog 0 starts at the stored 110, and Default resets the bar to 110 without saving.
        // Only OK writes 80, both to the file and to AppSettings.glowIntensity.
        Dialog dialog = show(0);
        SeekBar bar = dialog.findViewById(R.id.intensityBar);
        assertEquals(110, bar.getProgress());
        bar.setProgress(40);
        dialog.findViewById(R.id.btnDefault).performClick();
        assertEquals(110, bar.getProgress());
        bar.setProgress(80);
        click(dialog, R.id.btnOk);
        assertEquals(80, prefs.getInt("glowIntensityKey", 0));
        assertEquals(80, AppSettings.glowIntensity);

        // showDialog reuses the same dialog instance, and reopening restores the bar from the
        // stored 80, so Close discards the 30.
        assertSame(dialog, show(0));
        assertEquals(80, bar.getProgress());
        bar.setProgress(30);
        click(dialog, R.id.btnClose);
        assertEquals(80, prefs.getInt("glowIntensityKey", 0));
        show(0);
        assertEquals(80, bar.getProgress());
    }

    @Test
    public void linksOpenTheStoreFacebookAboutAndPrivacyPolicy() {
        assertTrue(clickPreference("playStoreLink1").getDataString().startsWith("market://details?id="));
        assertEquals(Intent.ACTION_VIEW, clickPreference("followFacebookPref").getAction());

        Intent about = clickPreference("aboutPref");
        // No signature was installed in this test, so the build ID has the S2 form with no tag;
        // AboutActivity shows it at the end of its text.
        assertEquals("Build: J02V1S2A0", about.getStringExtra("buildIdentifier"));
        Activity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView text = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().endsWith("Build: J02V1S2A0"));

        Intent privacy = clickPreference("privacyPolicyPref");
        // The privacy link starts WebViewActivity, which must load the privacyPolicyLink resource.
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        shown = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(shown.getString(R.string.privacyPolicyLink), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void leavingWithNoSceneOnTurnsTheLastOneOn() {
        // With only scene 2 on, leaving the screen leaves userScene6 off.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < 7; i++)
            editor.putBoolean("userScene" + i, i == 2);
        editor.commit();
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("userScene6", true));

        // With every scene off, leaving turns the last scene, 6, on in both the file and
        // AppSettings.userScenes; this second screen is built without the menu intent.
        prefs.edit().putBoolean("userScene2", false).commit();
        Robolectric.buildActivity(PrefsActivity.class).setup().pause().stop().destroy();
        assertTrue(prefs.getBoolean("userScene6", false));
        assertTrue(AppSettings.userScenes[6]);
    }

    @Test
    public void buyDialogClosesOrOpensTheFireworksApp() {
        // Dialog 2: Not now starts nothing, and Continue opens the fireworks app's store link.
        click(show(2), R.id.btnCBNotNow);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(show(2), R.id.btnCBuyContinue);
        assertEquals(activity.getString(R.string.buyFireworkAppLink), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
