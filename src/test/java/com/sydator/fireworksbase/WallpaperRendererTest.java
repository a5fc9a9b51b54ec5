/*
 * Tests the WallpaperRenderer of NewWallpaperService's engine. It covers the settings saved at
 * surface setup, frames rendered one at a time behind a static semaphore, and the detail level and
 * scene mask read from prefs. It also covers swipes that step baseOffset and the point where
 * sensor readings take over. setUp clears TestState, writes the prefs, then creates the service
 * and engine and runs onSurfaceCreated and onSurfaceChanged at 1000x1500 with a do-nothing GL
 * proxy. Each test therefore starts with a ready surface.
 */
package com.sydator.fireworksbase;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.sydator.fireworks.NewWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {
    /** A GL11 that does nothing, as GLSurfaceView hands the renderer one. */
    static final GL11 GL = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class},
            (proxy, method, args) -> null);

    private SharedPreferences prefs;
    private WallpaperRenderer renderer;

    @Before
    public void setUp() {
        TestState.reset();
        prefs = TestState.prefs(1, true);
        WallpaperService service = Robolectric.setupService(NewWallpaperService.class);
        // The renderer field is private, so it is read by reflection from a freshly created
        // engine.
        renderer = ReflectionHelpers.getField(service.onCreateEngine(), "renderer");
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 1000, 1500);
    }

    @Test
    public void framesRenderOneAtATimeThroughTheNativeRenderer() throws Exception {
        // The settings hash is saved under its own hex form as the key.
        assertEquals(renderer.params.settingsHash, prefs.getInt(Integer.toHexString(renderer.params.settingsHash), -1));
        assertEquals("Build: J02V1S2A0", prefs.getString("buildIDKey", null));
        TreeViewTest.CountingJNILib counting = new TreeViewTest.CountingJNILib();
        renderer.nativeRenderer = counting;
        renderer.onDrawFrame(GL);
        assertEquals(1, counting.frames);
        assertEquals(1, counting.detail);
        // A null GL renders nothing, so the count stays at 1.
        renderer.onDrawFrame(null);
        assertEquals(1, counting.frames);

        Semaphore semaphore = ReflectionHelpers.getStaticField(WallpaperRenderer.class, "m_renderSemaphore");
        // While the test holds the semaphore, the frame thread cannot render: after 200 ms the
        // count is still 1. Releasing the semaphore lets that frame finish.
        semaphore.acquire();
        Thread frame = new Thread(() -> renderer.onDrawFrame(GL));
        frame.start();
        frame.join(200);
        assertEquals(1, counting.frames);
        semaphore.release();
        frame.join();
        assertEquals(2, counting.frames);

        // commit writes the change at once, so the next frame sees detail level "1". The frame
        // rate of 30 is checked after one frame and the detail of 2 after a second frame.
        prefs.edit().putString("detailLevelKey", "1").commit();
        renderer.onDrawFrame(GL);
        assertEquals(30f, renderer.frameRate, 0);
        renderer.onDrawFrame(GL);
        assertEquals(2, counting.detail);

        prefs.edit().putBoolean("userScene1", false).commit();
        // The mask change is flagged only on the next frame, and the flag is clear again on the
        // frame after.
        renderer.onDrawFrame(GL);
        assertTrue(counting.sceneMaskChanged);
        renderer.onDrawFrame(GL);
        assertFalse(counting.sceneMaskChanged);
    }

    private void swipe(float from, float to) {
        // TestState.swipe builds the events of a horizontal swipe from x = from to x = to.
        for (MotionEvent event : TestState.swipe(from, to))
            renderer.handleTouch(event);
    }

    @Test
    public void swipesStepWithinTheRangeUntilSensorReadingsTakeOver() {
        swipe(500, 800);
        // A 300 px swipe to the right leaves baseOffset at 0.25, and two more swipes leave it at
        // 0, the bottom of the range.
        assertEquals(0.25f, renderer.baseOffset, 0);
        swipe(500, 800);
        swipe(500, 800);
        assertEquals(0f, renderer.baseOffset, 0);
        // A drag of 300 px to the left, with no ACTION_DOWN before it, gives scrollDelta 0.1.
        // Lifting the finger then steps baseOffset back up to 0.25.
        renderer.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 100, 0));
        renderer.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));
        assertEquals(0.1f, renderer.scrollDelta, 1e-6);
        renderer.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 100, 0));
        assertEquals(0.25f, renderer.baseOffset, 0);

        for (float reading : new float[] {0f, 0.5f, 1f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f})
            renderer.setSensorOffset(reading);
        // Eight readings leave sensor mode off, and a ninth reading, the sixth 0.2 in a row, turns
        // it on.
        assertFalse(renderer.sensorMode);
        renderer.setSensorOffset(0.2f);
        assertTrue(renderer.sensorMode);
        // Once sensor mode is on, a swipe leaves baseOffset at 0.25.
        swipe(800, 500);
        assertEquals(0.25f, renderer.baseOffset, 0);
        renderer.params.wallpaperXOffset = 0.5f;
        renderer.onDrawFrame(GL);
        // The frame moves from 0.5 toward the last reading, 0.2, by 0.064 of the 0.3 gap, which
        // gives 0.4808.
        assertEquals(0.5f - 0.064f * 0.3f, renderer.params.wallpaperXOffset, 1e-6);
    }
}
