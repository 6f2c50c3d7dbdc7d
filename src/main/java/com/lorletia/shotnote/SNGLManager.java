/*
 * Owns an off-screen EGL context on a private thread and serializes all work through a request
 * queue that only that thread drains. The constructor queues initialization before starting the
 * thread, so later requests run with the context current. destroy() queues teardown, after which
 * the thread stops. Subclasses add work through request() and can read assets or query GL
 * capabilities from inside requests.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class SNGLManager {
	
    private static final String TAG = "SNGLManager";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    
    private static int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Asks for 8-bit RGBA configs usable with OpenGL ES 2.
     */
    private static int[] s_configAttribs2 = {
         EGL10.EGL_RED_SIZE, 8,
         EGL10.EGL_GREEN_SIZE, 8,
         EGL10.EGL_BLUE_SIZE, 8,
         EGL10.EGL_ALPHA_SIZE, 8,
         EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
         EGL10.EGL_NONE
    };
    
	EGL10 mEGL;
	EGLDisplay mEGLDisplay;
	EGLSurface mEGLSurface;
    EGLContext mEGLContext;
    /**
     * Set by initEGL and null until the init request has run.
     */
    protected GL10 mGL;
    
    private int FRAME_BUFFER_WIDTH = 2048;
	private int FRAME_BUFFER_HEIGHT = 2048;
    
    private GLThread mGLThread = new GLThread(this);
	boolean mIsExit = false;
	
	/**
	 * Guarded by its own monitor; GLThread waits on it and request() notifies it.
	 */
	protected ArrayList<Runnable> mRequestQueue = new ArrayList<Runnable>();
    
    /**
     * Reused by every findConfigAttrib call, so those calls must not overlap.
     */
    private int[] mValue = new int[1];
    
    protected Context mContext;
    
    public SNGLManager(Context context) {
    	mContext = context;
    	synchronized (mRequestQueue)
    	{
    		// Queued before the thread starts, so initialization is always the first request run.
    		mRequestQueue.add(new GLInitRequest(this));
    	}
    	mGLThread.start();
    }
    
    protected void request(Runnable req) {
		synchronized (mRequestQueue)
		{
			mRequestQueue.add(req);
			mRequestQueue.notifyAll();
		}
	}
	
	/**
	 * Teardown runs after the requests queued before it; requests queued after it are not run,
	 * because the loop ends.
	 */
	public synchronized void destroy() {
		request(new DestroyRequest(this));
	}
	
	/**
	 * Hook that runs on the GL thread before teardown, while the context is still current.
	 */
	protected void willDestroy() {
		
	}
    
    protected byte[] readAssets(String path) {
		AssetManager am = mContext.getResources().getAssets();
		InputStream is = null;
		byte[] result = null;
		try {
			is = am.open(path);
			// Sizes the buffer from available(); the method returns null if opening or reading
			// throws.
			result = new byte[is.available()];
			is.read(result);
			is.close();
		} catch (IOException e) {	
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e
					.printStackTrace();
				}
			}
		}
		return result;
	}
    
    protected boolean isNeedPowerOfTwoTexture() {
		// Needs the GL context current on the calling thread, so call it from a request after init
		// has run.
		String extensionsStr = mGL.glGetString(GL10.GL_EXTENSIONS);
		if (extensionsStr.contains("GL_OES_texture_npot")) {
			// Supported non-power-of-two.
			Log.v(TAG, "\"GL_OES_texture_npot\" supported.");
			return false;
		} else {
			// No support for non-power-of-two.
			Log.v(TAG, "\"GL_OES_texture_npot\" not supported.");
			return true;
		}
	}
    
    final void initEGL() {
		
		mEGL = (EGL10) EGLContext.getEGL();
		mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		int[] version = new int[2];
		mEGL.eglInitialize(mEGLDisplay, version);
		
		int[] num_config = new int[1];
		// The first call passes no array, only to learn how many configs match; the second call
		// fills an array of that size.
		mEGL.eglChooseConfig(mEGLDisplay, s_configAttribs2, null, 0,
				num_config);
		
		final int configSize = num_config[0];
		EGLConfig[] configs = new EGLConfig[configSize];
		mEGL.eglChooseConfig(mEGLDisplay, s_configAttribs2, configs,
				configSize, num_config);
		
		// Null when no config has exactly 8 bits per channel.
		EGLConfig eglConfig = chooseConfig(mEGL, mEGLDisplay, configs);
		mEGLContext = mEGL.eglCreateContext(mEGLDisplay, eglConfig,
				EGL10.EGL_NO_CONTEXT, new int[] {
						EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		// off-screen pbuffer surface
		int[] surfaceAttribs = { EGL10.EGL_WIDTH, FRAME_BUFFER_WIDTH,
				EGL10.EGL_HEIGHT, FRAME_BUFFER_HEIGHT, EGL10.EGL_NONE };
		// A 2048 by 2048 pbuffer gives the context a surface to bind without any window.
		mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, eglConfig, surfaceAttribs);
		
		mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);

		mGL = (GL10) mEGLContext.getGL();

		
	}
    
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int r = findConfigAttrib(egl, display, config,
                    EGL10.EGL_RED_SIZE, 0);
            int g = findConfigAttrib(egl, display, config,
                    EGL10.EGL_GREEN_SIZE, 0);
            int b = findConfigAttrib(egl, display, config,
                    EGL10.EGL_BLUE_SIZE, 0);
            int a = findConfigAttrib(egl, display, config,
                    EGL10.EGL_ALPHA_SIZE, 0);
            // Exact match only: a config with 10 bits per colour is skipped.
            if ((r == 8) && (g == 8) && (b == 8) && (a == 8)) {
                return config;
            }
        }
        return null;
    }

    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
            EGLConfig config, int attribute, int defaultValue) {

        // Falls back to defaultValue 0 when the query fails, which never passes the 8-bit check.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }
    
    

}
