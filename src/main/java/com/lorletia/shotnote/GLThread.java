/*
 * Runs queued SNGLManager requests one at a time in FIFO order and sleeps on the queue while it is
 * empty, until a request sets mIsExit.
 */
package com.lorletia.shotnote;

class GLThread extends Thread {
	final SNGLManager manager;
	
	GLThread(SNGLManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			while (!manager.mIsExit) {
				Runnable req;
				if (!manager.mRequestQueue.isEmpty()) {
					synchronized (manager.mRequestQueue) {
						req = manager.mRequestQueue.remove(0);
					}
					// Runs outside the lock, so request() can keep adding work while this one
					// executes.
					req.run();
				} else {
					synchronized (manager.mRequestQueue) {
						if (manager.mRequestQueue.isEmpty()) manager.mRequestQueue.wait();
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
