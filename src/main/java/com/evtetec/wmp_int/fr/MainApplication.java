/*
 * Supplies WMWApplication with the activity class to use and adds no behaviour of its own.
 */
package com.evtetec.wmp_int.fr;

import com.evtetec.common.WMWApplication;

/**
 * The application named in the manifest. It hands the game's activity to WMWApplication.
 */
public class MainApplication extends WMWApplication {

	public MainApplication() {
		super(WMWActivity.class);
	}

}
