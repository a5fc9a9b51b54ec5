/*
 * Calls the static UtilsCalledFromC methods the way the native renderer would. Text and decoded
 * images come back as int arrays with a four-int header whose first two ints are width and height,
 * as the array lengths show, followed by the pixels. Asset reads, internal storage and texture
 * loading run against Robolectric, where GL does nothing, so every texture name comes back 0. The
 * last test follows TextureCache's background read and the single upload that takes the entry out
 * of the cache.
 */
package com.sydator.fireworksbase;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The renderer's calls back into Java; the test makes them as the native renderer would. */
@RunWith(RobolectricTestRunner.class)
public class UtilsCalledFromCTest {
    @Test
    public void textImageIsWhiteTextOnBlackAfterAHeader() {
        int[] image = UtilsCalledFromC.getTextImage("Hi", 64, 32, 24);
        assertArrayEquals(new int[] {64, 32, 32, 0}, Arrays.copyOf(image, 4));
        // The length is 4 + 64 * 32 = 2052 ints, one per pixel after the header.
        assertEquals(4 + 64 * 32, image.length);
        assertEquals(Color.BLACK, image[4]);
        assertTrue(Arrays.stream(image, 4, image.length).anyMatch(pixel -> pixel == Color.WHITE));
    }

    @Test
    public void assetsReadWithATrailingZeroAndImagesDecode() {
        byte[] data = UtilsCalledFromC.readFile("Data/b2.ogg");
        assertEquals("OggS", new String(data, 0, 4));
        // readFile ends the data with a zero byte.
        assertEquals(0, data[data.length - 1]);
        // A missing asset gives null rather than an exception.
        assertNull(UtilsCalledFromC.readFile("Data/missing.ogg"));
        int[] image = UtilsCalledFromC.readImageFile("red.png");
        assertArrayEquals(new int[] {4, 2, 32, 0, Color.RED}, Arrays.copyOf(image, 5));
    }

    @Test
    public void internalStorageRoundTripsAndAMissingFileReadsEmpty() {
        UtilsCalledFromC.writeInternalStorage("state.bin", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, UtilsCalledFromC.readInternalStorage("state.bin"));
        UtilsCalledFromC.deleteInternalStorage("state.bin");
        // After a delete the read gives an empty array, not null.
        assertEquals(0, UtilsCalledFromC.readInternalStorage("state.bin").length);
    }

    @Test
    public void texturesLoadThroughWhenGlDoesNothing() {
        assertEquals(0, UtilsCalledFromC.loadTexture("red.png", null, 0, 0, true, 2, false));
        assertEquals(0, UtilsCalledFromC.loadTexture(null, new int[8], 4, 2, false, 0, true));
        assertEquals(0, UtilsCalledFromC.loadCompressedTexture("red.png", true));
        assertEquals(0, UtilsCalledFromC.loadCompressedTexture(new byte[16], false));
        // An asset that is missing or no image still gives the texture name, with no image data.
        assertEquals(0, UtilsCalledFromC.loadTexture("missing.png", null, 0, 0, true, 0, false));
        // An asset that is not an image still only gives texture name 0.
        assertEquals(0, UtilsCalledFromC.loadTexture("Data/b2.ogg", null, 0, 0, true, 2, false));
        assertEquals(0, UtilsCalledFromC.loadCompressedTexture("missing.pkm", true));
    }

    @Test
    public void textureCacheReadsInTheBackgroundThenUploadsOnce() throws Exception {
        String name = "Data/b3.ogg";
        // The first call starts the background read and answers -1, because nothing is ready yet.
        assertEquals(-1, UtilsCalledFromC.asyncGetCompressedTexture(name));
        // Polls every 50 ms, for 5 s at most, until the entry holds the read data.
        for (int wait = 0; wait < 100 && ready(name) == null; wait++)
            Thread.sleep(50);
        assertEquals(UtilsCalledFromC.readFile(name).length, ready(name).length);
        // The second call uploads the data, which gives name 0, and removes the entry, as the next
        // check shows.
        assertEquals(0, UtilsCalledFromC.asyncGetCompressedTexture(name));
        synchronized (TextureCache.class) {
            assertFalse(TextureCache.textures.containsKey(name));
        }
    }

    private static byte[] ready(String name) {
        // The map is shared with the background reader, so it is read under TextureCache's lock.
        synchronized (TextureCache.class) {
            TextureCache.TextureEntry entry = TextureCache.textures.get(name);
            // A textureId of -2 marks data that is read but not yet uploaded. The entry must
            // already exist, because asyncGetCompressedTexture creates it.
            return entry.textureId == -2 ? entry.data : null;
        }
    }
}
