/*
 * Exercises NewWallpaperService and its engines under Robolectric, reading private state through
 * reflection. The service keeps a static list of weak engine references that outlives a test, so
 * setUp resets AppSettings, rewrites the settings file and empties that list. The tests follow an
 * engine from creation, when its calls are queued, through its first surface, when they are
 * replayed on the GL view's thread. They end at its destruction and the release of native and
 * shared state.
 */
package com.sydator.fireworks;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.sydator.fireworksbase.AppSettings;
import com.sydator.fireworksbase.TestState;
import com.sydator.fireworksbase.WallpaperRenderer;
import com.sydator.newglwallpaperservice.GLWallpaperView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewWallpaperServiceTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestState.reset();
        prefs = TestState.prefs(1, true);
        engines().clear();
    }

    /**
     * Returns the live private list, so clearing the result clears the service's own list.
     */
    private static LinkedList<WeakReference<?>> engines() {
        return ReflectionHelpers.getStaticField(NewWallpaperService.class, "engines");
    }

    @Test
    public void serviceRunsBehindTheRefusedLicenceAndLetsGoOnDestroy() {
        // The package is signed, so the licence is refused. The service still writes a build ID,
        // tracks each created engine, and on destroy empties the list and drops the AppSettings
        // instance.
        TestState.signPackage();
        ServiceController<NewWallpaperService> controller = Robolectric.buildService(NewWallpaperService.class).create();
        assertFalse(AppSettings.isInitialized());
        assertTrue(prefs.getString("buildIDKey", "").matches("Build: J02V1S0A0[0-9A-F]{2}"));
        controller.get().onCreateEngine();
        controller.get().onCreateEngine();
        assertEquals(2, engines().size());
        controller.destroy();
        assertTrue(engines().isEmpty());
        assertNull(ReflectionHelpers.getStaticField(AppSettings.class, "instance"));
    }

    @Test
    public void engineQueuesItsCallsUntilTheFirstSurface() {
        // With 32-bit off, the render params are disabled, five calls wait in pendingActions
        // before any surface exists, and the computed colour is black.
        prefs.edit().putBoolean("32bitKey", false).commit();
        NewWallpaperService service = Robolectric.setupService(NewWallpaperService.class);
        NewWallpaperService.WallpaperEngine engine = (NewWallpaperService.WallpaperEngine) service.onCreateEngine();
        assertFalse(engine.renderParams.enabled);
        List<?> pending = getField(engine, "pendingActions");
        assertEquals(5, pending.size());
        assertEquals(Color.BLACK, engine.onComputeColors().getPrimaryColor().toArgb());

        // The first surface creates the GL view and drains the queue. It uses GLES 2, a config
        // with green size 6 and no alpha, an EGL context kept across pause, and continuous
        // rendering.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        GLWallpaperView view = getField(engine, "view");
        assertTrue(pending.isEmpty());
        assertEquals(2, (int) getField(view, "mEGLContextClientVersion"));
        Object chooser = getField(view, "mEGLConfigChooser");
        assertEquals(6, (int) getField(chooser, "mGreenSize"));
        assertEquals(0, (int) getField(chooser, "mAlphaSize"));
        assertTrue(view.getPreserveEGLContextOnPause());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        // A new surface reuses the view; its render thread lives until the engine is destroyed.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertFalse(getField(view, "mDetached"));

        // Making another engine visible moves it to the front of the engines list.
        NewWallpaperService.WallpaperEngine other = (NewWallpaperService.WallpaperEngine) service.onCreateEngine();
        other.onVisibilityChanged(true);
        assertSame(other, engines().getFirst().get());

        // Destroying the engine detaches its view, zeroes the native handle and removes only this
        // engine from the list.
        WallpaperRenderer renderer = getField(engine, "renderer");
        engine.onDestroy();
        assertTrue(getField(view, "mDetached"));
        assertEquals(0L, (long) getField(getField(renderer, "nativeRenderer"), "nativeHandle"));
        assertEquals(1, engines().size());
    }

    @Test
    public void swipeAndOffsetsReachTheRendererThroughTheGlThread() throws Exception {
        NewWallpaperService service = Robolectric.setupService(NewWallpaperService.class);
        NewWallpaperService.WallpaperEngine engine = (NewWallpaperService.WallpaperEngine) service.onCreateEngine();
        // Each event is recycled after its callback and a second swipe then reuses those objects.
        // What the engine queued must therefore not depend on them after the callback returns.
        for (MotionEvent event : TestState.swipe(800, 500)) {
            engine.onTouchEvent(event);
            event.recycle(); // as the framework does once the callback returns
        }
        TestState.swipe(500, 800); // later input reuses the recycled events
        // Six identical offset calls are queued as well; the renderer is expected to end at
        // baseOffset 0.75.
        for (int i = 0; i < 6; i++)
            engine.onOffsetsChanged(0.3f, 0, 0.25f, 0, 0, 0);
        // Calls queued before the first surface are replayed onto the view's GL thread, which runs them.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        WallpaperRenderer renderer = getField(engine, "renderer");
        // The replay runs on the GL thread, so this polls up to 100 times at 50 ms, five seconds
        // in all, for sensorMode before asserting.
        for (int wait = 0; wait < 100 && !(boolean) getField(renderer, "sensorMode"); wait++)
            Thread.sleep(50);
        assertTrue(getField(renderer, "sensorMode"));
        assertEquals(0.75f, (float) getField(renderer, "baseOffset"), 0);
    }
}
