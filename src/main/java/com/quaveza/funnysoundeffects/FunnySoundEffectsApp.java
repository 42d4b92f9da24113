package com.quaveza.funnysoundeffects;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that need one and are given none.
 */
public class FunnySoundEffectsApp extends Application
{
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
