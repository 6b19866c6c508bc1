package com.elletra.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

/**
 * A support Fragment that can tell whether a network is available, as HomeFragment does.
 */
public class BaseFragment extends Fragment {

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
