/*
 * Drives MainActivity under Robolectric through its launch, dialogs, menu, touch handling, sounds
 * and teardown, and checks the results through shadows and reflected private fields. Every test
 * goes through launch, which tears down the previous activity and rewrites the launch count and
 * rate flag in the settings file. It then idles the main looper so posted dialogs are shown. The
 * static sound manager and AppSettings state outlive an activity in the sandbox, so setUp clears
 * them before each test. Dialogs are looked up by their order of showing since the last launch.
 */
package com.sydator.fireworks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sydator.fireworksbase.AppSettings;
import com.sydator.fireworksbase.TestState;
import com.sydator.fireworksbase.TreeView;
import com.sydator.fireworksbase.UtilsCalledFromC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Handle to the settings file returned by TestState.prefs on the latest launch.
     */
    private SharedPreferences prefs;
    /**
     * The current activity's controller, or null once a test has destroyed it itself; launch uses
     * it to tear down the previous activity first.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestState.reset();
        MainActivity.soundManager = null;
    }

    /**
     * Each call replaces the running activity, so tests can walk through several launch counts in
     * one method.
     */
    private MainActivity launch(int launches, boolean rate) {
        if (controller != null)
            controller.pause().stop().destroy();
        // Clears the shown-dialog list so that indexes count only this launch's dialogs.
        ShadowDialog.reset();
        prefs = TestState.prefs(launches, rate);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted to the main looper during setup, such as showing the dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Dialog dialog(int index) {
        return ShadowDialog.getShownDialogs().get(index);
    }

    /**
     * Clicks a button by view id, lets posted work run, and then requires that the click dismissed
     * the dialog.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchRunsBehindTheRefusedLicence() {
        // With a signature present the check runs through and the licence is refused. Settings
        // stay uninitialised, the rate prompt is off and NotLicencedFragment is shown. The
        // fireworks view is still the root's first child.
        TestState.signPackage();
        MainActivity activity = launch(5, true);
        assertFalse(AppSettings.isInitialized());
        assertFalse(AppSettings.isRateAppEnabled());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NotLicencedFragment);
        assertTrue(dialog(0).isShowing());
        // Expects the build ID in the S0 form followed by two hex digits.
        assertTrue(prefs.getString("buildIDKey", "").matches("Build: J02V1S0A0[0-9A-F]{2}"));
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.layout_main_root);
        assertSame(activity.fw, root.getChildAt(0));
        assertTrue(activity.fw instanceof TreeView);
        // The stored count of 5 is raised by one on this launch.
        assertEquals(6, prefs.getInt("appLaunchCountKey", 0));
    }

    @Test
    public void launchCountPicksAtMostOneDialog() {
        // Each launch count picks its dialog: 0 gives the wallpaper dialog, 2 the buy dialog, and
        // 3 with the rate flag on the rate prompt. Count 1, and count 3 with the flag off, each
        // show exactly one dialog.
        launch(0, true);
        assertNotNull(dialog(0).findViewById(R.id.btnWallpaper));
        launch(1, true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        launch(2, true);
        assertNotNull(dialog(0).findViewById(R.id.btnCBuyContinue));
        launch(3, true);
        assertTrue(dialog(0) instanceof AlertDialog);
        launch(3, false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dialogButtonsDoWhatTheySay() {
        MainActivity activity = launch(0, true);
        // Launch 0 shows two dialogs; the later one, index 1, is closed first.
        click(dialog(1), R.id.btnClose);
        click(dialog(0), R.id.btnWallpaper);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());

        activity = launch(2, true);
        // Not now on the buy dialog dismisses it without starting anything.
        click(dialog(0), R.id.btnCBNotNow);
        assertNull(shadowOf(activity).getNextStartedActivity());
        launch(2, true);
        // The rate flag is set on here so the assert below shows that Continue cleared it.
        prefs.edit().putBoolean("rateAppEnabledKey", true).commit();
        click(dialog(0), R.id.btnCBuyContinue);
        assertFalse(AppSettings.isRateAppEnabled());
        // The activity variable still belongs to launch 2 and only supplies the string; the
        // started intent is read from the current controller's activity.
        assertEquals(activity.getString(R.string.buyChristmasWallpaperLink),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Neutral keeps the rate prompt enabled, while negative and positive turn it off. The
        // intent checked after the loop comes from the last launch, where the positive button was
        // pressed.
        int[] buttons = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        boolean[] rateAfter = {true, false, false};
        for (int i = 0; i < 3; i++) {
            launch(3, true);
            prefs.edit().putBoolean("rateAppEnabledKey", true).commit();
            ((AlertDialog) dialog(0)).getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog(0).isShowing());
            assertEquals(rateAfter[i], AppSettings.isRateAppEnabled());
        }
        assertEquals(activity.getString(R.string.paidCommentLink),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionsMenuStartsWallpaperSettingsAndShare() {
        MainActivity activity = launch(1, true);
        // Menu item 3 opens the live-wallpaper chooser preset to NewWallpaperService. Item 4 opens
        // PrefsActivity marked as coming from the menu. Item 1 wraps a send intent carrying the
        // share link in a chooser.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(3));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, NewWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        activity.onOptionsItemSelected(menu.findItem(4));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("prefsFromMenu"));
        activity.onOptionsItemSelected(menu.findItem(1));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.shareLink), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sends DOWN at x = 10, then the given number of MOVEs each one pixel further right, then UP
     * back at x = 10.
     */
    private static void touch(TreeView view, int moves) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < moves; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + i, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the looper by one second so delayed action-bar changes run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapTogglesTheActionBarAndDragLeavesIt() {
        MainActivity activity = launch(1, true);
        // Eight moves still count as a tap and hide the shown bar, nine count as a drag and leave
        // it hidden, and zero moves is a tap that shows it again.
        touch(activity.fw, 8);
        assertFalse(activity.getActionBar().isShowing());
        touch(activity.fw, 9);
        assertFalse(activity.getActionBar().isShowing());
        touch(activity.fw, 0);
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void soundsLoadPlayAndRelease() {
        launch(1, true);
        // The manager's private map must hold 22 loaded sounds.
        Map<?, ?> sounds = ReflectionHelpers.getField(MainActivity.soundManager, "sounds");
        assertEquals(22, sounds.size());
        SoundPool pool = ReflectionHelpers.getField(MainActivity.soundManager, "pool");
        // These arguments are expected to reach the pool as left volume 0.4 and right volume 0.2.
        UtilsCalledFromC.playSound("Data/b2.ogg", 0.8f, 1f, -0.5f);
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(0.4f, played.get(0).leftVolume, 1e-6);
        assertEquals(0.2f, played.get(0).rightVolume, 1e-6);
        // Stopping releases the loaded sounds. The controller is nulled after destroy so the next
        // launch does not destroy it again.
        controller.pause().stop();
        assertTrue(sounds.isEmpty());
        controller.destroy();
        controller = null;

        // With sound effects off, a launch creates no sound manager; the static is cleared first
        // because it survives the previous activity.
        prefs.edit().putBoolean("soundFXKey", false).commit();
        MainActivity.soundManager = null;
        launch(1, true);
        assertNull(MainActivity.soundManager);
    }

    @Test
    public void destroyReleasesSettingsAndLicenceChecker() {
        MainActivity activity = launch(1, true);
        // Destroy must drop the AppSettings singleton and unbind exactly one service connection.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(ReflectionHelpers.getStaticField(AppSettings.class, "instance"));
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
