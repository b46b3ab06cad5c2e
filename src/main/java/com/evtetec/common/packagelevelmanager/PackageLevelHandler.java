/*
 * A lazily built single instance: the first getInstance call creates the handler, and the
 * synchronized method keeps two concurrent first calls from building two.
 */
package com.evtetec.common.packagelevelmanager;

import android.app.Activity;

/**
 * One handler shared by the whole process. BaseActivity asks for it while the activity is still
 * being built.
 */
public class PackageLevelHandler {
	private static PackageLevelHandler instance;

	private PackageLevelHandler() {
	}

	public static synchronized PackageLevelHandler getInstance(Activity activity) {
		if (instance == null) {
			instance = new PackageLevelHandler();
		}
		return instance;
	}

}
