/*
 * Renders live-wallpaper frames through a JNILib native renderer, which the constructor creates
 * and initialises and release() frees. handleTouch sets the horizontal target: swipes step
 * baseOffset by 0.25, and scrollDelta tracks a drag in progress. setSensorOffset feeds sensor
 * values, and enough off-grid values switch on sensorMode. Each onDrawFrame eases
 * params.wallpaperXOffset toward the active target, then paces, adapts the frame rate and renders.
 * onSurfaceChanged records the width that drags are scaled by and restarts the frame schedule.
 */
package com.sydator.fireworksbase;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class WallpaperRenderer implements GLSurfaceView.Renderer {
    /**
     * Only 60, 30 or 20 are assigned, and detail level and rate switches test these exact values.
     */
    float frameRate = 60.0f;
    boolean adaptive = true;

    double maxFrameGap = 10000;
    double avgFrameTime = 0;

    /**
     * Target time of the next frame, advanced by one period plus 0.5 ms each frame.
     */
    double nextFrameTime;
    double lastFpsChangeTime;
    public interface Callback {
    }

    RenderParams params;

    int viewWidth;
    
    /**
     * Counts sensor values other than 0, 0.5 and 1. It is not reset, so after onSurfaceCreated
     * clears sensorMode, one more such value turns it back on.
     */
    int sensorUpdateCount = 0;
    boolean touching = false;
    float touchStartX;
    /**
     * Drag fraction added to baseOffset while a touch is moving; baseOffset holds the settled
     * position in [0,1].
     */
    float scrollDelta = 0;
    float baseOffset = 0.5f;
    float targetOffset;
    float sensorOffset;
    boolean sensorMode = false;

    /**
     * A static field with one permit, so onDrawFrame calls of all instances run one at a time; the
     * fair setting serves waiters in arrival order.
     */
    private static Semaphore m_renderSemaphore = new Semaphore(1, true);

    double lastFrameTime;
    int throttleFrames = 0;

    JNILib nativeRenderer;

    
    @Override
    public void onDrawFrame(GL10 gl) {
    	boolean acquired =false;
    	// Repeats only when acquire is interrupted, so drawing continues only once the permit is
    	// held.
    	do {
	    	try {
	    		acquired = false;
				m_renderSemaphore.acquire();
			} catch (InterruptedException e) {
	    		acquired = true;
			}
    	} while (acquired);
        params.loadFromSettings();

        int detailLevel;

        // 1 at 60 fps, 2 at 30 and 3 at 20; passed to native with each frame.
        if (frameRate == 30f)
            detailLevel = 2;
        else if (frameRate <= 20f)
            detailLevel = 3;
        else
            detailLevel = 1;

        double curTime = SystemClock.uptimeMillis();
        if (nextFrameTime == 0) nextFrameTime = curTime;
        // Equals the previous target plus one period plus 0.5 ms. At 60 fps a 1000 ms target
        // becomes 1017.17, however late curTime is.
        nextFrameTime = curTime + 1000.0 / frameRate - (curTime - nextFrameTime - 0.5);
        lastFrameTime = curTime;
        
        // Clamped so a long drag cannot push past either end.
        targetOffset = baseOffset+scrollDelta;
        if(targetOffset < 0) targetOffset = 0;
    	if(targetOffset > 1) targetOffset = 1;
        

        // The vertical offset stays at centre. The horizontal offset closes 6.4% of its gap each
        // frame, toward the sensor value in sensorMode and otherwise toward the touch target; 0.5
        // heading for 0.75 becomes 0.516.
        params.wallpaperYOffset = 0.5f;
        if(!sensorMode)
        	params.wallpaperXOffset += 1 * 0.004f * 16.0f * (targetOffset - params.wallpaperXOffset);
        else
        	params.wallpaperXOffset += 1 * 0.004f * 16.0f * (sensorOffset - params.wallpaperXOffset);
      
        try {
	        // Without a GL11 object and a native renderer, nothing is drawn and pacing and rate
	        // adaptation are skipped.
	        if ((gl instanceof GL11) && (nativeRenderer != null)) {
	        	
	        	if (curTime < nextFrameTime) {
	        		double sleepTimeMs = nextFrameTime - curTime;
	        		try {
	        			if (frameRate < 60) // never sleep at 60fps
	        			{
	        				// always less then 250ms
	        				sleepTimeMs = Math.min(250, sleepTimeMs);
	        				
	        				Thread.sleep((long) sleepTimeMs);
	        			}
	        		} catch (InterruptedException ignore) {
	        		}
	        	}
	
	        	double nativeStartTime = SystemClock.uptimeMillis();
	        	nativeRenderer.renderFrame(detailLevel, 1000.0f / frameRate, params);
	        	long nativeEndTime = SystemClock.uptimeMillis();
	        	
	        	double drawTime = nativeEndTime - nativeStartTime;
	        	
	        	// Capped at 50 ms. The average then rises by 1% of the gap per frame but falls by
	        	// only 0.1%.
	        	if (drawTime > 50) drawTime = 50.0;
	        	if (drawTime < avgFrameTime) {
	        		double factor = 0.999;
	        		avgFrameTime = avgFrameTime * factor + drawTime * (1.0 - factor);
	        	} else {
	        		double factor = 0.99;
	        		avgFrameTime = avgFrameTime * factor + drawTime * (1.0 - factor);
	        	}
	        	if (adaptive) {
		        	// At most one change per 10 s. The rate goes from 60 to 30 above a 17.5 ms
		        	// average, from 30 to 20 above 35, from 20 to 30 below 31.67 and from 30 to 60
		        	// below 15.83. Each change restarts the schedule one new period from now.
		        	if ((curTime - lastFpsChangeTime) > maxFrameGap)
		        	{
		                if (frameRate == 60 && avgFrameTime > (1000 / 60.0 * 1.05)) {
		                    frameRate = 30;
		                    lastFpsChangeTime = SystemClock.uptimeMillis();
		                    nextFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		                } else if (frameRate == 30 && avgFrameTime > (1000 / 30.0 * 1.05)) {
		                    frameRate = 20;
		                    lastFpsChangeTime = SystemClock.uptimeMillis();
		                    nextFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		                } else if (frameRate == 20 && avgFrameTime < (1000 / 30.0 * 0.95)) {
		                    frameRate = 30;
		                    lastFpsChangeTime = SystemClock.uptimeMillis();
		                    nextFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		                } else if (frameRate == 30 && avgFrameTime < (1000 / 60.0 * 0.95)) {
		                    frameRate = 60;
		                    lastFpsChangeTime = SystemClock.uptimeMillis();
		                    nextFrameTime = lastFpsChangeTime + 1000.0 / frameRate;
		                }
		           }
	        	}
	        
		        // Runs after adaptation, so a detail level of 1 in settings forces 30 fps every
		        // frame, whatever the adaptation chose.
		        if (params.detailLevel == 1) {
		            frameRate = 30.0f;
		        }
		        // On these two API levels a set unusedFlag starts 60 frames capped at 30 fps. The
		        // flag is cleared, so each time it is set triggers only one such run.
		        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
		                Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		            if (params.unusedFlag) {
		                params.unusedFlag = false;
		                throttleFrames = 60;
		            }
		        }
		        if (throttleFrames > 0) {
		            frameRate = frameRate > 30 ? 30 : frameRate;
		            throttleFrames--;
		        }
		        
		    	params.clearPending();
	        }
        }
        finally
        {
        	// Released in finally so an exception inside the draw block cannot leave later frames
        	// blocked.
        	m_renderSemaphore.release();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.e("NewGLRenderer", "renderer Surface Created");
        // Each new surface recentres the pan and leaves sensor mode.
        scrollDelta = 0;
        baseOffset = 0.5f;
        targetOffset = 0.5f;
        sensorMode = false;
        
        if (params != null)
        	params.wallpaperXOffset = targetOffset;
        params.loadFromSettings();

        throttleFrames = 0;
        nativeRenderer.handleSurfaceCreated(params);
    }

    public WallpaperRenderer(RenderParams params) {
        super();
        this.params = params;
        Log.e("NewGLRenderer", "Wallpaper Renderer Init Called");
        nativeRenderer = new JNILib();
        nativeRenderer.initialise(params);
    }

    public void release() {
        Log.e("NewGLRenderer", "Wallpaper Renderer Release Called");
        nativeRenderer.release();
    }

    public void setSensorOffset(float newOffset)
    {
    	if(params != null)
    	{
    		sensorOffset = newOffset;
        
    		// Readings of exactly 0, 0.5 or 1 are not counted, so only in-between values enable
    		// sensor mode, from the sixth one on.
    		if(sensorOffset !=0 && sensorOffset !=0.5f && sensorOffset !=1.0f)
    		{
    			sensorUpdateCount++;
    			if(sensorUpdateCount > 5)
    			{
    				sensorMode = true;
    			}
    		}
    	}
    }
    
    public boolean handleTouch(MotionEvent event) {
        try {
            float x = event.getX();
            switch (event.getAction()) {
            	case MotionEvent.ACTION_DOWN:
            	{
            		break;
            	}
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                	if(touching)
                	{
                		if(params != null && sensorMode == false)
                		{	
                			// On release, a leftward swipe (x below the start) raises baseOffset
                			// by 0.25 and any other swipe lowers it, clamped to [0,1]. In
                			// sensorMode only the drag is cleared.
                			if(x - touchStartX < 0)
                				baseOffset += 0.25f;
                			else
                				baseOffset -= 0.25f;
                			
               		     	if(baseOffset >= 1.0f) baseOffset = 1.0f;
               		     	if(baseOffset <= 0.0f) baseOffset = 0.0f;
                    	}
                		scrollDelta = 0;                    	
                		touching = false;
                		break;
                	}
                }
                break;
                case MotionEvent.ACTION_MOVE:
                {
                	// Later MOVEs count one unit for three view widths of drag, so a 540 px drag
                	// left on a 1080 px view gives a scrollDelta of 0.167.
                	if(touching)
                	    scrollDelta = - ((x-touchStartX)/viewWidth/3.0f);
                	
                	// The first MOVE of a gesture records its start, since DOWN is ignored; a tap
                	// with no MOVE changes nothing.
                	if(!touching) {touchStartX = event.getX(); touching = true;}
                }
                break;
            }
        } catch (Exception e) {
        }
        // Any exception is discarded, and every event is reported as handled.
        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	Log.e("NewGLRenderer", "renderer Surface Changed");
    	
    	// Width that handleTouch divides drags by.
    	viewWidth = width;
    	
        params.loadFromSettings();
        nativeRenderer.setSize(width, height);
        nativeRenderer.handleSurfaceChanged(params);
        // Restarts pacing from now, so the next target is one period after this change.
        lastFrameTime = SystemClock.uptimeMillis();
        nextFrameTime = lastFrameTime;
    }
}
