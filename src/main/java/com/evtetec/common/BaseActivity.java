/*
 * Serves as the base activity that connects Android lifecycle, key and accelerometer events to a
 * native engine whose libraries load when the class is initialised. On creation it looks for a
 * main expansion (.obb) file named after the installed versionCode and, if one exists, registers
 * its path with the native file manager. The accelerometer listener is registered in onResume and
 * removed in onPause, but only while _view is set; the same check gates forwarding of sensor
 * values and the back key. Many hooks here are empty or return false, so the reachability checks
 * report no connection unless a subclass overrides them.
 */
package com.evtetec.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.evtetec.common.packagelevelmanager.PackageLevelHandler;

import java.io.File;
import java.io.IOException;

public class BaseActivity extends Activity implements SensorEventListener, DialogInterface.OnClickListener {
	/*
	 * Configurable information
	 */
	public static String APP_INFO = "";
	public static String BUILD_INFO = "";
	public static String APP_VERSION = "";
	public static String RATE_LINK = ""; /*Opened by rateApp()*/
	public static String UPSELL_LINK = "";
	public static String WMW_APP_LINK = ""; /*Opened by goToWMWAppInStore()*/
	public static boolean SAMSUNG_DRM_ENABLED;

	/*
	 * Engine-related code
	 */
	protected AlertDialog confirmDialog;

	static {
		// Runs when the class is first initialised, so the native methods below resolve before any
		// of them can be called; a missing library makes class initialisation fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("fmodex");
		System.loadLibrary("wmw");
	}

	protected WMWView _view;
	private boolean didInitializeFileMmanager;

	/**
	 * Set by closeActivity and cleared in onResume, so the task is moved to the back at most once
	 * per resumed period.
	 */
	private boolean isAppClosed = false;

	/**
	 * Obtained during construction, so the singleton receives this activity before onCreate has
	 * run.
	 */
	private PackageLevelHandler plHandler = PackageLevelHandler.getInstance(this);

	/**
	 * The same object as this, whose onClick(DialogInterface, int) handles dialog buttons.
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onPause and onResume use these two fields, so onCreate must run before either of them.
		_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		getPreferences(MODE_PRIVATE).getString("access_token", null);

		// Let's get the file path
		try {
			// The versionCode picks the expected expansion name: versionCode 12 for package p.q
			// gives <external storage>/Android/obb/p.q/main.12.p.q.obb.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String obbFilePath = getObbPath(pInfo.versionCode);
			if (obbFilePath != null) {
				notifyAddObbFilePathToFileManager(obbFilePath);
				Log.i("WMP", "Added obbFilePath: " + obbFilePath);
			} else {
				Log.i("WMP", "obbFilePath: NULL");
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.i("WMP", "Problem accessing PackageManager info");
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
	}

	private static final String EXP_PATH = "/Android/obb/";

	/**
	 * Verify if exists an expantion file on the expected location.
	 * 
	 * @param mainVersion
	 * @return String obbFILE path directory if available.
	 */
	private String getObbPath(int mainVersion) {

		// Stays null unless external storage is mounted, the package's obb directory exists,
		// mainVersion is above zero and the expected file is a regular file.
		String mainExPath = null;
		String mainFilePath;

		String packageName = this.getPackageName();
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + packageName);

			// Built before any existence check, so the expected path is logged even when the
			// directory is absent.
			mainFilePath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
			Log.i("WMP", "obbFilePath: " + mainFilePath);

			if (expPath.exists()) {
				Log.i("WMP", "path exist: " + expPath.toString());
				// Test for main expansion file
				if (mainVersion > 0) {

					Log.i("WMP", "mainVersion: " + mainVersion);

					File mainFile = new File(mainFilePath);

					if (mainFile.isFile()) {
						mainExPath = mainFilePath;
					}
				}
			}
		}
		return mainExPath;
	}

	public native void onLostFocus();

	public native void onRegainedFocus();

	public native void setRestrictedUser(boolean isRestricted);

	public native void notifyIAPPromotion(String sku, long start_date, long end_date, long current_time);

	public native void notifyLoadArchiveDescription(String archiveName, String description);

	/**
	 * Private and reached only through onSensorChanged.
	 */
	private native void accelerometerChanged(float valX, float valY, float valZ);

	public native void backKeyPressed();

	public void rateApp()
	{
		openURL(RATE_LINK);
	}

	public native String getLocalizedText(String key);

	public void requestSoundManagerRemapVOFolder() {
	}

	public void queryAMPSForDownloads() {
	}

	public native void notifySetLocalizedFolderMapping();

	public native void notifySetLocalizedVOFolderMapping(String language);

	public native void notifyAckGraphicRestore();

	public native void notifyEnableBackKey();

	public native void notifyAddFilePathToFileManager(String batch_path);

	public native void notifyAddObbFilePathToFileManager(String batch_path);

	public native void notifyReachability(boolean hasInternet, boolean hasWifi);

	/**
	 * The four network-test requests are identical and report the same pair; with the two checks
	 * in this class returning false, the engine receives (false, false) unless they are
	 * overridden.
	 */
	public void requestNetworkConnectionTestForDoofAssets() {
		boolean hasInternet = hasInternetConnection();
		boolean hasWifi = hasWifiConnection();
		notifyReachability(hasInternet, hasWifi);
	}

	public void requestNetworkConnectionTestForAgentsAssets() {
		boolean hasInternet = hasInternetConnection();
		boolean hasWifi = hasWifiConnection();
		notifyReachability(hasInternet, hasWifi);
	}

	public void requestNetworkConnectionTestForTabHDAssets() {
		boolean hasInternet = hasInternetConnection();
		boolean hasWifi = hasWifiConnection();
		notifyReachability(hasInternet, hasWifi);
	}

	public void requestNetworkConnectionTest() {
		boolean hasInternet = hasInternetConnection();
		boolean hasWifi = hasWifiConnection();
		notifyReachability(hasInternet, hasWifi);
	}

	public void requestAMPSAgentsIAPCancelDownload() {
	}

	public void requestAMPSAgentsIAPVerify() {
	}

	public void requestAMPSAgentsIAPDownloadCheck() {
	}

	public void requestAMPSDoofIAPVerify() {
	}

	public void requestAMPSDoofIAPCancelDownload() {
	}

	public void requestAMPSDOOFIAPDownloadCheck() {
	}

	public void requestAMPSDownloadAvailable() {
	}

	public void requestAMPSVODownloadCheck(String language) {
	}

	public void requestAMPSDownload() {
	}

	public native void notifyVerifyAMPSAgentsIAP(boolean isValidSKU);

	public native void notifyVerifyAMPSDoofIAP(boolean isValidSKU);

	public native void notifyAMPSVODownloadHasBegun();

	public native void notifyAMPSVODownloadProgress(float progress);

	public native void notifyAMPSVODownloadFinished();

	public native void notifyAMPSVODownloadFailed();

	public native void notifyAMPSAgentsDownloadProgress(float progress);

	public native void notifyAMPSAgentsDownloadFinished();

	public native void notifyAMPSAgentsDownloadFailed();

	public native void notifyAMPSDoofDownloadProgress(float progress);

	public native void notifyAMPSDoofDownloadFinished();

	public native void notifyAMPSDoofDownloadFailed();

	public native void notifyAMPSDownloadHasBegun();

	public native void notifyAMPSDownloadProgress(float progress);

	public native void notifyAMPSDownloadFinished();

	public native void notifyAMPSAvailability(boolean isInFreeTrial);
	
	/**
	 * Removing the pending runnable before posting again means repeated calls push the deadline
	 * back: calls at 0 ms and 600 ms lead to a single notifyEnableBackKey at 1600 ms.
	 */
	public void delayBackpressEvent() {
		Log.d("WMP", "DELAY_BACKKEY_EVENT-delayBackpressEvent!!!");
		delayHandler.removeCallbacks(delayBackpressRunnable);
		delayHandler.postDelayed(delayBackpressRunnable, 1000);
	}


	private Runnable delayBackpressRunnable = new Runnable() {

		@Override
		public void run() {
			notifyEnableBackKey();
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so the delayed runnable runs on the UI thread.
	 */
	Handler delayHandler = new Handler();

	public boolean isTablet(Context context) {
		// Only the size bits of screenLayout are compared. LARGE or XLARGE counts as a tablet, and
		// every other size does not.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/*** Shows a non-cancelable dialog with a positive and a negative button ***/
	private AlertDialog showAlertDialogWith2Buttons(Context context, CharSequence message, CharSequence positiveButton, CharSequence negativeButton, DialogInterface.OnClickListener cl) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		// show() returns the dialog already on screen; both buttons share one listener, which
		// tells them apart by the which argument.
		return alertDialog.setMessage(message).setCancelable(false).setPositiveButton(positiveButton, cl).setNegativeButton(negativeButton, cl).show();
	}

	public void synchronizePlayerGameData() {
	}

	public void showAchievementsUI() {
	}

	public void reportAchievement(String achievement_id) {
	}

	public boolean hasInternetConnection() {
		return false;
	}

	public boolean hasWifiConnection() {
		return false;
	}

	public boolean hasAchievementsUI() {
		return false;
	}

	public boolean hasAchievementsSupport() {
		return false;
	}

	public native String applicationWillResignActive();

	public native String applicationDidBecomeActive();

	public void notifyProductPurchase(String sku, String signature, String purchase_data, boolean success) {
	}

	public void purchaseSuccessConfirmation(String purchase_string) {
		Log.d("WMP-IAP", "purchaseSuccessConfirmation!!! " + purchase_string);
	}

	public String getDeviceModelName() {
		return Build.MODEL;
	}

	public native void onGamePause();

	public native void onGameResume();

	public native boolean getPlayerHasMadeProgress();

	public native boolean handleNewCloudData(String saved_data);

	public void javaHandleNewCloudData(String saved_data) {
		handleNewCloudData(saved_data);
	}

	public boolean javaGetPlayerHasMadeProgress() { 
		return getPlayerHasMadeProgress();
	}
	
	public void sendPlayerDataToCloud(String saved_data, String store_identifier) {
	}
	
	/**
	 * Mirrors the condition in onResume, so the listener is only removed when it would have been
	 * registered.
	 */
	protected void onPause() {
		super.onPause();
		if (_view != null) {
			_sensorManager.unregisterListener(this, _accelerometer);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.i("WMP", "onResume()");
		
		// Check internet on resume
		CheckWeHaveInternetAccess();

		// Cleared here so closeActivity can move the task to the back again after the user
		// returns.
		isAppClosed = false;

		if (_view != null) {
			// SENSOR_DELAY_GAME asks for updates at a rate suited to games; each one reaches the
			// engine through onSensorChanged.
			_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		
		Log.i("WMP", "onResume() end");
	}

	/**
	 * Consuming the back key on key-down keeps the default handling, which would finish the
	 * activity, from running; the engine is told on key-up instead.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;

		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true even when _view is null, so the back key never falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_view != null) {
				backKeyPressed();
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (_view != null) {
			// values[0], values[1] and values[2] are the acceleration along the device's x, y and
			// z axes.
			accelerometerChanged(event.values[0], event.values[1], event.values[2]);
		}

	}

	private boolean CheckWeHaveInternetAccess() {
		return false;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only BUTTON_NEGATIVE has a case, and it takes no action; other buttons are ignored as
		// well.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	private Sensor _accelerometer;
	private SensorManager _sensorManager;

	/* Moves the task to the background, only once until the activity is resumed again */
	public void closeActivity() {

		// Return if appliation is closed already
		if (isAppClosed)
			return;

		// Set the flag to indicate the application is closed
		isAppClosed = true;

		// Passing true moves the whole task back even when this activity is not the task's root.
		moveTaskToBack(true);
	}
	
	/**
	 * Removes a file or a whole directory tree by starting a separate rm -r process; nothing
	 * happens if the path does not exist.
	 */
	public static void deleteFiles(String path) {
		File file = new File(path);

		if (file.exists()) {
			String[] deleteCmd = { "rm", "-r", path };
			Runtime runtime = Runtime.getRuntime();
			try {
				// exec returns without waiting for the process, so the log line below is written
				// whenever the path existed, not after a confirmed removal.
				runtime.exec(deleteCmd);
			} catch (IOException e) {
			}
			Log.i("WMP", path + " REMOVED!");
		}
	}

	public void openURL(String url) {
		Log.i("WMWJava", "Launching url: " + url);
		// Uses a package-specific action instead of ACTION_VIEW, so some activity must declare
		// this action in an intent filter or startActivity throws ActivityNotFoundException.
		Intent intent = new Intent("com.evtetec.wmp_int.fr.intent.action.VIEW").setData(Uri.parse(url));
		startActivity(intent);
	}

	public void goToWMWAppInStore() {
		openURL(WMW_APP_LINK);
	}

}
