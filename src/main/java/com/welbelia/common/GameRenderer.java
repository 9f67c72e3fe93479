/*
 * The constructor starts the thread before it asks for the looper, because getLooper blocks until
 * the thread has one. The string overload wraps an event in a Runnable and posts it through the
 * same handler.
 */
package com.welbelia.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * The game's thread. Work and events raised from other threads run on it, one after another, in
 * the order they were raised.
 */
public class GameRenderer extends HandlerThread {

	private static final String LOG_TAG = "GameRenderer";
	private final Handler _handler;

	public GameRenderer() {
		super("GameRenderer");
		start();
		_handler = new Handler(getLooper());
	}

	public void threadSafeRaiseEvent(Runnable runnable) {
		// Once the looper has quit, post returns false and the work never runs.
		_handler.post(runnable);
	}

	/**
	 * Raises the named event to the game. This build carries no game, so the event is logged.
	 */
	public void threadSafeRaiseEvent(final String name, final String data, final int value) {
		threadSafeRaiseEvent(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "event: " + name + " data: " + data + " value: " + value);
			}
		});
	}
}
