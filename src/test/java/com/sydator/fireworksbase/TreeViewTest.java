/*
 * Tests TreeView, the view MainActivity keeps in its field "fw": touch drags that pan offsetX and
 * offsetY inside 0 to 1, and its renderer driving a native renderer through surface creation,
 * resize and one frame. setUp clears TestState and writes fresh prefs before the activity is
 * built. The view therefore reads those settings from its first use. CountingJNILib takes the
 * place of the renderer's nativeRenderer field and records what each frame asked for.
 */
package com.sydator.fireworksbase;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.sydator.fireworks.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class TreeViewTest {
    private SharedPreferences prefs;
    private TreeView view;

    @Before
    public void setUp() {
        TestState.reset();
        prefs = TestState.prefs(1, true);
        // The field is private, so ReflectionHelpers reads it after setup() has taken the activity
        // through its start-up callbacks.
        view = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "fw");
    }

    /** A native renderer that counts the frames it is asked for. */
    static class CountingJNILib extends JNILib {
        int frames;
        int detail;
        boolean sceneMaskChanged;

        @Override
        public void renderFrame(int detailsLevel, float dt, RenderParams pms) {
            // No super call is made, so the frame never reaches native code.
            frames++;
            detail = detailsLevel;
            sceneMaskChanged = pms.notifyRendererUserSceneMaskChanged;
        }
    }

    private static void move(TreeView view, int action, float x, float y) {
        // Both times and the meta state are 0, which gives a single-pointer event at (x, y).
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragPansTheOffsetsWithinTheRange() {
        move(view, MotionEvent.ACTION_DOWN, 500, 600);
        // A move of 160 px left and 100 px up gives 0.1 on each axis, so moving left or up raises
        // the offsets.
        move(view, MotionEvent.ACTION_MOVE, 340, 500);
        assertEquals(0.1f, view.offsetX, 1e-6);
        assertEquals(0.1f, view.offsetY, 1e-6);
        assertTrue(view.dragging);
        // Far right and down clamps both offsets to 0, and far left and up clamps them to 1.
        move(view, MotionEvent.ACTION_MOVE, 3000, 3000);
        assertEquals(0f, view.offsetX, 0);
        assertEquals(0f, view.offsetY, 0);
        move(view, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(1f, view.offsetX, 0);
        assertEquals(1f, view.offsetY, 0);
        move(view, MotionEvent.ACTION_UP, -5000, -5000);
        assertFalse(view.dragging);
    }

    @Test
    public void rendererReachesTheNativeRenderer() {
        // Robolectric has no EGL, so the test does the context factory's part: a JNILib, initialised.
        JNILib nativeRenderer = new JNILib();
        // initialise must give a nonzero handle before the renderer may use it.
        nativeRenderer.initialise(view.params);
        assertNotEquals(0, nativeRenderer.nativeHandle);
        ReflectionHelpers.setField(view.renderer, "nativeRenderer", nativeRenderer);

        GLSurfaceView.Renderer renderer = view.renderer;
        // Set before onSurfaceCreated so the hash is the one saved: 255 is written under its hex
        // form "ff".
        view.params.settingsHash = 255;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        // onSurfaceChanged stores the width, 800, in extraMode.
        assertEquals(800, view.params.extraMode);
        assertEquals(255, prefs.getInt("ff", 0));
        assertEquals("Build: J02V1S2A0", prefs.getString("buildIDKey", null));

        CountingJNILib counting = new CountingJNILib();
        ReflectionHelpers.setField(view.renderer, "nativeRenderer", counting);
        view.offsetX = 1f;
        view.params.wallpaperXOffset = 0.5f;
        // With offsetX 1 and a start of 0.5, the expected offset is 0.5 plus 0.064 times the 0.5
        // gap, which is 0.532.
        renderer.onDrawFrame(null);
        assertEquals(1, counting.frames);
        assertEquals(1, counting.detail);
        assertEquals(0.5f + 0.064f * 0.5f, view.params.wallpaperXOffset, 1e-6);
        // release zeroes the handle, so a released renderer shows as 0.
        nativeRenderer.release();
        assertEquals(0, nativeRenderer.nativeHandle);
    }
}
