/*
 * Stand-in for the sound library the app was built with (outside code that can't be had here):
 * a SoundPool over the app's assets.
 */
package b.c.a;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class SoundManager {
    private final SoundPool pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    private final HashMap<String, Integer> sounds = new HashMap<>();

    public SoundManager(Context context) {
    }

    /** Loads each named asset. */
    public void load(Context context, Vector<String> names) {
        for (String name : names) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
                sounds.put(name, pool.load(fd, 1));
            } catch (IOException e) {
                Log.e("SoundManager", "Cannot load " + name, e);
            }
        }
    }

    /**
     * Plays a loaded sound. The volume falls with dist (half at 1), and pan runs from -1 (left
     * only) to 1 (right only).
     */
    public void play(String name, float dist, float pan, int priority, int loop, float volume) {
        Integer id = sounds.get(name);
        if (id == null)
            return;
        float gain = volume / (1 + dist);
        pool.play(id, gain * Math.min(1, 1 - pan), gain * Math.min(1, 1 + pan), priority, loop, 1);
    }

    /** Releases the pool; nothing plays after this. */
    public void release() {
        sounds.clear();
        pool.release();
    }
}
