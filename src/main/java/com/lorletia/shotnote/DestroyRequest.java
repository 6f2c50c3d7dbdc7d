/*
 * Tears down the manager's EGL surface, context and display on the GL thread, then sets mIsExit so
 * the GLThread loop ends, and wakes any thread waiting on the request queue.
 */
package com.lorletia.shotnote;

import javax.microedition.khronos.egl.EGL10;

class DestroyRequest implements Runnable {
	final SNGLManager manager;
	DestroyRequest(SNGLManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		manager.willDestroy();
		// Unbinds the context first so the surface and context are destroyed while nothing is
		// current.
		manager.mEGL.eglMakeCurrent(manager.mEGLDisplay,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_CONTEXT);
		manager.mEGL.eglDestroySurface(manager.mEGLDisplay, manager.mEGLSurface);
		manager.mEGL.eglDestroyContext(manager.mEGLDisplay,
				manager.mEGLContext);
		manager.mEGL.eglTerminate(manager.mEGLDisplay);
		
		manager.mIsExit = true;
		synchronized (manager.mRequestQueue)
		{
			manager.mRequestQueue.notifyAll();
		}
		
		
	}

}
