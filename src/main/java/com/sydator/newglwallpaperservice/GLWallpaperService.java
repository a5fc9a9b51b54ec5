/*
 * Runs a GLSurfaceView inside a live wallpaper engine. The view is created on the first
 * onSurfaceCreated(), and calls made before then (GL setup, renderer, events and surface and
 * visibility changes) are queued as Runnables and replayed in order at that point. One lock guards
 * the view and the queue. Later calls go straight to the view, and engine lifecycle callbacks are
 * forwarded to its surface, pause, resume and detach handling.
 */
package com.sydator.newglwallpaperservice;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GLWallpaperService extends WallpaperService
{
	public class GLEngine extends Engine
	{
		/**
		 * Guards view and pendingActions, so that queuing and replaying cannot interleave.
		 */
		private Object lock = new Object();
		private GLWallpaperView view = null;
		/**
		 * Holds calls made while view is null; they are emptied after the replay in
		 * onSurfaceCreated().
		 */
		private List<Runnable> pendingActions = new ArrayList<>();

		@SuppressLint("NewApi")
		public GLEngine()
		{
			super();
		}

		/**
		 * Reflection is used because the method may be missing; if it is, the call returns without
		 * queuing anything.
		 */
		public void setClientVersion(final int version)
		{
			synchronized (lock)
			{
				final Method method;
				try
				{
					method = GLSurfaceView.class.getMethod("setEGLContextClientVersion", int.class);
				}
				catch (final NoSuchMethodException e)
				{
					// No such method exists. Move along.
					return;
				}

				if (view != null)
				{
					// Invoke the method directly.
					try
					{
						// Any failure of the invoke is ignored and leaves the view unchanged.
						method.invoke(view, version);
					}
					catch (final IllegalAccessException e)
					{
						return;
					}
					catch (final InvocationTargetException e)
					{
						// The call failed. Bail out.
						return;
					}
				}
				else
				{
					// Queue the action to execute it later
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							// On replay the view exists, so this call applies directly instead of
							// queuing again.
							setClientVersion(version);
						}
					});
				}
			}
		}

		public void setEglConfig(final int redBits, final int greenBits, final int blueBits, final int alphaBits,
				final int depthBits, final int stencilBits)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.setEGLConfigChooser(redBits, greenBits, blueBits, alphaBits, depthBits, stencilBits);
				}
				else
				{
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							setEglConfig(redBits, greenBits, blueBits, alphaBits, depthBits, stencilBits);
						}
					});
				}
			}
		}

		public void setRenderer(final GLSurfaceView.Renderer renderer)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.setRenderer(renderer);
					// A renderer set while the wallpaper is hidden stays paused until
					// onVisibilityChanged(true) resumes it.
					if (!isVisible())
					{
						// Manually call onPause if the surface is not currently visible. Pause will be
						// resumed when the surface is shown.
						view.onPause();
					}
				}
				else
				{
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							setRenderer(renderer);
						}
					});
				}
			}

		}

		public void queueEvent(final Runnable event)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					// The view runs the event on its GL thread.
					view.queueEvent(event);
				}
				else
				{
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							queueEvent(event);
						}
					});
				}
			}
		}

		@SuppressLint("NewApi")
		public void setPreserveEglContext(final boolean preserve)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.setPreserveEGLContextOnPause(preserve);
				}
				else
				{
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							setPreserveEglContext(preserve);
						}
					});
				}
			}

		}

		public void setRenderMode(final int mode)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.setRenderMode(mode);
				}
				else
				{
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							setRenderMode(mode);
						}
					});
				}
			}
		}

		@Override
		public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.surfaceChanged(holder, format, width, height);
				}
				else
				{
					// A size change that arrives before the view exists is replayed after
					// creation, ahead of surfaceCreated().
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							onSurfaceChanged(holder, format, width, height);
						}
					});
				}
			}
		}

		@Override
		public void onSurfaceCreated(final SurfaceHolder holder)
		{
			synchronized (lock)
			{
				// The view is built once per engine; a later onSurfaceCreated() reuses it.
				if (view == null)
				{
					// Create the internal view
					view = new GLWallpaperView(GLWallpaperService.this)
					{
						@Override
						public SurfaceHolder getHolder()
						{
							// Override this method to return the Engine surface holder.
							return GLEngine.this.getSurfaceHolder();
						}
					};

					// Execute all pending actions

					for (Iterator<Runnable> iter = pendingActions.iterator(); iter.hasNext();)
					{
						// This runs while the lock is held, which is fine because Java monitors
						// are reentrant; each replay finds view set, so nothing is added to the
						// list during the iteration.
						final Runnable runnable = iter.next();
						runnable.run();
					}

					pendingActions.clear();
				}

				// Notify the view that the surface has been created.
				view.surfaceCreated(holder);

			}
		}

		@Override
		public void onSurfaceDestroyed(final SurfaceHolder holder)
		{
			synchronized (lock)
			{
				if (view != null)
				{
					view.surfaceDestroyed(holder);
					Log.e("GLWallpaperService", "surfaceDestroyed");
				}
			}
		}

		@Override
		public void onDestroy()
		{
			// The engine's own teardown runs first; handleDetach() then stops the view's GL work.
			super.onDestroy();
			synchronized (lock)
			{
				if (view != null)
				{
					view.handleDetach();
				}
			}
		}

		@Override
		public void onVisibilityChanged(final boolean visible)
		{
			super.onVisibilityChanged(visible);
			synchronized (lock)
			{
				if (view != null)
				{
					if (visible)
					{
						view.onResume();
					}
					else
					{
						view.onPause();
					}
				}
				else
				{
					// Queued after any earlier actions, so a pending setRenderer() runs before
					// this resume or pause, and view is non-null by then.
					pendingActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							if (visible)
							{
								view.onResume();
							}
							else
							{
								view.onPause();
							}
						}
					});
				}
			}
		}
	}
}
