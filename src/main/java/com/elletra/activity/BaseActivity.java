package com.elletra.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * An Activity that can tell whether a network is available, as HomeFragment does.
 */
public class BaseActivity extends Activity {

	public boolean isNetWork(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			if (connectivityManager.getActiveNetworkInfo() != null) {
				return connectivityManager.getActiveNetworkInfo().isAvailable();
			}
		}
		return false;
	}

	/**
	 * Quits the calling worker thread's Looper once its Toasts have had time to show and hide, so
	 * that the Looper.loop() that follows returns and the thread ends.
	 */
	public static void quitLooperLater() {
		final Looper looper = Looper.myLooper();
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		}, 10000);
	}

	/** Shows the text from a worker thread that has no Looper for a Toast, on the UI thread. */
	public static void toastOnUiThread(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
