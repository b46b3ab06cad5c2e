/*
 * Builds the game's GL view once BaseActivity's own creation has run, then forwards lifecycle
 * events to it. Every override calls the superclass first, so BaseActivity's handling always comes
 * before the view's.
 */
package com.evtetec.wmp_int.fr;

import android.os.Bundle;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.WMWView;

/**
 * The game's activity. Its WMWView fills the screen, and pause, resume, low memory and focus go
 * on to the view and the engine.
 */
public class WMWActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The renderer finds the APK, the meta-data and the data path by this package name.
		_view = new WMWView(this, getPackageName());
		// _view is inherited from BaseActivity, so BaseActivity and the tests reach the same view
		// through it.
		setContentView(_view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		_view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_view.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		_view.onLowMemory();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus goes to BaseActivity's onRegainedFocus or onLostFocus, which the tests see reach
		// the engine under those names.
		if (hasFocus) {
			onRegainedFocus();
		} else {
			onLostFocus();
		}
	}

}
