/*
 * Hosts an OpenGL ES 2 view whose drawing is done by a JNILib native renderer, with touch drags
 * panning the scene. The constructor builds one RenderParams and installs TreeContextFactory and
 * TreeRenderer, choosing a 16- or 32-bit colour config. The factory creates the JNILib once the
 * EGL context exists and hands it to the renderer. Touch handling updates offsetX, offsetY and
 * dragging. Each frame on the GL thread clamps those values to [0,1] and eases the params offsets
 * toward them. TreeRenderer also paces frames and switches between 60, 30 and 20 fps based on
 * measured native draw time.
 */
package com.sydator.fireworksbase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TreeView extends GLSurfaceView {
	/**
	 * Built in the constructor before the context factory runs, so createContext can hand it the
	 * native renderer.
	 */
	TreeRenderer renderer = null;
	/**
	 * Replaced by createContext each time an EGL context is made, and released in destroyContext.
	 */
	JNILib nativeRenderer = null;
	RenderParams params;
	private float touchX, touchY;
	private float prevX, prevY;
	/**
	 * Pan target in [0,1], written by onTouchEvent and read each frame by TreeRenderer; 0.5 is the
	 * centre.
	 */
	float offsetX, offsetY;
	/**
	 * True while a touch below 500 px is down; each frame copies it into params.debugOverlay.
	 */
	boolean dragging = false;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("AppXmasTreeRenderer", "Application: createSurface()");
		// Every new surface starts centred, and the params offsets are snapped there too so the
		// first frames do not ease in from an old position.
		offsetX= 0.5f;
		offsetY = 0.5f;
		if(null != params)
		{
			params.wallpaperXOffset = offsetX;
			params.wallpaperYOffset = offsetY;
		}
		super.surfaceCreated(holder);
	}
	
	/**
	 * Creates the GLES 2 context and ties the native renderer's lifetime to that context.
	 */
	private class TreeContextFactory implements EGLContextFactory {
		RenderParams params;
		
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };	
            
            // eglGetError returns one pending error and clears it. This loop logs anything left
            // from earlier EGL calls, so the loop after eglCreateContext reports only that call's
            // errors.
            while(true) { 
                int error = egl.eglGetError();
                if (error == EGL10.EGL_SUCCESS) {
                    break;
                }
                Log.e("AppXmasTreeRenderer", String.format("%s: EGL error: 0x%x", "Before eglCreateContext", error));
            }
            
            EGLContext ctx = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
            
            while(true) { 
                int error = egl.eglGetError();
                if (error == EGL10.EGL_SUCCESS) {
                    break;
                }
                Log.e("AppXmasTreeRenderer", String.format("%s: EGL error: 0x%x", "After eglCreateContext", error));
            }

            // The native renderer is created only once a context exists, and the renderer receives
            // it here before GLSurfaceView calls onSurfaceCreated.
            nativeRenderer = new JNILib();
            nativeRenderer.initialise(params);
            if(renderer != null)
            	renderer.nativeRenderer = nativeRenderer;
            else
            	Log.e("AppXmasTreeRenderer", "Cannot set nativeRenderer as Java renderer not created");
            return ctx;
		}
		
		
		@Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            Log.v("AppXmasTreeRenderer", "Application: destroyContext()");
            // Native resources are released while their context is still alive, before it is
            // destroyed.
            nativeRenderer.release();
            egl.eglDestroyContext(display, context);
            Log.v("AppXmasTreeRenderer", "Application: destroyContext()... done");
        }
		
		TreeContextFactory(RenderParams params) {
			this.params = params;
		}
	}
	

	/**
	 * Runs each frame: reloads settings, paces to the current rate, eases pan offsets, calls
	 * native rendering and adapts the frame rate to the measured draw time.
	 */
	private class TreeRenderer implements Renderer {
	    /**
	     * Only 60, 30 or 20 are ever assigned, and the exact-value comparisons below depend on
	     * that.
	     */
	    float frameRate = 60.0f;
	    boolean adaptive = true;
	    /**
	     * Holds the target time of the next frame, not the time the last one ran.
	     */
	    double lastFrameTime;
	    double lastFpsChangeTime;
	    /**
	     * Minimum milliseconds between two frame-rate changes.
	     */
	    double maxFrameGap = 10000;
	    /**
	     * Smoothed native draw time in ms. It starts at 0, so a rate drop can only follow a run of
	     * slow draws.
	     */
	    double avgFrameTime = 0;
	    RenderParams params;
	    JNILib nativeRenderer;
	    
		public TreeRenderer(RenderParams params) {
			this.params = params;
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			params.loadFromSettings();
			
			int detailLevel;

			// Detail level follows the rate: 1 at 60 fps, 2 at 30 and 3 at 20. It also scales the
			// easing step and goes to native.
			if(frameRate == 30f)
				detailLevel=2;
			else if(frameRate <= 20f)
				detailLevel=3;
			else
				detailLevel=1;
		    
			double curTime = SystemClock.uptimeMillis();
			if(lastFrameTime == 0) lastFrameTime = curTime;
			// This works out to the old target plus one period plus 0.5 ms, whatever curTime is.
			// With a 100 ms target at 30 fps, now being 90 or 110 both give 133.83. The schedule
			// keeps a fixed cadence, and a late frame does not push later ones back.
			lastFrameTime = curTime + 1000.0 / frameRate - (curTime-lastFrameTime-0.5);
			
			float drawXOffset;
	    	drawXOffset =  TreeView.this.offsetX;
	    	// Clamped copies, so out-of-range pan values never reach the params offsets.
	    	if(drawXOffset < 0) drawXOffset = 0;
	    	if(drawXOffset > 1) drawXOffset = 1;

	    	float drawYOffset;
	    	drawYOffset =  TreeView.this.offsetY;
	    	if(drawYOffset < 0) drawYOffset = 0;
	    	if(drawYOffset > 1) drawYOffset = 1;
	    	
	    	// TreeView.this.params is the same object the renderer holds as params.
	    	if(TreeView.this.params != null)
	    	{
			    // Each frame closes 6.4% of the gap times detailLevel, or 12.8% at 30 fps, so
			    // slower rates take bigger steps. Moving from 0.5 toward 1.0 at detail 1, the
			    // first step gives 0.532.
			    TreeView.this.params.wallpaperXOffset += detailLevel*0.004f*16.0f* (drawXOffset - TreeView.this.params.wallpaperXOffset);
	    		TreeView.this.params.wallpaperYOffset += detailLevel*0.004f*16.0f* (drawYOffset - TreeView.this.params.wallpaperYOffset);
	    		TreeView.this.params.debugOverlay = dragging;
	    	}
			
	    	if(nativeRenderer != null)
	    	{
		        // Only an early frame waits; a late one draws at once, and the fixed-cadence
		        // target lets the following frames catch up.
		        if(curTime < lastFrameTime)
				{
		        	double sleepTimeMs = lastFrameTime - curTime; 
		        	try {
		        			if(frameRate < 60) // never sleep at 60fps
		        			{
		        				// always less then 250ms
		        				sleepTimeMs = Math.min(250, sleepTimeMs);

		        				Thread.sleep((long) sleepTimeMs);
		        			}
				    }
					catch (InterruptedException ignore) {
				    }
				}

		        double nativeStartTime = SystemClock.uptimeMillis();
	    		nativeRenderer.renderFrame(detailLevel, 1000.0f / frameRate, params);
		        double nativeEndTime = SystemClock.uptimeMillis();
		        double drawTime = nativeEndTime - nativeStartTime;
		        // Capped at 50 ms so one stall cannot dominate the average.
		        if(drawTime > 50) drawTime = 50.0;
		        // Asymmetric moving average: it rises by 1% of the gap per frame but falls by only
		        // 0.1%. An average of 16 with a 26 ms draw becomes 16.1, so slow frames move it
		        // faster than quick ones.
		        if(drawTime < avgFrameTime)
		        {		        	
		        	double factor = 0.999;
					avgFrameTime = avgFrameTime * factor + drawTime * (1.0 - factor);
		        }
		        else
		        {	
		        	double factor = 0.99;
					avgFrameTime = avgFrameTime * factor + drawTime * (1.0 - factor);
		        }
		        if(adaptive)
		        {
		        	// At most one change per 10 s. The rate goes from 60 to 30 above 17.5 ms, from
		        	// 30 to 20 above 35 ms, from 20 to 30 below 31.67 ms and from 30 to 60 below
		        	// 15.83 ms. The 5% margins keep it from flipping straight back. Each change
		        	// restarts the schedule one new period from now.
		        	if((curTime - lastFpsChangeTime) > maxFrameGap)
		        	{
		        		if(frameRate == 60 && avgFrameTime > (1000/60.0*1.05))
		        		{
		        			frameRate = 30;
		        			lastFpsChangeTime = SystemClock.uptimeMillis();
		        			lastFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		        		}
		        		else if(frameRate == 30 && avgFrameTime > (1000/30.0*1.05))
		        		{
		        			frameRate = 20;
		        			lastFpsChangeTime = SystemClock.uptimeMillis();
		        			lastFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		        		}
		        		else if(frameRate == 20 && avgFrameTime < (1000/30.0*0.95))
		        		{
		        			frameRate = 30;
		        			lastFpsChangeTime = SystemClock.uptimeMillis();
		        			lastFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		        		}
		        		else if(frameRate == 30 && avgFrameTime < (1000/60.0*0.95))
		        		{
		        			frameRate = 60;
		        			lastFpsChangeTime = SystemClock.uptimeMillis();
		        			lastFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		        		}
		        	}
		        }
		        params.clearPending();
	    	}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Width and height are stored in these params fields before settings reload, then
			// passed to native.
			params.extraMode = width;
			params.frameSkip = height;
			params.loadFromSettings();
			if(nativeRenderer != null)
			{
				nativeRenderer.setSize(width, height);
				nativeRenderer.handleSurfaceChanged(params);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			params.loadFromSettings();
			// Uses the nativeRenderer that createContext set, because GLSurfaceView creates the
			// context before this callback.
			nativeRenderer.handleSurfaceCreated(params);
		}
	}
	
    @SuppressLint("NewApi") public TreeView(Context context) {
       super(context);
       setKeepScreenOn(true);
       
       // One RenderParams is shared by the view, the renderer and the context factory.
       params = new RenderParams(false);
       params.loadFromSettings();
    
       renderer = new TreeRenderer(params);
       setEGLContextFactory(new TreeContextFactory(params));
       setEGLContextClientVersion(2);

       // Default is RGB565 with no alpha, depth or stencil; params.enabled switches to RGBA8888.
       int r = 5,g = 6, b = 5, a = 0, d = 0, s = 0;
       if(params.enabled) {
             Log.e("AppXmasTreeRenderer", "32 Bit");
             
             r = 8; g = 8; b = 8; a = 8;
       }
       else 
    	   Log.e("AppXmasTreeRenderer", "16 Bit");
             
        
		// The factory and config chooser must be set before setRenderer starts the GL thread,
		// since GLSurfaceView rejects them afterwards.
		setEGLConfigChooser(r, g, b, a, d, s);
       
       setRenderer(renderer);
    }
    
   @Override
   public boolean onTouchEvent(MotionEvent event) {
	   // Every event shifts the last touch into prev, so a MOVE's delta is measured from the
	   // previous event of any kind.
	   switch (event.getAction()) {
       case MotionEvent.ACTION_DOWN:
	       {
				prevX = touchX;
				prevY = touchY;
				touchX = event.getX();
				touchY = event.getY();

				// Only touches more than 500 px down the view turn dragging on.
				if (touchY > 500)
				{
					dragging = true;
				}
				break;
	       }
       case MotionEvent.ACTION_UP:
       case MotionEvent.ACTION_CANCEL:
	       {
				prevX = touchX;
				prevY = touchY;
				touchX = event.getX();
				touchY = event.getY();

				dragging = false;	
				break;
	       }
       case MotionEvent.ACTION_MOVE:
    	   {
				prevX = touchX;
				prevY = touchY;
				touchX = event.getX();
				touchY = event.getY();
				
		        // Panning runs against finger motion. A 160 px move right lowers offsetX by 0.1,
		        // and a 100 px move down lowers offsetY by 0.1; both are clamped to [0,1].
		        offsetX -= (touchX-prevX)/1600f;
		        if (offsetX >= 1.0f) offsetX = 1.0f;
		        if (offsetX <= 0.0f) offsetX = 0.0f;
		        offsetY -= (touchY-prevY)/1000f;
		        if (offsetY >= 1.0f) offsetY = 1.0f;
		        if (offsetY <= 0.0f) offsetY = 0.0f;
		        
				if (touchY > 500)
				{
					dragging = true;
				}
				break;
    		}
	   }
		// Consumes every event so the view keeps receiving the rest of the gesture.
		return true;
   }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("AppXmasTreeRenderer", "Application: destroySurface()");
		super.surfaceDestroyed(holder);
	}
}
