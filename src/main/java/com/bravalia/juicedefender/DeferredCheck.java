package com.bravalia.juicedefender;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The licence/validation check. It asks the licence server on a thread of its own and hands the
 * server's result code to the listener on the thread that created it (the worker or the UI
 * thread). finish() ends it; a result that comes later is dropped.
 */
final class DeferredCheck implements Runnable {
	private final String id;
	private final String token;
	private final StateListener listener;
	private final Handler handler;
	private final Thread thread;
	private volatile boolean finished;

	DeferredCheck(Context context, String id, String token, StateListener listener) {
		this.id = id;
		this.token = token;
		this.listener = listener;
		handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : context.getMainLooper());
		thread = new Thread(this, "DeferredCheck");
		thread.start();
	}

	@Override
	public final void run() {
		final int code = LicenceServer.check(id, token);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					listener.onEvent(code);
				}
			}
		});
	}

	final void finish() {
		finished = true;
		thread.interrupt();
	}
}
