/*
 * Hosts the fireworks view in a full-screen activity and runs the start-up checks around it.
 * onCreate initialises settings and starts a license check whose callback writes the initialized
 * flag into AppSettings. It then compares the package's signing certificates with an embedded one,
 * stores the result as build state, builds the layout and picks at most one launch dialog from the
 * launch count. Sounds are loaded on start and released on stop through a static SoundManager that
 * playSound reads. Taps on the view toggle the action bar, and the menu items map to share,
 * wallpaper and settings intents.
 */
package com.sydator.fireworks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import b.b.a.b.a.AESObfuscator;
import b.b.a.b.a.LicenseChecker;
import b.b.a.b.a.LicenseCheckerCallback;
import b.b.a.b.a.ServerManagedPolicy;
import b.c.a.SoundManager;

import com.sydator.fireworksbase.App;
import com.sydator.fireworksbase.AppSettings;
import com.sydator.fireworksbase.TreeView;

import java.util.Vector;

public class MainActivity extends FragmentActivity implements View.OnTouchListener {
    /**
     * Static so the static playSound can reach it. It stays null until onStart loads sounds with
     * sound effects on, and playSound does nothing while it is null.
     */
    static SoundManager soundManager;
    TreeView fw;
    /**
     * Move events seen since the last press; onTouch resets it on ACTION_DOWN and reads it on
     * ACTION_UP.
     */
    int touchMoves;
    private Handler handler;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    /**
     * Group id shared by every item added in onCreateOptionsMenu.
     */
    private int menuGroupId = 1;
    
    /**
     * Passed with the package name and device id to build the policy's value encoder in onCreate.
     */
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Receives the license check outcome. a and b write AppSettings' initialized flag, and c
     * ignores every error code.
     */
    private class ActivityLicenseCallback implements LicenseCheckerCallback {
        private ActivityLicenseCallback() {
        }

        @Override
        public void a(int reason) {
            AppSettings.setInitialized(false);
            // Posted through the handler created in onCreate, so the dialog task runs on the
            // thread that created that handler rather than on the callback's thread.
            MainActivity.this.handler.post(new NotLicencedDialogTask(MainActivity.this));
        }

        @Override
        public void b(int reason) {
            AppSettings.setInitialized(true);
        }

        @Override
        public void c(int errorCode) {
            switch (errorCode) {
                default:
                    return;
            }
        }
    }

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("App", "appOnCreate()");
        this.handler = new Handler();
        App.killIfMemoryHigh();
        // Runs before the license check, the signature comparison and the launch-count reads
        // below, all of which use AppSettings.
        AppSettings.initialize();
        String version = "";
        try {
        	// Only versionCode is read. If the lookup fails, version stays empty and only the log
        	// line shows it.
        	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = getPackageName() + "." + info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e){
        	Log.e(MainActivity.class.getSimpleName(),"Name not found", e);
        }
        Log.d("Version", "Version : " + version);
        // Feeds the policy's value encoder below together with the package name and salt.
        String deviceId = Settings.Secure.getString(getContentResolver(),"android_id");
        this.licenseCallback = new ActivityLicenseCallback();
        ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), deviceId));
        this.licenseChecker = new LicenseChecker(this, policy, "MIIBIjANBgkqhkiG9w0VDVGZPMUHII9PXAIFZvYEZOSYncEeFVbTHp6cVPgLFAP7tj58ihQzEDCs8YX1ev9Me4U+e75E0FEpUIo2Cp6Cv4hZnKRtk0nepQ59utFQU6wVW3Z9wlH/mD99C0J87hSzoG3qNLTljbLIpXc7eI5ktqp+caqaq+7sEb4lrT99WCwE/OvkCvijqOFvKHCFLGXTm+z7TKrplCw3RfKbccC6UABY6LXh3nKQYHTtr5Vn/uBVDYAqX6Hl2AUH/ZBKIYRJS1+Yalq55lOYaOLRbn7zRc9D2g7VW5ZA0bPtgA1uP9F5xrYtRPHbLIm3J0syEM50UN4zu7N4DMGiCgi1DK1LiPUDQuDu/k75nSzh2hXyb6KRovCJUJXN");
        // The outcome is reported later through licenseCallback, not here, so the layout and
        // dialogs below are built without waiting for it.
        this.licenseChecker.checkAccess(this.licenseCallback);
        try {
        	//The signature test
        	PackageManager pm = App.appContext.getPackageManager();
        	String appPackageName = App.appContext.getPackageName();
        	PackageInfo packageInfo = pm.getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
        	String separator = ":";
        	Signature[] signatures = packageInfo.signatures;
        	if (signatures.length > 1){
	            String s = Build.MODEL + separator + signatures.length;
	            int i;
	            for (i = 0; i < signatures.length; i++) {
	                s = s + separator + Integer.toHexString(signatures[i].hashCode()).toUpperCase();
	            }
	        }
        	String mySig = "3082025d308201c6a00302010202044ebbb677300d06092a864886f70d01010505003073310b3009060355040613024742311630140603550408130d57657374204d69646c616e6473310f300d060355040713064475646c6579311e301c060355040a13154a6574626c61636b20536f667477617265204c7464311b301906035504031312416e746f6e696f20417267656e7469657269301e170d3131313131303131333331315a170d3336313130333131333331315a3073310b3009060355040613024742311630140603550408130d57657374204d69646c616e6473310f300d060355040713064475646c6579311e301c060355040a13154a6574626c61636b20536f667477617265204c7464311b301906035504031312416e746f6e696f20417267656e746965726930819f300d06092a864886f70d010101050003818d0030818902818100843f7d77dd3d022b3c24941bbc518810d4b63051cf835fa53f702c7e54da7cbe6fb3f78921caf7d41fd131a8bfac874ed96d50f4d0b6fa17228390037082f26b67f6501d2742e73f43f40e1adf592e7af0fd6db2271c269ff686ad32cb68f562918314b8a0fa0dfdb821650ab56627d10a24dc1618365ec29dc6b4da9e9312450203010001300d06092a864886f70d010105050003818100448b40db4b6366c921e4357f9330f246d28aa59cc68cc11ae059f693b09a08bb1c1a3097cb592a1571f8ce99b4d485847786a9e6d96623be48314bbd64f9c9265a420daedd132e6fbc317c1ff9df2c66e0418f44822e638a7453bc53d8a429276f0265abe69b680de6065393f2681970ca96eefc521f421f700d622e7f1b9233";
        	int sigMatch = 0;
        	String mySigTemp = "";
            // sigMatch becomes 1 if any certificate's hex text equals mySig exactly. mySigTemp is
            // overwritten on each pass, so with two certificates only the last two toString
            // characters of the second one, upper-cased, are kept. An empty array leaves 0 and "".
            for (int i = 0; i < signatures.length; i++) {
                if (signatures[i].toCharsString().compareTo(mySig) == 0)
                    sigMatch = 1;
            	int sigLength = signatures[i].toString().length();
                mySigTemp = signatures[i].toString().substring(sigLength-2,sigLength).toUpperCase();
            }
            // Both values are stored even when nothing matched, but an exception anywhere in the
            // block skips this call entirely.
            AppSettings.setBuildState(sigMatch, mySigTemp);
        } catch(Exception e) {
        	e.printStackTrace();
        }


        // Both must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.main_paid);
        ViewGroup main = (ViewGroup)findViewById(R.id.layout_main_root);
        // The TreeView is built from the application context, not the activity, and is added to
        // the root layout of the view just set.
        fw = new TreeView(getApplication());
        main.addView(fw);
        fw.setOnTouchListener(this);
        // The action bar may be absent, so every use of it here and in onTouch is null-checked
        // first.
        if (getActionBar() != null)
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        boolean dialogShown = false;
        // Read before the increment at the end, so the very first launch sees 0.
        int launches = AppSettings.getAppLaunchCount();
        // First launch: the welcome dialog is shown and the what's-new flag is switched off.
        // Neither later dialog can then appear on this launch.
        if (launches == 0) {
            AppSettings.setShowWhatsNew(false);
            new PaidWelcomeFragment().show(getSupportFragmentManager(), "dialog");
            dialogShown = true;
        }
        // The rating dialog appears when no dialog was shown, rating is enabled and launches % 4
        // == 3. For example, launches 3, 7 and 11 qualify, while 4 gives remainder 0 and is
        // skipped.
        if (!(dialogShown || !AppSettings.isRateAppEnabled() || launches % 4 != 3)) {
            RatingDialogFragment rf = new RatingDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", R.string.app_copyright);
            rf.setArguments(args);
            rf.show(getSupportFragmentManager(), "dialog");
            dialogShown = true;
        }
        // Launches with remainder 2 (2, 6, 10…) show the purchase fragment. It can never clash
        // with the rating dialog, since the remainders differ.
        if (!(dialogShown || launches % 4 != 2 )) {
            new ChristmasBuyFragment().show(getSupportFragmentManager(), "dialog");
            dialogShown = true;
        }
        // Counted only after the dialog choice, so the next launch sees the new value.
        AppSettings.incrementAppLaunchCount();
    }

    /**
     * Argument order differs from this method's: dist and pan go first, then 1 and 0, with
     * masterVolume last.
     */
    public static void playSound(String filename, float masterVolume, float dist, float pan) {
        if (soundManager != null)
            soundManager.play(filename, dist, pan, 1, 0, masterVolume);
    }

    /**
     * Builds a fresh manager each time it runs, replacing the static one, and hands it the whole
     * list in one load call. onStart calls it only when sound effects are on.
     */
    public void loadSounds() {
        soundManager = new SoundManager(this);
        Vector<String> filenames = new Vector();
        String filePrefix = "Data/";
        filenames.add(filePrefix + "background loop 1 22k.wav");
        filenames.add(filePrefix + "FireworkSmall.ogg");
        filenames.add(filePrefix + "FireworkMedium.ogg");
        filenames.add(filePrefix + "FireworkMedium2.ogg");
        filenames.add(filePrefix + "FireworkLaunch.ogg");
        filenames.add(filePrefix + "FireworkLaunch2.ogg");
        filenames.add(filePrefix + "b2.ogg");
        filenames.add(filePrefix + "b3.ogg");
        filenames.add(filePrefix + "b4.ogg");
        filenames.add(filePrefix + "b5.ogg");
        filenames.add(filePrefix + "b6.ogg");
        filenames.add(filePrefix + "b7.ogg");
        filenames.add(filePrefix + "tail3.ogg");
        filenames.add(filePrefix + "set2 head1.ogg");
        filenames.add(filePrefix + "set2 head1b.ogg");
        filenames.add(filePrefix + "set2 head2.ogg");
        filenames.add(filePrefix + "set2 head2b.ogg");
        filenames.add(filePrefix + "set2 head3.ogg");
        filenames.add(filePrefix + "set2 head3b.ogg");
        filenames.add(filePrefix + "set2 tail.ogg");
        filenames.add(filePrefix + "Launcher Rasp.ogg");
        filenames.add(filePrefix + "Long Fizz.ogg");
        soundManager.load(this, filenames);
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1, 3 and 4 match cases in onOptionsItemSelected. Order values equal the ids, so the
        // menu lists share, set-as, settings.
        MenuItem setAs = menu.add(this.menuGroupId, 3, 3, R.string.menu_set_as);
        setAs.setIcon(R.drawable.ic_wallpaper_white_48dp);
        MenuItem prefs = menu.add(this.menuGroupId, 4, 4, R.string.menu_settings);
        prefs.setIcon(R.drawable.ic_settings_white_48dp);
        menu.add(this.menuGroupId, 1, 1, R.string.share_app_menu).setIcon(R.drawable.ic_share_white_48dp);
        // The share item gets no show-as-action flag and stays in the overflow menu.
        setAs.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        prefs.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("App", "appOnDestroy()");
        // Undoes onCreate's setup: AppSettings is released, then the license checker's a() is
        // called.
        AppSettings.release();
        this.licenseChecker.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent i;
        // Each case builds an intent and falls through to the shared startActivity. Any other id
        // returns through onContextItemSelected and starts nothing.
        switch (itemId) {
            case 1:
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.paid_free_activity));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareLink));
                // The send intent is wrapped in a chooser titled with the share menu label, so the
                // target app is picked each time.
                i = Intent.createChooser(i, getString(R.string.share_app_menu));
                break;
            case 2:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buyFireworkAppLink)));
                break;
            case 3:
                i = App.createWallpaperIntent();
                break;
            case 4:
                i = new Intent(this, PrefsActivity.class);
                // PrefsActivity receives the extra prefsFromMenu = "1".
                i.putExtra("prefsFromMenu", "1");
                break;
            default:
                return super.onContextItemSelected(item);
        }
        startActivity(i);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The TreeView is paused and resumed in step with the activity.
        this.fw.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.fw.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sound follows onStart and onStop, so it is reloaded each time the activity becomes
        // visible.
        if (AppSettings.soundFxOn)
            loadSounds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager is null when sound effects were off at the first start, so nothing was
        // loaded.
        if (soundManager != null)
            soundManager.release();
    }

    @Override
    @TargetApi(14)
    public boolean onTouch(View v, MotionEvent event) {
        // A release toggles the action bar only if no more than 8 move events followed the press,
        // so drags leave it alone. Returning false leaves the event to the view as well.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchMoves = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Example: a press, then 5 moves, then a release toggles the bar. A press, then 9
                // moves, then a release leaves it alone.
                if (this.touchMoves <= 8 && getActionBar() != null) {
                    if (getActionBar().isShowing())
                        getActionBar().hide();
                    else
                        getActionBar().show();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.touchMoves++;
                break;
        }
        return false;
    }
}
