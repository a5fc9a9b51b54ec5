/*
 * Reads one file's bytes on a background thread and hands them to TextureCache under the same
 * path.
 */
package com.sydator.fireworksbase;

public class FileReadThread extends Thread {
	String path;
	public FileReadThread(String name) {
		path = name;
	}
	
	@Override
	public void run()
	{
		byte[] data = UtilsCalledFromC.readFile(path);
        TextureCache.setTextureData(path, data);		
	}
}
