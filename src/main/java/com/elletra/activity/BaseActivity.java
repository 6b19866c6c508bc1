package com.elletra.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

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
}
