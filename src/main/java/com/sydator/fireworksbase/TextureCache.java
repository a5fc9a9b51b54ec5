/*
 * Loads texture files in the background and uploads them on the caller's thread. A first
 * getTexture for a name stores a -1 placeholder and starts a low-priority FileReadThread. That
 * thread's setTextureData replaces the entry with a -2 marker holding the bytes. The next
 * getTexture uploads the bytes with loadCompressedTexture, drops them and removes the entry before
 * returning the id. Both methods lock the class, so the map is only touched under that lock.
 */
package com.sydator.fireworksbase;

import android.util.Log;

import java.util.HashMap;

public class TextureCache {
    
	public static class TextureEntry {
		public TextureEntry(int textureId, byte[] data) {
			this.textureId=textureId;
			this.data = data;
		}
		public byte[] data;
		public int textureId;
	}
	
    static HashMap<String, TextureEntry> textures = new HashMap<>();
    
    public static synchronized int getTexture(String name) {
    	TextureEntry value = textures.get(name);
    	if(null == value)
    	{
    		value = new TextureEntry(-1, null);
    		textures.put(name, value);
        	FileReadThread threadUpdate = new FileReadThread(name);
        	threadUpdate.setPriority(Thread.MIN_PRIORITY);
        	threadUpdate.start();
    	}
    	else if (value.textureId == -2)
    	{
    		value.textureId = 	UtilsCalledFromC.loadCompressedTexture(value.data, true);
    		value.data = null;
    		textures.remove(name);
    	}
        return value.textureId;
    }
    
    public static synchronized void setTextureData(String name, byte[] data) {
        Log.v("AsyncTextureLoader", "setTextureData() " + name + " data length:" + data.length);
    	TextureEntry value = new TextureEntry(-2, data);
        textures.put(name, value);    
    }
}
