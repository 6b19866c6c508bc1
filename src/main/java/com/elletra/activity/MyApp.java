package com.elletra.activity;

import android.app.Application;

import com.elletra.entity.User;

/**
 * Holds the logged-in user for every screen; null when nobody is logged in.
 */
public class MyApp extends Application {

	private User user = null;

	public void setUser(User user) {
		this.user = user;
	}

	public User getCurrentUser() {
		return user;
	}
}
