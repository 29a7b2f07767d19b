package com.mivorio.dev637484.app628912;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a fixed interval between start() and stop(), e.g. to make
 * the time label blink while playback is paused.
 */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable onTick;
	private boolean running;

	private final Runnable tick = new Runnable() {

		@Override
		public void run() {
			if (running) {
				onTick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}

	};

	public BlinkTimer(Runnable onTick) {
		this.onTick = onTick;
	}

	/** Starting a running timer does nothing, so ticks are never scheduled twice. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	/** Removes pending ticks; safe when not running. */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
