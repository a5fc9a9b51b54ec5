/*
 * Holds the process-wide application context, stored in onCreate and read by other classes through
 * the static appContext field. Also offers a memory check that kills its own process above 128 MB
 * of total PSS, and builds the intent that opens the system live wallpaper picker, preselecting
 * NewWallpaperService where the API level allows.
 */
package com.sydator.fireworksbase;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import com.sydator.fireworks.NewWallpaperService;
import com.sydator.fireworks.R;

/**
 * Application class
 */
public class App extends Application {

    /**
     * Null until onCreate runs, so static helpers that read it must not be called before then.
     */
    public static Context appContext;

    /**
     * Kills the process if we are using lots of memory
     */
    public static void killIfMemoryHigh() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        // getTotalPss reports kilobytes, so dividing by 1024 gives megabytes; for example 140000
        // KB is about 136.7 MB, above the limit, so the process ends.
        double MB = memInfo.getTotalPss() / 1024.0;
        if (MB > 128) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Creates an intent to open the wallpaper chooser
     * @return Intent
     */
    @SuppressLint("InlinedApi")
    public static Intent createWallpaperIntent() {
    	Intent intent = new Intent();

		// From Jelly Bean the picker can open straight on this wallpaper's component; older
		// versions get only the generic chooser list, shown after a long toast from a string
		// resource.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.setAction(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, 
					new ComponentName(App.appContext, NewWallpaperService.class));
		} else {
			Toast.makeText(App.appContext, R.string.wallpaper_picker_toast, Toast.LENGTH_LONG).show();
			intent.setAction(android.app.WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}
		return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Fireworks", "Application onCreate()");
        // The application context is kept instead of this, so the stored reference stays valid for
        // the whole process.
        App.appContext = getApplicationContext();
    }
}
