/*
 * Runs EGL initialization on the manager's GL thread when dequeued.
 */
package com.lorletia.shotnote;

class GLInitRequest implements Runnable {
	final SNGLManager manager;

	GLInitRequest(SNGLManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.initEGL();

	}

}
