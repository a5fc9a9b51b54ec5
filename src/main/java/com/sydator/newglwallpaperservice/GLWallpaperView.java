package com.sydator.newglwallpaperservice;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * GLSurfaceView that lets its owning engine trigger the window-detach cleanup.
 */
public class GLWallpaperView extends GLSurfaceView
{
	public GLWallpaperView(Context context)
	{
		super(context);
	}

	public void handleDetach()
	{
		// Runs the detach cleanup directly, since the view is never attached to a window.
		Log.e("myGLSurfaceView", "onDetachedFromWindow called");
		super.onDetachedFromWindow();
	}

}
