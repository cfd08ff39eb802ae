/*
 * The first tick comes 500 ms after start, and the loop then reposts itself; running stops a
 * second loop from starting, and stop removes the pending post.
 */
package com.mivorio.dev516441.app480089;

import android.os.Handler;
import android.os.Looper;

/*
 * Runs a tick every 500 ms on the main thread until stopped.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A start after stop begins a fresh 500 ms delay.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
