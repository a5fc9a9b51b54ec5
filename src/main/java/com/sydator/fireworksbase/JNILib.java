/*
 * Wraps a native renderer from the gl2jni library, keeping the handle that init returns and
 * passing it to each later native call. initialise must run first, because rendering, sizing and
 * the surface handlers skip their native calls while the handle is zero. release frees the native
 * side and resets the handle. When enabled is false, initialise, rendering and the surface
 * handlers do nothing and release makes no native call, but setSize checks only the handle.
 */
package com.sydator.fireworksbase;

import android.content.Context;

public class JNILib {
   
    private native long init(RenderParams params);
    private native void render(long lptr, float dt, RenderParams params, int detailsLevel);
    private native void cleanup(long lptr, boolean freetoo);
    private native void onSurfaceCreated(long lptr, RenderParams params, Context appContext);
    private native void onSurfaceChanged(long lptr, RenderParams params, Context appContext);
    private native void setScreenSize(long lptr, int width, int height);
    private native void setFireworkText(long lptr, String word);

    /**
     * Zero means no native renderer exists yet or it has been released.
     */
    long nativeHandle = 0;
    boolean enabled = true;

    JNILib()  {
       // Do nothing. Do all work in initialise().
    }

    public void release() {
        if (enabled) {
         // The handle is cleared after cleanup so later render and size calls are skipped instead
         // of reaching freed native state.
         cleanup(nativeHandle, false);
         nativeHandle = 0;
         System.gc();
        }
    }

    public void renderFrame(int detailsLevel, float dt, RenderParams pms) {
        if (enabled && nativeHandle != 0) {
            render(nativeHandle, dt, pms, detailsLevel);
        }
    }

    public void setSize(int w, int h) {
       if(nativeHandle != 0) {
          setScreenSize(nativeHandle, w, h);
       }
    }

    public void initialise(RenderParams pms) {
        if (enabled) {
            nativeHandle = init(pms);
        }
    }

    public void handleSurfaceChanged(RenderParams pms) {
        System.gc();

        if (enabled) {
           if (nativeHandle != 0) {
              onSurfaceChanged(nativeHandle, pms, App.appContext);
           }
           // The settings hash is saved with its hexadecimal form, 255 giving "ff", and the build
           // id updated, even when no native handle exists yet.
           AppSettings.saveShKey(Integer.toHexString(pms.settingsHash), pms.settingsHash);
           AppSettings.updateBuildId();
        }
    }

    public void handleSurfaceCreated(RenderParams pms) {
        if (enabled) {
           if (nativeHandle != 0) {
              // The fixed text is handed to the renderer before onSurfaceCreated, so it is already
              // set when native surface setup runs.
              setFireworkText(nativeHandle, "恭贺新禧");

              onSurfaceCreated(nativeHandle, pms, App.appContext);
           }
           AppSettings.saveShKey(Integer.toHexString(pms.settingsHash), pms.settingsHash);
           AppSettings.updateBuildId();
        }
    }

    static {
        // Runs when the class is first initialised, so the library is loaded before any native
        // method can be called.
        System.loadLibrary("gl2jni");
    }

}
