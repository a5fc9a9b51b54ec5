/*
 * Static helpers that the native renderer calls for work done on the Android side: drawing text
 * into pixel arrays, playing sounds, creating OpenGL ES textures from assets, pixel arrays or ETC1
 * data, reading assets, and reading, writing and deleting files in app-private storage. Every
 * method except getNanoTime is static synchronized, so only one of them runs at a time across
 * threads. Asset and file access goes through App.appContext, so App.onCreate must have run first.
 * The texture methods issue GL calls and need a current GL context on the calling thread. Many
 * failures are printed or swallowed, leaving null, an empty array or a texture name without data.
 */
package com.sydator.fireworksbase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.ETC1Util;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.Log;

import com.sydator.fireworks.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class UtilsCalledFromC {

  /**
   * Returns width, height and bits per pixel in slots 0 to 2, slot 3 left 0, then the pixels row
   * by row from index 4; a 64 by 16 bitmap gives 64*16+4 = 1028 ints. Text is white on opaque
   * black without antialiasing, and null comes back if anything throws.
   */
  public static synchronized int[] getTextImage(String text, int size_x, int size_y, int text_size) {
    int[] result = null;
    try {
      Bitmap b = Bitmap.createBitmap(size_x, size_y, Bitmap.Config.ARGB_8888);
      b.eraseColor(Color.argb(255, 0, 0, 0));
      int width = b.getWidth();
      int height = b.getHeight();
      Canvas canvas = new Canvas(b);
      Paint paint = new Paint();
      paint.setSubpixelText(false);
      paint.setAntiAlias(false);
      paint.setTextSize(text_size);
      paint.setColor(Color.argb(255, 255, 255, 255));

      Rect bounds = new Rect();
      paint.getTextBounds(text, 0, text.length(), bounds);
      // bounds.top is negative for glyphs above the baseline, so a baseline at 1 - bounds.top puts
      // the tallest glyph's top on row 1; a top of -12 puts the baseline at y 13.
      canvas.drawText(text, 0, 1 - bounds.top, paint);

      result = new int[width*height + 4];
      result[0] = width;
      result[1] = height;
      Bitmap.Config cfg = b.getConfig();
      // The bitmap was created as ARGB_8888, so 32 is what this reports here; the 16 and 8
      // branches mirror the header logic in readImageFile.
      result[2] = 32;  // bits per pixel
      if (cfg.equals(Bitmap.Config.RGB_565)) result[2] = 16;
      else if (cfg.equals(Bitmap.Config.ALPHA_8)) result[2] = 8;
      b.getPixels(result, 4, width, 0, 0, width, height);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static synchronized int playSound(String soundName, float volume, float balance, float rate) {
    // Forwards straight to MainActivity and always returns 0 to the native caller.
    MainActivity.playSound(soundName, volume, balance, rate);
    return 0;
  }

  /**
   * fileName is an asset path, used when imagewidth is 0; otherwise imagedata holds ARGB pixels.
   * Returns a GL texture name, so this must run on a thread with a current GL context. If the
   * image can't be loaded, the name is still returned without image data.
   */
  public static synchronized int loadTexture(String fileName, int[] imagedata,
                                             int imagewidth, int imageheight,
                                             boolean clampToEdge, int filterType, boolean hqTextureFormat) {
    Bitmap tmpbitmap;
    if (imagewidth == 0) {
      AssetManager assetManager = App.appContext.getAssets();

      InputStream istr = null;
      tmpbitmap = null;
      try {
        istr = assetManager.open(fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the asset at its stored pixel size instead of scaling it for screen
        // density; RGB_565 uses 2 bytes per pixel unless hqTextureFormat asks for ARGB_8888.
        options.inScaled = false;
        options.inDither = true;

        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
        if(hqTextureFormat) options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        tmpbitmap = BitmapFactory.decodeStream(istr, null, options);

        int bmapWidth = tmpbitmap.getWidth();
        int bmapHeight = tmpbitmap.getHeight();

        // Limit to maximum texture size
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, IntBuffer.wrap(maxTextureSize));
        // Scaling follows the longer side: a 4096 by 2048 image with a 2048 limit gets scale 0.5
        // and becomes 2048 by 1024, keeping the aspect ratio; the int times float result is
        // truncated.
        if(bmapWidth > maxTextureSize[0] || bmapHeight > maxTextureSize[0]) {
          float maxSize = maxTextureSize[0];
          float textureScale;
          if(bmapWidth > bmapHeight) {
            textureScale = maxSize / bmapWidth;
          } else {
            textureScale = maxSize / bmapHeight;
          }
          bmapWidth *= textureScale;
          bmapHeight *= textureScale;
          Bitmap tmpScaledBitmap = Bitmap.createScaledBitmap(tmpbitmap, bmapWidth, bmapHeight, true);
          // The full-size bitmap is freed at once, since only the scaled copy is uploaded.
          tmpbitmap.recycle();
          tmpbitmap = tmpScaledBitmap;
        }

      } catch (Exception e) {
      } finally {
        try {
          if (istr != null) istr.close();
        } catch (IOException e) {
          Log.d("loadTexture", "Unable to decode image and close file");
        }
      }
    } else {
      // Caller pixels are wrapped as ARGB_8888, so imagedata must hold at least imagewidth *
      // imageheight ints.
      tmpbitmap = Bitmap.createBitmap(imagedata, imagewidth, imageheight, Bitmap.Config.ARGB_8888);
    }

    int[] textures = new int[1];
    GLES10.glGenTextures(1, textures, 0);

    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[0]);

    float wrapMode;
    if (clampToEdge) {
      wrapMode = GLES10.GL_CLAMP_TO_EDGE;
    } else {
      wrapMode = GLES10.GL_REPEAT;
    }
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, wrapMode);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, wrapMode);

    // This is the filter used when scaling up.
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);

    // 0 gives plain linear minification, while 1 and 2 use mipmap filters, which under GL sample
    // correctly only once every mip level is uploaded; other values leave the GL default filter.
    if (filterType == 0) {
      GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
    } else if (filterType == 1) {
      GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR_MIPMAP_NEAREST);
    } else if (filterType == 2) {
      GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR_MIPMAP_LINEAR);
    }
    if (tmpbitmap == null) return textures[0];
    
    // Any nonzero filterType builds and uploads the mipmap levels by hand in the loop below.
    int mode = 0;
    if(filterType == 0) {
       mode = 0;   // No mipmaps
    } else {
       mode = 2;   // Mipmap levels uploaded one by one
    }

    if (mode == 0) {
      // Single-level upload; the bitmap is freed after GL has taken a copy of its pixels.
      GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, tmpbitmap, 0);
      tmpbitmap.recycle();
    }

    if (mode == 1)
    {
      // This code enables auto mip map generation
      GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
          GLES11.GL_GENERATE_MIPMAP,
          1.0f);
      GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, tmpbitmap, 0);
      tmpbitmap.recycle();
    }

    if (mode == 2)
    {
      int level = 0;
      Bitmap bitmap = tmpbitmap;
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // Loop until all mip map sizes are done.
      while (true) {

        // ARGB_8888 bitmaps are sent as RGBA bytes, 4 per pixel, so the buffer holds width * 4 *
        // height bytes.
        if(bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
          ByteBuffer
            buffer =
            ByteBuffer.allocateDirect(width * 4 * height)
                .order(ByteOrder.nativeOrder());
          bitmap.copyPixelsToBuffer(buffer);
          buffer.rewind();
          GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, level, GLES10.GL_RGBA, width, height, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
        }
        else
        {
          // Other configs are sent as 16-bit 5-6-5 pixels, matching the RGB_565 decode;
          // getRowBytes sizes the buffer including any row padding.
          ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * height).order(ByteOrder.nativeOrder());
          bitmap.copyPixelsToBuffer(buffer);
          buffer.rewind();
          GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, level, GLES10.GL_RGB, width, height, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, buffer);
        }

        // Are we done yet?
        if (width == 1 && height == 1) {
          break;
        }

        // Each level halves both sides, never going below 1: a 256 by 64 texture runs levels 0 to
        // 8 through 128x32, 64x16, 32x8, 16x4, 8x2, 4x1 and 2x1 down to 1x1.
        ++level;

        // Half the width and height each level.
        width = Math.max(1, width / 2);
        height = Math.max(1, height / 2);

        // Each level is scaled from the previous one, and the previous bitmap is freed only once
        // its smaller copy exists.
        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        bitmap = bitmap2;
      }
      // Frees the final 1 by 1 bitmap, which the loop leaves without recycling.
      bitmap.recycle();
    }

    if (mode == 3) {
      int level = 0;

      Bitmap bitmap = tmpbitmap;
      Bitmap originalBitmap = bitmap.copy(bitmap.getConfig(), false);
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      // Loop until all mip map sizes are done.
      while (true) {
        // Load texture into GL
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, level, bitmap, 0);

        // Are we done yet?
        if (width == 1 && height == 1) {
          break;
        }
        ++level;

        // Half the width and height each level.
        width = Math.max(1, width / 2);
        height = Math.max(1, height / 2);

        Bitmap bitmap2 = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        bitmap.recycle();
        bitmap = bitmap2;
      }
      bitmap.recycle();
      originalBitmap.recycle();
    }
    return textures[0];
  }

  /**
   * Creates a linear-filtered texture and fills level 0 from an ETC1 asset through ETC1Util, which
   * uploads it as RGB 5-6-5 when the device cannot take ETC1 directly.
   */
  public static synchronized int loadCompressedTexture(String fileName, boolean clampToEdge) {
    int[] textures = new int[1];
    GLES10.glGenTextures(1, textures, 0);

    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[0]);

    float wrapMode;
    if (clampToEdge) {
      wrapMode = GLES10.GL_CLAMP_TO_EDGE;
    } else {
      wrapMode = GLES10.GL_REPEAT;
    }
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, wrapMode);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, wrapMode);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
    
    int[] maxTextureSize = new int[1];
    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, IntBuffer.wrap(maxTextureSize));
    
    AssetManager assetManager = App.appContext.getAssets();
    InputStream istr = null;
    
    try {
      istr = assetManager.open(fileName);
      // If the asset is missing or unreadable, the exception is swallowed and the bound texture
      // name is still returned without image data.
      ETC1Util.loadTexture(GLES10.GL_TEXTURE_2D, 0, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, istr);
    } catch(Exception e) {
    } finally {
      try {
         if (istr != null) istr.close();
      } catch (IOException e) {
   }
  }

  return textures[0];
}

  /**
   * Same as the asset version, but reads the ETC1 data from a byte array already in memory.
   */
  public static synchronized int loadCompressedTexture(byte[] imageData, boolean clampToEdge) {
    int[] textures = new int[1];
    GLES10.glGenTextures(1, textures, 0);

    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[0]);

    float wrapMode;
    if (clampToEdge) {
      wrapMode = GLES10.GL_CLAMP_TO_EDGE;
    } else {
      wrapMode = GLES10.GL_REPEAT;
    }
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, wrapMode);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, wrapMode);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
    
    int[] maxTextureSize = new int[1];
    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, IntBuffer.wrap(maxTextureSize));
    
    ByteArrayInputStream istr = null;

    try {
      istr = new ByteArrayInputStream( imageData );
      ETC1Util.loadTexture(GLES10.GL_TEXTURE_2D, 0, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, istr);
    } catch(Exception e) {
    } finally {
      try {
          istr.close();
      } catch (IOException e) {
      }
    }

    return textures[0];
  }

  public static synchronized int asyncGetCompressedTexture(String name)
  {
    // Returns whatever TextureCache gives for this name.
    return TextureCache.getTexture(name);
  }

  /**
   * Not synchronized, so timing calls never wait behind a texture load or file read holding the
   * class lock.
   */
  public static long getNanoTime() {
    return System.nanoTime();
  }

  /**
   * Reads a whole asset and appends one zero byte, so a 10-byte asset returns 11 bytes ending in a
   * zero a C string reader can stop at. Returns null if the asset can't be opened or read, or its
   * reported size is zero or above 128 MB.
   */
  public static synchronized byte[] readFile(String filename) {
    AssetManager assetManager = App.appContext.getAssets();
    InputStream istr = null;
    byte[] dataInput = null;

    try {
      istr = assetManager.open(filename);
      ByteArrayOutputStream boas = new ByteArrayOutputStream(istr.available() + 1);
      
      // available() serves as the size for these checks only; the loop below reads to end of
      // stream whatever it reported.
      final int assetSize = istr.available();
      if (assetSize > 1024 * 1024 * 128)
        throw new IOException("asset too big:  " + filename);
      
      if (assetSize <= 0)
        throw new IOException("asset zero length: " + filename);

      byte[] copybuf = new byte[4096];
      int r = 1;
      // r starts at 1 only so the loop is entered; a negative read ends it.
      while (r > 0) {
        r = istr.read(copybuf, 0, copybuf.length);
        if (r < 0)
          break;
        boas.write(copybuf, 0, r);
      }
      boas.write(0);
      dataInput = boas.toByteArray();
      boas.close();
      istr.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return dataInput;
  }

  /**
   * Decodes an image asset with default options into the same layout as getTextImage: width,
   * height, bits per pixel (16 for RGB_565, 8 for ALPHA_8, else 32), slot 3 left 0, then pixels
   * from index 4.
   */
  public static synchronized int[] readImageFile(String filename) {
    AssetManager assetManager = App.appContext.getAssets();
    InputStream istr = null;
    Bitmap bitmap = null;
    int[] result = null;
    try {
      istr = assetManager.open(filename);
      bitmap = BitmapFactory.decodeStream(istr);
      istr.close();
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      result = new int[width*height + 4];
      result[0] = width;
      result[1] = height;
      Bitmap.Config cfg = bitmap.getConfig();
      result[2] = 32;  // bits per pixel
      if (cfg.equals(Bitmap.Config.RGB_565)) result[2] = 16;
      else if (cfg.equals(Bitmap.Config.ALPHA_8)) result[2] = 8;
      // getPixels writes each pixel as a packed ARGB int whatever the config, so slot 2 reports
      // the bitmap's storage depth, not the array's.
      bitmap.getPixels(result, 4, width, 0, 0, width, height);
      bitmap.recycle();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * A missing file gives an empty array, while another I/O error gives null, so callers can tell
   * the two apart.
   */
  public static synchronized byte[] readInternalStorage(String fileName) {
    byte[] rawData = new byte[1024];
    byte[] dataInput = null;
    try {
      FileInputStream fileIn = App.appContext.openFileInput(fileName);

      ByteArrayOutputStream fileout = new ByteArrayOutputStream();
      while (true) {
        int read = fileIn.read(rawData, 0, 1024);
        if (read == -1) break;
        fileout.write(rawData, 0, read);
      }
      dataInput = fileout.toByteArray();
      fileIn.close();

    } catch (FileNotFoundException filenotfound){
      dataInput = new byte[0];
    } catch (IOException ioerror) {
      ioerror.printStackTrace();
    }
    return dataInput;
  }

  /**
   * Replaces any existing file of that name in private mode; errors are only printed and 0 is
   * always returned.
   */
  public static synchronized int writeInternalStorage(String fileName, byte[] data) {
    try {
      FileOutputStream fileOut = App.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
      fileOut.write(data);
      fileOut.close();

    } catch (FileNotFoundException filenotfound) {
      filenotfound.printStackTrace();
    } catch (IOException ioerror) {
      ioerror.printStackTrace();
    }
    return 0;
  }

  /**
   * The result of delete is ignored, so a missing file and a failed delete both still return 0.
   */
  public static synchronized int deleteInternalStorage(String fileName) {
    File file = App.appContext.getFileStreamPath(fileName);
    if(file != null) {
      file.delete();
    }
    return 0;
  }

}
