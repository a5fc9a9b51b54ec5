/*
 * Runs the fireworks as a GL live wallpaper. On create, the service initialises settings, starts a
 * license check and compares signing certificates, storing the results in AppSettings. Each engine
 * it creates builds an EGL config and a continuously drawing WallpaperRenderer from saved render
 * params. Engines are tracked through weak references in a static list locked on itself: creation
 * appends, becoming visible moves an engine to the front, and destroying an engine or the service
 * removes entries. Offset and touch events reach the renderer through queueEvent rather than
 * direct calls.
 */
package com.sydator.fireworks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperColors;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;

import b.b.a.b.a.AESObfuscator;
import b.b.a.b.a.LicenseChecker;
import b.b.a.b.a.LicenseCheckerCallback;
import b.b.a.b.a.ServerManagedPolicy;

import com.sydator.fireworksbase.App;
import com.sydator.fireworksbase.AppSettings;
import com.sydator.fireworksbase.RenderParams;
import com.sydator.fireworksbase.WallpaperRenderer;
import com.sydator.newglwallpaperservice.GLWallpaperService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class NewWallpaperService extends GLWallpaperService {
    /**
     * Weak references keep the list from holding engines alive. Every read or change synchronizes
     * on the list object itself, and the front holds whichever engine most recently became
     * visible.
     */
    private static LinkedList<WeakReference<WallpaperEngine>> engines = new LinkedList<>();
    /**
     * Set in onCreate and cleared in onDestroy. It is a raw WeakReference, so what get() returns
     * must be cast.
     */
    public static WeakReference instance;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;

    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * One per wallpaper instance. It owns its renderer and forwards offsets and touches to it.
     */
    class WallpaperEngine extends GLEngine implements WallpaperRenderer.Callback {
        RenderParams renderParams;
        private WallpaperRenderer renderer;

        @SuppressLint({"NewApi"})
        public WallpaperEngine() {
            super();
            Log.e("Wallpaper Service", "engineConstructor()");
            App.killIfMemoryHigh();
            // Filled from saved settings before the colour depth below is chosen from its enabled
            // flag.
            this.renderParams = new RenderParams(true);
            this.renderParams.loadFromSettings();
            setClientVersion(2);
            setTouchEventsEnabled(true);
            // Offset notifications can be enabled only from API 15, so on older devices this stays
            // off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                setOffsetNotificationsEnabled(true);
            int red;
            int green;
            int blue;
            int alpha;
            // When enabled, red, green, blue and alpha get 8 bits each (32 bits, as the log says).
            // Otherwise they get 5, 6, 5 and 0 bits (16 bits).
            if (this.renderParams.enabled) {
                Log.d("Wallpaper Service", "32 Bit");
                blue = green = red = 8;
                alpha = 8;
            } else {
                Log.d("Wallpaper Service", "16 Bit");
                red = 5;
                green = 6;
                blue = 5;
                alpha = 0;
            }
            setEglConfig(red, green, blue, alpha, 0, 0);
            this.renderer = new WallpaperRenderer(this.renderParams);
            setPreserveEglContext(true);
            setRenderer(this.renderer);
            // Draws frame after frame without waiting for a render request.
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        @Override
        @TargetApi(26)
        public WallpaperColors onComputeColors() {
            Log.e("onComputeColors", "OS asked for wallpaper colours");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return new WallpaperColors(
                        Color.valueOf(Color.BLACK),
                        null,
                        null);
            }
            return super.onComputeColors();
        }

        @Override
        public void onDestroy() {
            Log.e("Wallpaper Service", "engineDestroyed");
            super.onDestroy();
            // The renderer is released and the entry removed while holding the list lock. Only the
            // first entry pointing at this engine is removed, and entries whose engine was already
            // collected stay in the list.
            synchronized (NewWallpaperService.engines) {
                if (this.renderer != null)
                    this.renderer.release();
                Iterator<WeakReference<WallpaperEngine>> it = engines.iterator();
                while (it.hasNext()) {
                    if (it.next().get() == this) {
                        it.remove();
                        Log.e("Wallpaper Service", "engineDestroyed - Removed from enginelist");
                        break;
                    }
                }
            }
        }

        @Override
        public void onOffsetsChanged(final float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only xOffset is used; it is captured as final and applied when the queued runnable
            // runs.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    WallpaperEngine.this.renderer.setSensorOffset(xOffset);
                }
            });
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A copy, since the framework recycles the event once this returns.
            final MotionEvent copy = MotionEvent.obtain(event);
            // The copy is recycled as soon as handleTouch returns, so the renderer must not keep a
            // reference to it.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    WallpaperEngine.this.renderer.handleTouch(copy);
                    copy.recycle();
                }
            });
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible moves this engine's reference to the front; hiding leaves the order
            // alone. Example: [A, B, C] with C becoming visible gives [C, A, B].
            if (visible) {
                synchronized (engines) {
                    Iterator<WeakReference<WallpaperEngine>> it = engines.iterator();
                    while (it.hasNext()) {
                        WeakReference<WallpaperEngine> weak = it.next();
                        if (weak.get() == this) {
                            it.remove();
                            engines.addFirst(weak);
                            break;
                        }
                    }
                }
            }
            super.onVisibilityChanged(visible);
        }
    }

    /**
     * Unlike the activity's callback, a only clears the initialized flag and shows no dialog. b
     * sets the flag, and c ignores every error code.
     */
    private class WallpaperLicenseCallback implements LicenseCheckerCallback {
        private WallpaperLicenseCallback() {
        }

        @Override
        public void a(int reason) {
            AppSettings.setInitialized(false);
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

    /**
     * sigHash is 1 only if some certificate's hex text equals mySig. mySigTemp ends as the last
     * two toString characters, upper-cased, of the last certificate. Both are stored even with no
     * match, and any exception skips the store.
     */
    void checkSignature(){
        try {
        	//The signature test
        	PackageManager pm = App.appContext.getPackageManager();
        	String appPackageName = App.appContext.getPackageName();
        	PackageInfo packageInfo = pm.getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
        	Signature[] signatures = packageInfo.signatures;
            String mySig = "3082025d308201c6a00302010202044ebbb677300d06092a864886f70d01010505003073310b3009060355040613024742311630140603550408130d57657374204d69646c616e6473310f300d060355040713064475646c6579311e301c060355040a13154a6574626c61636b20536f667477617265204c7464311b301906035504031312416e746f6e696f20417267656e7469657269301e170d3131313131303131333331315a170d3336313130333131333331315a3073310b3009060355040613024742311630140603550408130d57657374204d69646c616e6473310f300d060355040713064475646c6579311e301c060355040a13154a6574626c61636b20536f667477617265204c7464311b301906035504031312416e746f6e696f20417267656e746965726930819f300d06092a864886f70d010101050003818d0030818902818100843f7d77dd3d022b3c24941bbc518810d4b63051cf835fa53f702c7e54da7cbe6fb3f78921caf7d41fd131a8bfac874ed96d50f4d0b6fa17228390037082f26b67f6501d2742e73f43f40e1adf592e7af0fd6db2271c269ff686ad32cb68f562918314b8a0fa0dfdb821650ab56627d10a24dc1618365ec29dc6b4da9e9312450203010001300d06092a864886f70d010105050003818100448b40db4b6366c921e4357f9330f246d28aa59cc68cc11ae059f693b09a08bb1c1a3097cb592a1571f8ce99b4d485847786a9e6d96623be48314bbd64f9c9265a420daedd132e6fbc317c1ff9df2c66e0418f44822e638a7453bc53d8a429276f0265abe69b680de6065393f2681970ca96eefc521f421f700d622e7f1b9233";
            String mySigTemp = "";
            int sigHash = 0;
            for (int i = 0; i < signatures.length; i++) {
                if (signatures[i].toCharsString().compareTo(mySig) == 0)
                	sigHash = 1;
                int mySigLength = signatures[i].toString().length();
                mySigTemp = signatures[i].toString().substring(mySigLength - 2, mySigLength).toUpperCase();
            }
            AppSettings.setBuildState(sigHash, mySigTemp);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        Log.e("Wallpaper Service", "serviceCreated");
        // Set before super.onCreate runs.
        instance = new WeakReference(this);
        super.onCreate();
		// Initialised before the license callback and checkSignature write their results into
		// AppSettings.
		AppSettings.initialize();
		String deviceId = Settings.Secure.getString(getContentResolver(),"android_id");
		this.licenseCallback = new WallpaperLicenseCallback();
        ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), deviceId));
        this.licenseChecker = new LicenseChecker(this, policy, "MIIBIjANBgkqhkiG9w0VDVGZPMUHII9PXAIFZvYEZOSYncEeFVbTHp6cVPgLFAP7tj58ihQzEDCs8YX1ev9Me4U+e75E0FEpUIo2Cp6Cv4hZnKRtk0nepQ59utFQU6wVW3Z9wlH/mD99C0J87hSzoG3qNLTljbLIpXc7eI5ktqp+caqaq+7sEb4lrT99WCwE/OvkCvijqOFvKHCFLGXTm+z7TKrplCw3RfKbccC6UABY6LXh3nKQYHTtr5Vn/uBVDYAqX6Hl2AUH/ZBKIYRJS1+Yalq55lOYaOLRbn7zRc9D2g7VW5ZA0bPtgA1uP9F5xrYtRPHbLIm3J0syEM50UN4zu7N4DMGiCgi1DK1LiPUDQuDu/k75nSzh2hXyb6KRovCJUJXN");	
        this.licenseChecker.checkAccess(this.licenseCallback);
        // Runs as soon as the license check has been started, not after its outcome arrives.
        this.checkSignature();
	}

    @Override
    public WallpaperService.Engine onCreateEngine() {
        Log.e("Wallpaper Service", "engineCreated");
        WallpaperEngine newEngine = new WallpaperEngine();
        synchronized (engines) {
            // Added at the back; it moves to the front only once it becomes visible.
            engines.addLast(new WeakReference(newEngine));
        }
        return newEngine;
    }

    @Override
    public void onDestroy() {
        Log.e("Wallpaper Service", "serviceDestroyed");
        AppSettings.release();
        // Clears the static reference so later readers of instance see null.
        if (instance != null) {
            instance.clear();
            instance = null;
        }
        // Clears every reference that still holds an engine, then empties the list, all under the
        // list lock and before the superclass teardown.
        synchronized (engines) {
            Iterator<WeakReference<WallpaperEngine>> it = engines.iterator();
            while (it.hasNext()) {
                WeakReference<WallpaperEngine> reference = it.next();
                if (reference.get() != null)
                    reference.clear();
            }
            engines.clear();
        }
        super.onDestroy();
    }
}
