/*
 * Shows a map frame that is held in a shared ARGB int buffer, which BeginPaint sizes to the
 * surface and hands to NNG.setBuffer888. onPaintCallback records the frame size and calls
 * fullRedraw, which locks the surface canvas and has doDraw copy the buffer onto it. doDraw can
 * cancel the canvas matrix and rotate the frame when the frame's orientation differs from the
 * view's, or show black frames for a while instead. Key, touch, focus and surface lifecycle events
 * go to CommonMapView, whose paintTaskActive flag gates all painting.
 */
package com.cyvotor.igo.javaclient.view;

import android.app.Service;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

@SuppressWarnings("deprecation")
public class MapView extends SurfaceView implements SurfaceHolder.Callback,IMapView {
	
	private CommonMapView mCommon;
	
	private static final String logname = "MapView";
	/**
	 * Black-frame mode for a rotation mismatch when Config.upside_down_bug is set: started_at is
	 * compared with Config.orientationchange_timeout, and had_timed_out is set once that time has
	 * passed.
	 */
	private boolean renderBlack = false;
	private boolean renderBlack_had_timed_out = false;
	private long renderBlack_started_at;
	/**
	 * Display rotation from the last frame whose orientation matched the view's; -1 until the
	 * first such frame.
	 */
	private int lastOrientation = -1; //unknown
	
	/**
	 * Set by doDraw when it applies a rotation and cleared by onPaintCallback.
	 */
	private volatile boolean onDrawDetectedRotation = false;
	
	/**
	 * Canvas matrix captured at the start of each doDraw; mapMousePoints maps through it.
	 */
	volatile Matrix matrix888 = new Matrix();
	/**
	 * Inverse of the final canvas matrix, kept only when Config.mouse_matrix_hack is 3.
	 */
	volatile Matrix mMouseMatrix = new Matrix(); //for Canvas mouse hack
	
	/**
	 * Surface size from surfaceChanged; it stays 0 until the first call, so BeginPaint allocates
	 * nothing before then.
	 */
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	
	public long log_fps_counter = 0;
	public long log_fps_counter_logged = 0;
	public long log_fps_tick_start = 0;
	public long log_fps_tick = 0;
	/**
	 * Starts at construction time, so the first FPS interval is measured from there.
	 */
	public long log_fps_tick_logged = SystemClock.elapsedRealtime(); 
    
    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Draws nothing when painting is inactive or the view is hidden, for example after onPause.
     */
    private void fullRedraw() {
    	if (!mCommon.paintTaskActive || !isShown()) { return; }
    	
    	if (NNG.javaPainting) {
    		DebugLogger.D3(logname,
    			"Skipping fullRedraw because we are already doing a fullRedraw"
    		);
    		return;
    	}
 		// The flag is set before the canvas is locked so that a nested call skips. The finally
 		// block clears it even if doDraw throws.
 		NNG.javaPainting = true;
        SurfaceHolder holder = getHolder();

 		Canvas c = null;
    	try {
    		// lockCanvas gives null when the surface is not ready; that frame is then only logged.
    		c = holder.lockCanvas();
    		if (c != null) {
	    		synchronized (holder) {
	    			doDraw(c);
	    		}
    		} else {
    			DebugLogger.D2(logname,"Returned Canvas object null!!!!!");
    		}
    	} finally {
    		if (c != null) {
    			holder.unlockCanvasAndPost(c);
    		}
    		NNG.javaPainting = false;
    	}
    }
    
    private synchronized void init() {
    	DebugLogger.D3(logname, "init()");
    	// mCommon is created before the callback is registered, because each surface callback
    	// forwards to it.
    	mCommon = new CommonMapView(this);
    	getHolder().addCallback(this);
    	mCommon.init();
    }

	/**
	 * Returns false when painting is inactive or the surface is missing or invalid. The buffer
	 * only grows: 800x480 needs 384000 ints, so a later 480x800 surface reuses it, and a smaller
	 * surface keeps the larger one.
	 */
	public boolean BeginPaint() {
		SurfaceHolder holder = getHolder();
		if (!mCommon.paintTaskActive ||
			holder.getSurface() == null || 
			!holder.getSurface().isValid()) {
			return false;
		}
    	int size = mSurfaceWidth * mSurfaceHeight;
    	if (size > 0) {
    		if (Application.bufferB_ARGB8888 == null || size > Application.bufferB_ARGB8888.length) {
    			DebugLogger.D5(logname,"Reallocating buffer");
    			Application.bufferB_ARGB8888 = new int[size];
    			NNG.setBuffer888(Application.bufferB_ARGB8888);
    		}
    	}
		return true;
		
	}
	public void EndPaint(int w, int h) {
	}
	public boolean OpenGL_CreateBuffers() {
		DebugLogger.D2(logname, "OpenGL_CreateBuffers: should not be called");
		return false;
	}
	public boolean OpenGL_DeleteBuffers() {
		DebugLogger.D2(logname, "OpenGL_DeleteBuffers: should not be called");
		return false;
	}
	public boolean OpenGL_PrepareBuffers() {
		DebugLogger.D2(logname, "OpenGL_PrepareBuffers: should not be called");
		return false;
	}
	public void OpenGL_SwapBuffers(int w, int h) {
		DebugLogger.D2(logname, "OpenGL_SwapBuffers: should not be called");
	}
	
	@Override
	public View asView()
	{
		return this;
	}

	/**
	 * A size of 1x1 means no frame has arrived yet, and doDraw skips drawing while it holds.
	 */
	private volatile int width565 = 1;
	private volatile int height565 = 1;
	/**
	 * Stores the frame size that doDraw uses as bitmap width, height and stride, then redraws at
	 * once.
	 */
	public void onPaintCallback(int w, int h,int x,int y,int cx, int cy) {
		width565 = w;
		height565 = h;
		if (onDrawDetectedRotation)
		{
			onDrawDetectedRotation = false;
		}
		fullRedraw();
	}
	
	protected void doDraw(Canvas c) 
	{
		if (width565 == 1 && height565 == 1) {
			DebugLogger.D5(logname, "doDraw: w == h == 1, skip");
			return;
		}
			
        if (Config.log_fps > 0) {
            long now_fps = SystemClock.elapsedRealtime();
        	++log_fps_counter;
        	// With Config.log_fps at 1000 and 30 frames drawn in 1000 ms, this logs 30*1000/1000 =
        	// 30 FPS.
        	if ((now_fps - log_fps_tick_logged) >= Config.log_fps) {
        		
        		DebugLogger.D5(logname, String.format("log_fps: Java   FPS =%5g",
        				(double) (log_fps_counter - log_fps_counter_logged) 
        					* 1000 / (now_fps - log_fps_tick_logged)));

        		log_fps_counter_logged = log_fps_counter;
    			log_fps_tick_logged = now_fps;
        	}
        }
    
		
		matrix888 = c.getMatrix();
		
		try {
		
			float pMatrixT = 0f;
			float pMatrixL = 0f;
			// Maps (0,0) through the canvas matrix and rounds it, which gives the device position
			// of the origin and so the bitmap's draw position. For a translate of (10,20), x=10
			// and y=20. The default case draws at (0,0) instead.
			float[] origin = new float[] { pMatrixT, pMatrixL };
			matrix888.mapPoints(origin);
			int x = (int) (origin[0] + 0.5);
			int y = (int) (origin[1] + 0.5);
			switch (Config.canvas_matrix_hack)
			{
				// Cases 1 and 2 drop the canvas matrix. Cases 3 to 5 set its inverse, so that
				// drawing at the mapped origin lands at device (0,0); 5 zeroes the inverse's
				// translation and 4 negates it. If inversion fails, the canvas keeps its matrix.
				case 1: c.setMatrix(null);
					break;
				case 2: c.setMatrix(new Matrix());
					break;
				case 5:
				case 4:
				case 3:
					Matrix inverse = new Matrix();
					boolean invertOk = matrix888.invert(inverse);
					
					if (invertOk)
					{
						float[] values = new float[9];
						inverse.getValues(values);
						
						switch (Config.canvas_matrix_hack)
						{
							case 5: // zero out all translation components
								values[2] = 0; 
								values[5] = 0;
								break;
							case 4:
								values[2] = -values[2];
								values[5] = -values[5];
								break;
						}
	
						inverse.setValues(values);
						c.setMatrix(inverse);
					}
					else
						DebugLogger.D2(logname, "onDraw: invert failed");
					break;
				default: x = 0; y = 0;
			}
	
			int w = getWidth();
			int h = getHeight();
			synchronized (this)
			{
				int angle = 0;
				int translateX = 0, translateY = 0, translatePreX = 0, translatePreY = 0;
				boolean renderBlackFrame = false;
				// A square counts as portrait; the view's size is compared with the frame's size.
				boolean newOrientPortrait = (w <= h), oldOrientPortrait = (width565 <= height565);
				
				Display display = ((WindowManager) Application.getIgoActivity().getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
				int orientation = display.getRotation();
				
				if (newOrientPortrait && !oldOrientPortrait)
				{
					// A four-way device that turned 270 to 0 or 90 to 180 since the last matching
					// frame gets the opposite rotation.
					if (Config.fourway_orientable_device && 
							((lastOrientation == Surface.ROTATION_270 && orientation == Surface.ROTATION_0) ||
									(lastOrientation == Surface.ROTATION_90 && orientation == Surface.ROTATION_180)))
					{
						angle = -90;
						translatePreX = w;
						translatePreY = h;
						translateY = -height565;
						DebugLogger.D5(logname, "landscape -> portrait transition: reversed");
					}
					else
					{
						// Frame 800x480 on a 480x800 view: translate(0,800), rotate 90, then
						// translate(-800,-480). Frame corner (0,0) lands at (480,0) and (800,480)
						// at (0,800), so the image fills the view.
						angle = 90;
						translatePreY = h;
						translateX   = -width565;
						translateY   = -height565;
						DebugLogger.D5(logname, "landscape -> portrait transition");
					}
					
					DebugLogger.D5(logname, "angle=" + angle + " w=" + w + " h=" + h);
				}
				else if (!newOrientPortrait && oldOrientPortrait)
				{
					if (Config.fourway_orientable_device && 
							((lastOrientation == Surface.ROTATION_0 && orientation == Surface.ROTATION_270) ||
							(lastOrientation == Surface.ROTATION_180 && orientation == Surface.ROTATION_90)))
					{
						angle = 90;
						translatePreY = h;
						translateX = -width565;
						translateY = -height565;
						DebugLogger.D5(logname, "portrait -> landscape transition: reversed");
					}
					else
					{
						// Frame 800x480 on a 480x800 view: translate(480,800), rotate -90, then
						// translate(0,-480). Frame corner (0,0) lands at (0,800) and (800,480) at
						// (480,0).
						angle = -90;
						translatePreX = w;
						translatePreY = h;
						translateY = -height565;
	
						DebugLogger.D5(logname, "portrait -> landscape transition");
					}
					
					DebugLogger.D5(logname, "angle=" + angle +" w=" + w + " h=" + h);
				}
				else
				{
					// Only agreeing frames update lastOrientation, so the value from before a
					// transition is kept while frames mismatch.
					lastOrientation = orientation;
				}
				
				// rotate desired angle, translate accordingly so the image remains within bounds:
				// translate first, then rotate, then translate again
				if (angle != 0)
				{
					onDrawDetectedRotation = true;
					
					// Instead of rotating, black frames are drawn from the first mismatched frame
					// until the timeout. After that the frame is drawn unrotated.
					if (Config.upside_down_bug)
					{
						long now = SystemClock.elapsedRealtime();
						
						if (renderBlack == false)
						{
							DebugLogger.D5(logname, "onDraw: renderBlack BEGIN");
							renderBlack = true;
							renderBlack_started_at = now;
							renderBlack_had_timed_out = false;
							renderBlackFrame = true;
						}
						else if (now > (renderBlack_started_at + Config.orientationchange_timeout))
						{
							DebugLogger.D5(logname, "onDraw: renderBlack TIMEOUT");
							if (renderBlack_had_timed_out == false)
							{
								renderBlack_had_timed_out = true;
							}
						}
						else
						{
							DebugLogger.D5(logname, "onDraw: renderBlack BLACK");
							renderBlackFrame = true;
						}
					}
					else
					{
						c.translate(translatePreX, translatePreY);
						c.rotate(angle, 0, 0);
						c.translate(translateX, translateY);
					}
				}
				else if (renderBlack == true)
				{
					DebugLogger.D5(logname, "onDraw: renderBlack END");
					renderBlack = false;
					renderBlack_had_timed_out = false;
					c.drawColor(0);
				}
				
				switch (Config.mouse_matrix_hack)
				{
					case 3:
						 // Captured after the matrix hack and the rotation, so touches can be
						 // mapped back through the same transform.
						 c.getMatrix().invert(mMouseMatrix);
						break;
				}
				
				 
				 final int[] bufferB_ARGB8888 = Application.bufferB_ARGB8888;
				 if (!renderBlackFrame && bufferB_ARGB8888 != null) {
					 // Any exception thrown here is caught below and logged together with
					 // matrix888.
					 c.drawBitmap(bufferB_ARGB8888, 0, width565, x, y,
											  width565, height565, false, null);
				 }
				 else
					 c.drawColor(0);
			}
		} catch (Exception ex) {
			DebugLogger.D1(logname, "onDraw: unexpected exception: ", ex);
			DebugLogger.D5(logname, "onDraw: was:  matrix888 = " + matrix888);
		}
	}

	

	@Override
	public synchronized void onPause() {
		DebugLogger.D5(logname, "onPause");
		// A hidden view makes fullRedraw return early until onResume shows it again.
		setVisibility(GONE);
	}

	@Override
	public synchronized void onResume() {
		DebugLogger.D5(logname, "onResume");
		setVisibility(VISIBLE);
	}
	
	@Override
	public CommonMapView getCommonInterface() {
		return mCommon;
	}

	@Override
	public int get_Height() {
		return getHeight();
	}

	@Override
	public int get_Width() {
		return getWidth();
	}

	@Override
	public PointF mapMousePoints(float x, float y) {
		// Both the origin and the point are mapped and the difference is returned, so translation
		// cancels and only scale and rotation act. With mouse_matrix_hack other than 3, (x,y)
		// comes back unchanged.
		float[] buffer = new float[] { 0f, 0f, x, y };
		
		switch (Config.mouse_matrix_hack)
		{
			case 3:
				mMouseMatrix.mapPoints(buffer);
				matrix888.mapPoints(buffer);
				break;
		}
		
		return new PointF(buffer[2] - buffer[0], buffer[3] - buffer[1]);
	}
	
	@Override
	protected synchronized void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}

	@Override
	public View findFocus() {
		// mCommon is told before the default focus search runs.
		mCommon.findFocus();
		return super.findFocus();
	}

	@Override
	public boolean superonKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean superonKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mCommon.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mCommon.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mCommon.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The size is stored before forwarding, so a BeginPaint after this sizes the buffer to the
		// new surface.
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		mCommon.surfaceChanged(holder, format, width, height,0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder,0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCommon.surfaceDestroyed(holder,0);
	}
	
}
