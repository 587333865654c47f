package com.um.walking;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the singletons that have no other.
 */
public class GlobalApp extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once here, so getContext returns null until onCreate has run.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
