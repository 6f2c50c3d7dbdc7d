/*
 * Background worker with its own FIFO queue. request() adds a task and wakes the thread, and
 * exit() stops the loop. Tasks still queued at exit are run before the thread ends.
 */
package com.lorletia.shotnote;

import java.util.ArrayList;

class ReadImageThread extends Thread {
	final SNGLImageRenderer renderer;
	/**
	 * Volatile so the loop sees exit() from another thread without taking the lock.
	 */
	private volatile boolean isExit;
	private ArrayList<Runnable> requestQueue = new ArrayList<Runnable>();

	ReadImageThread(SNGLImageRenderer renderer)
	{
		this.renderer = renderer;
	}
	
	public void request(Runnable req) {
		synchronized (requestQueue)
		{
			requestQueue.add(req);
			requestQueue.notifyAll();
		}
	}
	
	public void exit() {
		isExit = true;
		synchronized (requestQueue)
		{
			requestQueue.notifyAll();
		}
	}
	
	@Override
	public void run() {
		try
		{
			while (!isExit) {
				Runnable req;
				if (!requestQueue.isEmpty()) {
					synchronized (requestQueue)
					{
						req = requestQueue.remove(0);
					}
					req.run();
				} else {
					synchronized (requestQueue)
					{
						// Checking isExit under the lock keeps the thread from sleeping after
						// exit() has already sent its notify.
						if (requestQueue.isEmpty() && !isExit) requestQueue.wait();
					}
				}
			}
			// run whatever was still queued when exit() was called
			while (!requestQueue.isEmpty()) {
				Runnable req;
				synchronized (requestQueue)
				{
					req = requestQueue.remove(0);
				}
				req.run();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

}
