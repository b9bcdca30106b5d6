package com.landania.android.univelo;

/**
 * Application class, giving access to the application context from anywhere
 *
 */
public class Application extends android.app.Application {

	/**
	 * Set in onCreate, so this is null until the application has been created.
	 */
	private static Application instance;

	public static Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
