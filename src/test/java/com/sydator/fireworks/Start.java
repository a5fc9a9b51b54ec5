/*
 * Prints the launcher activity's action-bar state and the texts of every shown dialog, and writes
 * the main window and the latest dialog as PNGs. It then takes a wallpaper engine through create,
 * surface creation, a 1080x1920 surface change and visibility, and destroys the engine before the
 * service. The activity class is loaded by name from the resolved intent, so the run follows
 * whatever the manifest declares. It makes no assertions and fails only when a step throws.
 */
package com.sydator.fireworks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start (README: mvn -q test -Dtest=Start): the activity that the manifest's
 * MAIN/LAUNCHER intent resolves to, then the live wallpaper as the wallpaper system makes it. It
 * prints what is shown and saves PNGs of the main window and the dialog on top under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity answers the launcher intent, and
        // the next line then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher intent resolves to " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idles the main looper so dialogs posted during setup are shown before they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Action bar shown: " + activity.getActionBar().isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            System.out.println("Dialog shown:" + texts(dialog.getWindow().getDecorView()));
        save(activity.getWindow().getDecorView(), "target/start-main.png");
        // Requires at least one dialog to have been shown, since the latest dialog is null
        // otherwise.
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/start-dialog.png");

        WallpaperService service = Robolectric.setupService(NewWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The engine callbacks are called by hand in the order create, surface created, surface
        // changed, visible.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        System.out.println("Wallpaper engine made and visible: " + engine.getClass().getName());
        engine.onDestroy();
        service.onDestroy();
    }

    /**
     * Collects the text of every TextView under the view, depth first, each as " [text]"; other
     * leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return " [" + ((TextView) view).getText() + "]";
        String all = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }

    private static void save(View view, String path) throws Exception {
        // The view must already have a size from layout, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must exist, and the stream is closed even when compress fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }
}
