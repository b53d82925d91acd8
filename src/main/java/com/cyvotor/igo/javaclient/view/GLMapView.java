/*
 * Hosts the map on an OpenGL ES 2 surface whose EGL display, surface and context are built and
 * driven by explicit calls rather than by the GLSurfaceView draw callbacks. OpenGL_CreateBuffers
 * builds the EGL objects through Renderer.createContext and initGL, and OpenGL_DeleteBuffers tears
 * them down through deinitGL. Each frame is bracketed by BeginPaint, which rebinds the context to
 * the calling thread, and EndPaint, which swaps buffers and counts presented frames. Surface, key,
 * touch and focus events go to the shared CommonMapView, whose paintTaskActive flag gates context
 * creation and both paint steps.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLMapView extends GLSurfaceView implements IMapView {
	private static final String logname = "GLMapView";

	private CommonMapView mCommon;

	private Renderer mRenderer;

	private static final boolean bDrawTest = false;

	public GLMapView(Context context) {
		super(context);
		init();
	}

	public GLMapView(Context context, AttributeSet atts) {
		super(context, atts);
		init();
	}

	/**
	 * GLSurfaceView needs the client version set before setRenderer, and setRenderMode only after
	 * it; CommonMapView is created first because the EGL window surface is later built from its
	 * SurfaceHolder.
	 */
	private synchronized void init() {
		setEGLContextClientVersion(2);
		mCommon = new CommonMapView(this);
		mCommon.init();
		mRenderer = new Renderer();
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Owns the EGL display, config, window surface and context; inited is true only between a
	 * complete initGL and the next deinitGL, and makeCurrentGL refuses to run outside that span.
	 */
	class Renderer implements GLSurfaceView.Renderer {

		private static final String logname = "GLMapView.Renderer";

		/**
		 * Attribute key used in the context attribute list of initGL, paired with 2 to request an
		 * ES 2 context.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		/**
		 * Requested as EGL_RENDERABLE_TYPE in every config set, so only configs usable with an ES
		 * 2 context are returned.
		 */
		private static final int EGL_OPENGL_ES2_BIT = 4;

		private boolean inited = false;

		private EGL10 egl;

		private EGLDisplay eglDisplay;

		private EGLConfig eglConfig;

		private EGLSurface eglSurface;

		private EGLContext eglContext;

		private GL10 gl;

		/**
		 * Reads the calling thread's last EGL error, which eglGetError also resets, and logs its
		 * name; EGL_SUCCESS stays silent and codes outside the switch are logged in hex. It is
		 * called right after each EGL call so the logged error belongs to that call.
		 */
		private void EGL_Error() {
			int code;
			switch (code = egl.eglGetError()) {
			case EGL10.EGL_NOT_INITIALIZED:
				DebugLogger.D2(logname, "EGL_NOT_INITIALIZED");
				break;
			case EGL10.EGL_BAD_ACCESS:
				DebugLogger.D2(logname, "EGL_BAD_ACCESS");
				break;
			case EGL10.EGL_BAD_ALLOC:
				DebugLogger.D2(logname, "EGL_BAD_ALLOC");
				break;
			case EGL10.EGL_BAD_ATTRIBUTE:
				DebugLogger.D2(logname, "EGL_BAD_ATTRIBUTE");
				break;
			case EGL10.EGL_BAD_CONFIG:
				DebugLogger.D2(logname, "EGL_BAD_CONFIG");
				break;
			case EGL10.EGL_BAD_CONTEXT:
				DebugLogger.D2(logname, "EGL_BAD_CONTEXT");
				break;
			case EGL10.EGL_BAD_CURRENT_SURFACE:
				DebugLogger.D2(logname, "EGL_BAD_CURRENT_SURFACE");
				break;
			case EGL10.EGL_BAD_DISPLAY:
				DebugLogger.D2(logname, "EGL_BAD_DISPLAY");
				break;
			case EGL10.EGL_BAD_MATCH:
				DebugLogger.D2(logname, "EGL_BAD_MATCH");
				break;
			case EGL10.EGL_BAD_NATIVE_PIXMAP:
				DebugLogger.D2(logname, "EGL_BAD_NATIVE_PIXMAP");
				break;
			case EGL10.EGL_BAD_NATIVE_WINDOW:
				DebugLogger.D2(logname, "EGL_BAD_NATIVE_WINDOW");
				break;
			case EGL10.EGL_BAD_PARAMETER:
				DebugLogger.D2(logname, "EGL_BAD_PARAMETER");
				break;
			case EGL10.EGL_BAD_SURFACE:
				DebugLogger.D2(logname, "EGL_BAD_SURFACE");
				break;
			case EGL10.EGL_SUCCESS:
				break;
			default:
				DebugLogger.D2(logname,
						String.format("unknown EGL error:0x%x", code));
				break;
			}
		}

		private void GL_Error() {
			int code;
			switch (code = gl.glGetError()) {
			case GLES20.GL_NO_ERROR:
				break;
			case GLES20.GL_INVALID_ENUM:
				DebugLogger.D2(logname, "GL_INVALID_ENUM");
				break;
			case GLES20.GL_INVALID_VALUE:
				DebugLogger.D2(logname, "GL_INVALID_VALUE");
				break;
			case GLES20.GL_INVALID_OPERATION:
				DebugLogger.D2(logname, "GL_INVALID_OPERATION");
				break;

			default:
				DebugLogger.D2(logname, String.format("GL error code: 0x%x",
						code));
				break;
			}
		}

		private int FixedFromInt(int i) {
			return i << 16;
		}

		/**
		 * Returns true only when eglChooseConfig succeeds and reports at least one match;
		 * num_config[0] then holds how many entries of config were filled, at most config.length.
		 */
		private boolean tryGetEGLConfig(int[] attribList, EGLConfig[] config,
				int[] num_config) {
			if (!egl.eglChooseConfig(eglDisplay, attribList, config,
					config.length, num_config)) {
				DebugLogger.D2(logname, "initGL: No config present.");
				return false;
			} else {
				DebugLogger.D3(logname, "initGL:" + num_config[0]
						+ " config(s) present.");
				if (num_config[0] <= 0)
					return false;
			}
			return true;
		}

		// Config sets tried in order: 8 bit colour with multisampling, 8 bit,
		// 4 bit colour with multisampling, 4 bit
		private final int[] attriblist_16_1_8 = { EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_STENCIL_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,

				EGL10.EGL_NONE, };

		private final int[] attriblist_16_8 = { EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_STENCIL_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,

				EGL10.EGL_NONE, };

		private final int[] attriblist_16_1_4 = { EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
				EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,

				EGL10.EGL_NONE, };

		private final int[] attriblist_16_4 = { EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,

				EGL10.EGL_NONE, };

		/**
		 * initGL walks these in array order and keeps the first set that yields any config.
		 */
		private final int[][] attribListSets = { attriblist_16_1_8,
				attriblist_16_8, attriblist_16_1_4, attriblist_16_4 };

		/**
		 * Builds the EGL chain in dependency order: display, initialize, config, window surface,
		 * ES 2 context, then binding it current. Returns true at once when already inited; each
		 * failure returns false with inited still false and partly created objects left in the
		 * fields, which tryInitGL releases through deinitGL.
		 */
		private boolean initGL() {
			DebugLogger.D3(logname, "initGL");
			if (inited)
				return true;
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			EGL_Error();
			if (eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
				DebugLogger.D2(logname,
						"initGL: eglGetDisplay returned EGL_NO_DISPLAY!");
				return false;
			}
			// eglInitialize writes the major and minor version into the two slots; the array is
			// then replaced by a one-slot count for config selection.
			int[] numCfgs = new int[2];
			numCfgs[0] = 0;
			numCfgs[1] = 0;
			egl.eglInitialize(eglDisplay, numCfgs);
			EGL_Error();
			DebugLogger.D3(logname, "EGL: ver = " + numCfgs[0] + "."
					+ numCfgs[1]);

			// Up to 100 matching configs are collected for each attribute set.
			EGLConfig[] configs = new EGLConfig[100];

			numCfgs = new int[1];

			boolean gotConfig = false;

			for (int i = 0; !gotConfig && i < attribListSets.length; i++) {
				gotConfig = tryGetEGLConfig(attribListSets[i], configs, numCfgs);
				if (!gotConfig) {
					DebugLogger.D2(logname, "No proper EGL config present!"
							+ " (ConfigSet " + i + ")");
				}
			}

			if (!gotConfig) {
				DebugLogger.D2(logname, "No proper EGL config present!");
				return false;
			}
			// Tries configs in the order EGL returned them until one gives a window surface,
			// leaving eglConfig at that config so the context below matches the surface. Example:
			// if configs[0] fails and configs[1] succeeds, the loop stops at i = 1.
			for (int i = 0; i < numCfgs[0]; i++) {
				eglConfig = configs[i];
				eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig,
						mCommon.getSurfaceHolder(), null);
				EGL_Error();
				if (!eglSurface.equals(EGL10.EGL_NO_SURFACE))
					break;
			}
			if (eglSurface.equals(EGL10.EGL_NO_SURFACE)) {
				DebugLogger
						.D3(logname,
								"initGL: eglCreateWindowSurface returned EGL_NO_SURFACE for all configs!");
				return false;
			}

			// Attribute list requesting client version 2, terminated by EGL_NONE.
			int[] aclist = { EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL10.EGL_NONE, };

			eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
					EGL10.EGL_NO_CONTEXT, aclist);
			EGL_Error();
			if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
				DebugLogger.D2(logname,
						"initGL: eglCreateContext returned EGL_NO_CONTEXT!");
				return false;
			}

			gl = (GL10) eglContext.getGL();
			EGL_Error();

			EGL_Error();

			if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface,
					eglContext)) {
				EGL_Error();
				DebugLogger.D2(logname, "initGL: eglMakeCurrent failed!");
				return false;
			}

			// Confirms the binding really took effect on this thread, beyond the boolean returned
			// by eglMakeCurrent.
			if (egl.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT)) {
				EGL_Error();
				DebugLogger.D2(logname, "initGL: eglMakeCurrent failed!");
				return false;
			}
			DebugLogger.D3(logname, "initGl D " + eglDisplay + " S "
					+ eglSurface + " C " + eglContext);
			DebugLogger.D3(logname, "initGL: VENDOR = "
					+ gl.glGetString(GL10.GL_VENDOR));
			DebugLogger.D3(logname, "initGL: RENDERER = "
					+ gl.glGetString(GL10.GL_RENDERER));
			DebugLogger.D3(logname, "initGL: VERSION = "
					+ gl.glGetString(GL10.GL_VERSION));
			DebugLogger.D3(logname, "initGL: EXTENSIONS = "
					+ gl.glGetString(GL10.GL_EXTENSIONS));

			// One-slot buffer reused for each query; p.get(0) is read before the next query
			// overwrites it.
			IntBuffer p = IntBuffer.allocate(1);
			gl.glGetIntegerv(GL10.GL_RED_BITS, p);
			DebugLogger.D3(logname, "initGL: RED_BITS = " + p.get(0));
			gl.glGetIntegerv(GL10.GL_GREEN_BITS, p);
			DebugLogger.D3(logname, "initGL: GREEN_BITS = " + p.get(0));
			gl.glGetIntegerv(GL10.GL_BLUE_BITS, p);
			DebugLogger.D3(logname, "initGL: BLUE_BITS = " + p.get(0));
			gl.glGetIntegerv(GL10.GL_ALPHA_BITS, p);
			DebugLogger.D3(logname, "initGL: ALPHA_BITS = " + p.get(0));
			gl.glGetIntegerv(GL10.GL_DEPTH_BITS, p);
			DebugLogger.D3(logname, "initGL: DEPTH_BITS = " + p.get(0));
			gl.glGetIntegerv(GL10.GL_STENCIL_BITS, p);
			DebugLogger.D3(logname, "initGL: STENCIL_BITS = " + p.get(0));

			// Logs each attribute of the chosen config, walking the parallel arrays from last to
			// first; an attribute the driver cannot report is logged as N/A instead of failing
			// setup.
			for (int i = attribsToQuery.length; i > 0;) {
				i--;
				int attr = attribsToQuery[i];
				int[] res = new int[1];
				if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attr, res)) {
					DebugLogger.D3(logname, "initGL: "
							+ attribsToQueryNames[i] + " = " + res[0]);
				} else {
					DebugLogger.D3(logname, "initGL: "
							+ attribsToQueryNames[i] + " N/A ");
				}

			}

			// inited is set as the very last step, so any earlier return leaves the renderer
			// uninitialised.
			gl.glViewport(0, 0, getWidth(), getHeight());
			inited = true;
			return true;
		}

		/**
		 * Rebinds the context to this thread and refreshes gl and the viewport before each frame;
		 * false when the context could not be bound.
		 */
		private boolean makeCurrentGL() {
			if (!inited) {
				DebugLogger.D2(logname, "makecurrent called without an initGL");
				return false;
			}

			boolean current = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			EGL_Error();
			if (!current)
				return false;
			// gl is re-read from the context and the viewport reset to the current view size on
			// every frame, so a size change takes effect on the next frame.
			gl = (GL10) eglContext.getGL();
			gl.glViewport(0, 0, getWidth(), getHeight());
			return true;
		}

		/**
		 * Wraps initGL so that both a false result and an exception end in deinitGL, leaving no
		 * half-built EGL objects; true only on full success.
		 */
		private boolean tryInitGL() {
			DebugLogger.D3(logname, "tryInitGL:");
			try {
				if (initGL()) {
					DebugLogger.D2(logname, "tryInitGL succeed.");
					return true;
				}
			} catch (Exception ex) {
				DebugLogger.D1(logname, "Exception during initGL:", ex);
				ex.printStackTrace();
			}
			DebugLogger.D2(logname, "tryInitGL failed.");
			deinitGL();
			DebugLogger.D5(logname, "tryInitGL END");
			return false;
		}

		/**
		 * Entry point from OpenGL_CreateBuffers; builds nothing unless isSurfaceValid reports a
		 * valid surface with painting active.
		 */
		public boolean createContext(SurfaceHolder holder)
				throws InterruptedException {
			DebugLogger.D3(logname, "createContext BEGIN");

			if (!isSurfaceValid()) {
				DebugLogger.D2(logname,
						"createContext failed - there is no valid surface");
				return false;
			}

			if (egl == null)
				egl = (EGL10) EGLContext.getEGL();
			if (!tryInitGL())
				return false;

			initTest(gl);
			return true;
		}
		private ShortBuffer mVertexArray;
		private ByteBuffer mColorArray;
		private boolean mTestInited = false;
		private void drawTest(GL10 gl10) {

		}

		private void deinitTest() {
			if (!mTestInited)
				return;
		}

		private int mRotation = 0;

		private void initTest(GL10 gl10) {
			if (mTestInited)
				return;
			mTestInited = true;
		}

		public void stepTest() {
		}

		public void testPaint() {
			drawTest(gl);
		}

		/**
		 * Clears inited first so paint calls stop using the context, then unbinds and destroys the
		 * surface, destroys the context and terminates the display, in that order. Every field is
		 * nulled so the next initGL starts from scratch, and the null checks let this run on a
		 * partly built or already torn-down renderer.
		 */
		public void deinitGL() {
			DebugLogger.D4(logname, "deinitGL");
			deinitTest();
			inited = false;
			if (eglDisplay != null && !eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
				deinitSurface();
				if (eglContext != null && !eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
					DebugLogger.D4(logname, "deinitContext:eglDestroyContext");
					egl.eglDestroyContext(eglDisplay, eglContext);
					EGL_Error();
				}
				DebugLogger.D4(logname, "deinitContext:eglTerminate");
				egl.eglTerminate(eglDisplay);
			}
			gl = null;
			egl = null;
			eglDisplay = null;
			eglConfig = null;
			eglSurface = null;
			eglContext = null;
		}

		/**
		 * Returns false without touching EGL when painting is inactive or the holder's surface is
		 * missing or invalid; otherwise returns whether makeCurrentGL could bind the context.
		 */
		public boolean my_beginPaint(SurfaceHolder holder)
				throws InterruptedException {
			if (!GLMapView.this.mCommon.paintTaskActive
					|| holder.getSurface() == null
					|| !holder.getSurface().isValid()) {
				DebugLogger.D2(logname, "my_beginPaint inactive/invalid");
				return false;
			}
			if (inited && egl != null) {
				return makeCurrentGL();
			}
			DebugLogger.D2(logname, "my_beginPaint GL not inited");
			return false;
		}

		/**
		 * Swaps buffers to present the frame and tells whether it was presented; this is skipped
		 * when painting is inactive or the surface is invalid.
		 */
		public boolean my_endPaint(SurfaceHolder holder) {
			if (!GLMapView.this.mCommon.paintTaskActive
					|| holder.getSurface() == null
					|| !holder.getSurface().isValid()) {
				DebugLogger.D2(logname, "my_endPaint inactive/invalid");
				return false;
			}
			// egl is null after deinitGL, so a frame ended after teardown is reported as not
			// presented.
			if (egl != null) {
				boolean swapped = egl.eglSwapBuffers(eglDisplay, eglSurface);
				EGL_Error();
				return swapped;
			}
			DebugLogger.D2(logname, "my_endPaint GL not inited");
			return false;
		}

		/**
		 * Unbinds the context and surface from the calling thread without destroying them, so
		 * another thread can make them current.
		 */
		public void releaseContext() {
			if (eglDisplay != null) {
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				EGL_Error();
			}
		}

		/**
		 * The surface is unbound before it is destroyed; setting eglSurface to null makes a
		 * repeated call do nothing.
		 */
		public void deinitSurface() {
			DebugLogger.D5(logname, "deinitSurface");
			if (eglSurface != null) {
				DebugLogger.D5(logname, "DeinitSurface:eglMakeCurrent");
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				EGL_Error();
				DebugLogger.D4(logname, "deinitSurface:eglDestroySurface");
				egl.eglDestroySurface(eglDisplay, eglSurface);
				EGL_Error();
				eglSurface = null;
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {

		}

		@Override
		public void onDrawFrame(GL10 gl) {

		}
	}

	/**
	 * Counts successful buffer swaps since the last OpenGL_DeleteBuffers.
	 */
	private int frameCount = 0;

	/**
	 * height565 is stored before any check, so it tracks the last height passed even when the swap
	 * is skipped. Only a successful swap raises frameCount, and the first-frame event is sent
	 * once, when the count reaches 2; OpenGL_DeleteBuffers resets the count, so the event fires
	 * again after a rebuild. Any exception here is swallowed.
	 */
	@Override
	public void EndPaint(int width, int height) {
		try {
			height565 = height;
			if (mRenderer == null) {
				DebugLogger.D2(logname, "No renderer present");
				return;
			}
			if (!mRenderer.my_endPaint(mCommon.getSurfaceHolder()))
				return;

			frameCount++;
			if (frameCount == 2) {
				NNG.SendFirstFrameEvent();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Parallel to attribsToQueryNames: entry i of each must describe the same attribute, so both
	 * arrays need the same length and order when edited.
	 */
	private static final int[] attribsToQuery = { EGL10.EGL_RENDER_BUFFER,
			EGL10.EGL_LEVEL, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_RED_SIZE,
			EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_BUFFER_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID,
			EGL10.EGL_DEPTH_SIZE, EGL10.EGL_NATIVE_RENDERABLE,
			EGL10.EGL_NATIVE_VISUAL_TYPE, EGL10.EGL_SAMPLE_BUFFERS,
			EGL10.EGL_SAMPLES, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_RENDERABLE_TYPE,
			EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE,
			EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE };

	private static final String[] attribsToQueryNames = { "EGL_RENDER_BUFFER",
			"EGL_LEVEL", "EGL_SURFACE_TYPE", "EGL_RED_SIZE", "EGL_GREEN_SIZE",
			"EGL_BLUE_SIZE", "EGL_ALPHA_SIZE", "EGL_BUFFER_SIZE",
			"EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_DEPTH_SIZE",
			"EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_TYPE",
			"EGL_SAMPLE_BUFFERS", "EGL_SAMPLES", "EGL_STENCIL_SIZE",
			"EGL_RENDERABLE_TYPE", "EGL_TRANSPARENT_TYPE",
			"EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE",
			"EGL_TRANSPARENT_BLUE_VALUE" };

	/**
	 * True only when the renderer exists, painting is active, the surface is valid and the context
	 * could be bound; an interrupt yields false.
	 */
	@Override
	public boolean BeginPaint() {
		if (mRenderer == null) {
			DebugLogger.D2(logname, "No renderer present");
			return false;
		}
		try {
			return mRenderer.my_beginPaint(mCommon.getSurfaceHolder());
		} catch (InterruptedException ignored) {
		}
		return false;
	}

	@Override
	public int get_Height() {
		return getHeight();
	};

	@Override
	public int get_Width() {
		return getWidth();
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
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
	public boolean superonKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean superonKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPaintCallback(int Left, int Top, int Right, int Bottom,
			int fOpaque, int mode) {
		DebugLogger.D2(logname, "onPaintCallback: should not be called");

	}

	/**
	 * Height last passed to EndPaint; 0 until the first frame ends.
	 */
	private int height565;

	/**
	 * Shifts y up by the gap between the view height and the last painted height, leaving x
	 * unchanged. Example: view height 800, painted height 760, touch at y = 100 gives 100 - (800 -
	 * 760) = 60.
	 */
	@Override
	public PointF mapMousePoints(float x, float y) {
		y -= get_Height() - height565;
		return new PointF(x, y);
	}

	/**
	 * True only when the renderer exists, the holder and its surface are present and valid, and
	 * painting is active.
	 */
	public boolean isSurfaceValid() {
		if (mRenderer != null) {
			SurfaceHolder h = mCommon.getSurfaceHolder();
			if (h != null) {
				Surface s = h.getSurface();
				if (s != null && s.isValid() && mCommon.paintTaskActive) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSurfaceValidAndActive() {
		return isSurfaceValid() && mCommon.paintTaskActive;
	}

	/**
	 * Builds the EGL objects for the current surface; false when there is no renderer, no valid
	 * active surface, EGL setup fails or the thread is interrupted.
	 */
	public boolean OpenGL_CreateBuffers() {
		DebugLogger.D3(logname, "OpenGL_CreateBuffers");
		if (mRenderer != null) {
			try {
				return mRenderer.createContext(mCommon.getSurfaceHolder());
			} catch (InterruptedException ignored) {
			}
		}
		return false;
	}

	/**
	 * Tears down all EGL objects and resets the frame count so the first-frame event is sent again
	 * after the next build; false only when there is no renderer.
	 */
	public boolean OpenGL_DeleteBuffers() {
		DebugLogger.D4(logname, "OpenGL_DeleteBuffers");
		if (mRenderer != null) {
			mRenderer.deinitGL();
			frameCount = 0;
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		onPause(0);
	}

	/**
	 * Only mode 0 pauses the GLSurfaceView render thread; any other mode just logs.
	 */
	public void onPause(int mode) {
		DebugLogger.D4(logname, "onPause");
		if (mode == 0) {
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		onResume(0);
	}

	/**
	 * Only mode 0 resumes the GLSurfaceView render thread; any other mode just logs.
	 */
	public void onResume(int mode) {
		DebugLogger.D4(logname, "onResume");
		if (mode == 0) {
			super.onResume();
		}
	}

	/**
	 * Surface lifecycle callbacks are forwarded to CommonMapView with mode 0.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mCommon.surfaceChanged(holder, format, width, height, 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCommon.surfaceDestroyed(holder, 0);
	}

	/**
	 * CommonMapView is notified before the base class resolves the focused view.
	 */
	@Override
	public View findFocus() {
		mCommon.findFocus();
		return super.findFocus();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return mCommon.onTouchEvent(event);
	}

	@Override
	public View asView() {
		return this;
	}

	@Override
	public CommonMapView getCommonInterface() {
		return mCommon;
	}

}
