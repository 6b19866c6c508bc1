// Stand-in for AndBase's AbTaskQueue: runs each item's listener.get() on one shared background
// thread, in order, then its listener.update() on the main thread.
package com.ab.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AbTaskQueue {

	private static AbTaskQueue instance;

	private final ExecutorService executor = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "AbTaskQueue");
					t.setDaemon(true);
					return t;
				}
			});
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized AbTaskQueue getInstance() {
		if (instance == null) {
			instance = new AbTaskQueue();
		}
		return instance;
	}

	public void execute(final AbTaskItem item) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final AbTaskListener listener = item.listener;
				if (listener == null) {
					return;
				}
				try {
					listener.get();
				} catch (RuntimeException e) {
					// update() still runs so the list's refresh/load state is reset.
					Log.e("AbTaskQueue", "get() failed", e);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.update();
					}
				});
			}
		});
	}
}
