package com.evtetec.common;

import android.app.Application;

import com.evtetec.wmp_int.fr.WMWActivity;

public class WMWApplication extends Application {

	private Class<? extends WMWActivity> activityClass;

	/**
	 * Protected, so only subclasses supply the activity class. onCreate adds nothing beyond the
	 * superclass.
	 */
	protected WMWApplication(Class<? extends WMWActivity> activityClass) {									// Stores the "activityClass" received as parameter in a field.
		this.activityClass = activityClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
