package com.cyvotor.igo.javaclient.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plain stand-in for the device's display (not part of the app). Robolectric's SurfaceView holder
 * has no surface, so nothing could be drawn; this shadow gives every SurfaceView a holder with a
 * valid surface and a canvas over a bitmap of the window's size, and calls the holder callbacks
 * (surfaceCreated, surfaceChanged with the window size) when the view is attached to its window,
 * as the device does. Use with {@code @Config(shadows = DisplayShadow.class)}.
 */
@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView {
	/** Frames posted to any display holder since {@link #reset()}. */
	public static volatile int framesPainted;
	/** The bitmap of the last display that got a surface. */
	public static volatile Bitmap screen;

	@RealObject
	private SurfaceView realView;
	private final Holder holder = new Holder();

	public static void reset() {
		framesPainted = 0;
		screen = null;
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		DisplayMetrics dm = realView.getResources().getDisplayMetrics();
		holder.bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		holder.surface = new Surface();
		screen = holder.bitmap;
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
	}

	static class Holder extends FakeSurfaceHolder {
		volatile Bitmap bitmap;
		volatile Surface surface;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Ignores dirty, unlike Android, which clips the canvas to it.
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Only counts; Android also sends the buffer to the display.
			framesPainted++;
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}
}
