/*
 * Drives the app's own classes under Robolectric, with the engine's native methods shadowed so
 * that each call is recorded in Engine.calls. The tests assert on that log or on what Robolectric
 * records of the host. Each test starts from reset, which clears static state. Most tests then
 * launch through launch, which clears the log again, so only calls after setup are compared.
 * Renderer callbacks are called directly on the test thread with null GL arguments in place of the
 * GL thread. The screen-capture test is the one exception: it passes a proxy GL10 and waits on a
 * second thread.
 */
package com.evtetec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evtetec.wmp_int.fr.MainApplication;
import com.evtetec.wmp_int.fr.WMWActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import wmw.Engine;

/**
 * Tests of what the app does, each through WMWActivity as Robolectric launches it, its WMWView and
 * WMWRenderer, checked on what reaches the engine stand-in or what the host records.
 */
@RunWith(RobolectricTestRunner.class)
public class WMWActivityTest {
	/**
	 * The application package, used for the launcher lookup, the Android/obb and Android/data
	 * folder names and the prefix of the VIEW action expected in linksOpenWithTheAppsViewAction.
	 */
	private static final String PKG = "com.evtetec.wmp_int.fr";

	/**
	 * Set by launch, so that a test can take the same activity through later pause, resume and
	 * focus steps.
	 */
	private ActivityController<WMWActivity> controller;

	@Before
	public void reset() {
		// The renderer's flags are static and outlive each test's app.
		ReflectionHelpers.setStaticField(WMWRenderer.class, "_alreadyStarted", false);
		ReflectionHelpers.setStaticField(WMWRenderer.class, "_rendererInicialised", false);
		// Static like the flags, so a bitmap from an earlier test would otherwise remain.
		WMWRenderer.mSavedBitmap = null;
		// Restored because anotherStoreClearsTheGoogleBuild sets it false, while
		// engineStartMovesDatabasesInside asserts that it stays true.
		Constants.GOOGLE_BUILD = true;
		// Drops the calls of any earlier test and the cloud data the engine kept.
		Engine.reset();
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible. The log is then cleared, so a
	 * test compares only the calls its own actions cause, not startup calls such as an
	 * expansion-file notice.
	 */
	private WMWActivity launch() {
		controller = Robolectric.buildActivity(WMWActivity.class).setup();
		Engine.reset();
		return controller.get();
	}

	/**
	 * Marks external storage mounted before resolving, so code that checks the state finds it
	 * available. An empty path gives the external storage root itself.
	 */
	private static File external(String path) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Creates any missing parent folders, then writes the text in the default charset, replacing
	 * an existing file.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void launchShowsTheViewAndStartsTheEngine() {
		// The manifest's launcher intent must resolve to WMWActivity, and the process's
		// application must be MainApplication.
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
		assertEquals(WMWActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

		WMWActivity activity = launch();
		assertEquals(activity._view, shadowOf(activity).getContentView());
		// Null GL and config are enough here, because the renderer's shadow records rendererInit
		// instead of drawing.
		activity._view.getRenderer().onSurfaceCreated(null, null);
		// rendererInit takes the APK path, the files dir plus /data/, the activity as context, and
		// the store name, which is google with the package's meta-data left as it is.
		assertEquals(Arrays.asList("rendererInit(" + activity.getApplicationInfo().sourceDir + ", " + activity.getFilesDir() + "/data/, " + activity + ", google)"), Engine.calls);
	}

	@Test
	public void expansionFileIsHandedToTheEngine() throws Exception {
		// Only create() runs and the log is not cleared, so the notice must be sent during
		// onCreate with the full path of main.1.<package>.obb.
		File obb = external("Android/obb/" + PKG + "/main.1." + PKG + ".obb");
		write(obb, "obb");
		Robolectric.buildActivity(WMWActivity.class).create();
		assertEquals(Arrays.asList("notifyAddObbFilePathToFileManager(" + obb + ")"), Engine.calls);
	}

	@Test
	public void noExpansionFileNothingIsHanded() throws Exception {
		// A main file with another number in its name is not reported.
		write(external("Android/obb/" + PKG + "/main.2." + PKG + ".obb"), "another version");
		Robolectric.buildActivity(WMWActivity.class).create();
		// With storage removed, no file is reported either, so neither creation adds a call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(WMWActivity.class).create();
		assertEquals(Arrays.asList(), Engine.calls);
	}

	@Test
	public void engineStartMovesDatabasesInside() throws Exception {
		File outside = external("Android/data/" + PKG + "/files");
		// Only the .db file is expected to move; notes.txt shows that other files stay where they
		// are.
		write(new File(outside, "save.db"), "saved");
		write(new File(outside, "notes.txt"), "stays");
		WMWActivity activity = launch();
		activity._view.getRenderer().onSurfaceCreated(null, null);

		// The trailing slash matches the string passed to rendererInit.
		String dataPath = activity.getFilesDir() + "/data/";
		// After onSurfaceCreated, the database sits under dataPath with its content and is gone
		// from external storage.
		assertEquals("saved", new String(Files.readAllBytes(new File(dataPath, "save.db").toPath())));
		assertFalse(new File(outside, "save.db").exists());
		assertTrue(new File(outside, "notes.txt").exists());
		assertEquals("rendererInit(" + activity.getApplicationInfo().sourceDir + ", " + dataPath + ", " + activity + ", google)", Engine.calls.get(0));
		assertTrue(Constants.GOOGLE_BUILD);
	}

	@Test
	public void anotherStoreClearsTheGoogleBuild() {
		// Changes the installed package's SKUMarket meta-data before launch. The renderer then
		// passes that value as rendererInit's fourth argument and clears GOOGLE_BUILD.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData.putString("SKUMarket", "Amazon");
		WMWActivity activity = launch();
		activity._view.getRenderer().onSurfaceCreated(null, null);
		assertTrue(Engine.calls.get(0).endsWith(", Amazon)"));
		assertFalse(Constants.GOOGLE_BUILD);
	}

	@Test
	public void surfaceSizeAndFrameReachTheEngine() {
		WMWRenderer renderer = launch()._view.getRenderer();
		// A size change after launch, with no earlier surface creation in the log, goes to
		// rendererResized; compare laterSurfaceReloadsAndReportsResize.
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("rendererResized(800, 480)", "rendererDrawFrame()"), Engine.calls);
	}

	@Test
	public void laterSurfaceReloadsAndReportsResize() {
		WMWRenderer renderer = launch()._view.getRenderer();
		// The first creation and size set up the renderer. The log is then cleared, so only the
		// second round is compared.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		Engine.reset();
		// A second creation reloads context data instead of initialising again, and the size
		// change that follows goes to notifyScreenResized instead of rendererResized.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		assertEquals(Arrays.asList("rendererReloadContextData()", "notifyScreenResized(480, 800)"), Engine.calls);
	}

	/**
	 * Builds one pointer per x,y pair with ids 7 and 9 in order, so that ids differ from indices.
	 * A third pair would get id 0, because copyOf pads with zeros.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		int[] ids = Arrays.copyOf(new int[] { 7, 9 }, count);
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta state, device, edge flags, source and flags are all zero, and both
		// precisions are 1.
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineAsFractions() {
		WMWView view = launch()._view;
		// Positions are chosen as fractions of the laid-out size, so the expected values are
		// exact: w / 2 reaches the engine as 0.5.
		float w = view.getWidth(), h = view.getHeight();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 4));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 2));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, w / 4, h / 2));
		// The move also carries the previous position, here the down point 0.5, 0.25. The up
		// carries the position only.
		assertEquals(Arrays.asList("rendererTouchBegan(1, [0.5], [0.25], [7])",
				"rendererTouchMoved(1, [0.25], [0.5], [0.5], [0.25], [7])",
				"rendererTouchEnded(1, [0.25], [0.5], [7])"), Engine.calls);
	}

	@Test
	public void secondFingerBeginsAndEndsAlone() {
		WMWView view = launch()._view;
		float w = view.getWidth(), h = view.getHeight();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 2));
		// Drops the first finger's began call, so only the pointer events are compared.
		Engine.reset();
		// Pointer index 1 goes in the action's index bits. Only that pointer, id 9 at 0.25, 0.25,
		// is reported as beginning, while the other pointer, id 7, is reported in a move call; the
		// pointer-up event is split the same way.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2, h / 2, w / 4, h / 4));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2, h / 4, w / 4, h / 2));
		assertEquals(Arrays.asList("rendererTouchBegan(1, [0.25], [0.25], [9])",
				"rendererTouchMoved(1, [0.5], [0.5], [0.25], [0.25], [7])",
				"rendererTouchMoved(1, [0.5], [0.25], [0.5], [0.5], [7])",
				"rendererTouchEnded(1, [0.25], [0.5], [9])"), Engine.calls);
	}

	@Test
	public void tiltReachesTheEngineWhileResumed() {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Robolectric's sensor manager holds no accelerometer until one is added. It must be added
		// before launch, because the listener is checked right after resume.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		WMWActivity activity = launch();
		// The activity itself is the registered listener.
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));

		// The x, y and z values reach accelerometerChanged unchanged.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, -2, 9.75f }).build());
		assertEquals(Arrays.asList("accelerometerChanged(1.5, -2.0, 9.75)"), Engine.calls);
		// Pausing removes the listener, so tilt reaches the engine only while the activity is
		// resumed.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity, accelerometer));
	}

	@Test
	public void backKeyIsConsumedAndReported() {
		WMWActivity activity = launch();
		// Key down is consumed without a call; backKeyPressed is sent on key up.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList(), Engine.calls);
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("backKeyPressed()"), Engine.calls);

		Engine.reset();
		// Three calls 300 ms apart yield a single notifyEnableBackKey, and none within 699 ms
		// after the last call, so repeated calls do not each send one.
		for (int i = 0; i < 3; i++) {
			activity.delayBackpressEvent();
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper(699, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(), Engine.calls);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("notifyEnableBackKey()"), Engine.calls);
	}

	@Test
	public void focusReachesTheEngine() {
		launch();
		// setup() left no focus call in the log, and the two changes arrive in order as regained,
		// then lost.
		controller.windowFocusChanged(true).windowFocusChanged(false);
		assertEquals(Arrays.asList("onRegainedFocus()", "onLostFocus()"), Engine.calls);
	}

	@Test
	public void lowMemoryWhilePausedDropsPreservationUntilResume() {
		WMWView view = launch()._view;
		controller.pause();
		controller.get().onLowMemory();
		// Resuming turns preservation back on after low memory during the pause.
		controller.resume();
		assertTrue(view.getPreserveEGLContextOnPause());
		controller.get().onLowMemory();
		// Low memory while resumed leaves preservation set.
		assertTrue(view.getPreserveEGLContextOnPause());
		controller.pause();
		controller.get().onLowMemory();
		// Low memory while paused clears it, and no resume follows to restore it.
		assertFalse(view.getPreserveEGLContextOnPause());
	}

	@Test
	public void viewSizeIsAFractionOfTheLaidOutSize() {
		WMWView view = launch()._view;
		// Robolectric's surface holder drops the fixed size; this one keeps it.
		Point fixedSize = new Point();
		ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public void setFixedSize(int width, int height) {
				fixedSize.set(width, height);
			}
		});
		// Half the laid-out size must reach setFixedSize, compared with the integer halves of
		// width and height.
		view.setSizeAsPercentOfOriginal(0.5f);
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), fixedSize);
	}

	@Test
	public void storageReportsMountedSpaceAndRoot() {
		WMWRenderer renderer = launch()._view.getRenderer();
		File root = external("");
		// The arguments are block count, free blocks and available blocks. Free space is reported
		// as available blocks times block size, 250 × BLOCK_SIZE, not the 300 free blocks.
		ShadowStatFs.registerStats(root, 1000, 300, 250);
		assertTrue(renderer.isStorageAvailable());
		assertEquals(250L * ShadowStatFs.BLOCK_SIZE, renderer.getFreeSpaceSize());
		// The root path is the external storage directory's path.
		assertEquals(root.getPath(), renderer.getRootPath());
	}

	@Test
	public void unmountedStorageHasNoSpaceNorRoot() {
		WMWRenderer renderer = launch()._view.getRenderer();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
		// Read-only counts as unavailable even with stats registered, giving free space 0 and an
		// empty root path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(renderer.isStorageAvailable());
		assertEquals(0, renderer.getFreeSpaceSize());
		assertEquals("", renderer.getRootPath());
	}

	@Test
	public void reachabilityIsReportedUnreachable() {
		WMWActivity activity = launch();
		activity.requestNetworkConnectionTestForDoofAssets();
		activity.requestNetworkConnectionTestForAgentsAssets();
		activity.requestNetworkConnectionTestForTabHDAssets();
		activity.requestNetworkConnectionTest();
		// Each of the four requests reports no internet and no wifi, with no looper idling needed
		// before the check.
		assertEquals(Collections.nCopies(4, "notifyReachability(false, false)"), Engine.calls);
	}

	@Test
	public void linksOpenWithTheAppsViewAction() {
		WMWActivity activity = launch();
		// The static links are set after launch, so rateApp and goToWMWAppInStore read these
		// values.
		BaseActivity.RATE_LINK = "market://details?id=" + PKG;
		BaseActivity.WMW_APP_LINK = "https://example.com/wmw";
		activity.openURL("https://example.com/");
		activity.rateApp();
		activity.goToWMWAppInStore();
		// The host hands back the last started first.
		for (String url : new String[] { BaseActivity.WMW_APP_LINK, BaseActivity.RATE_LINK, "https://example.com/" }) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// The action is the app's package plus .intent.action.VIEW, not Intent.ACTION_VIEW.
			assertEquals("com.evtetec.wmp_int.fr.intent.action.VIEW", intent.getAction());
			assertEquals(url, intent.getDataString());
		}
	}

	@Test
	public void deviceTellsTabletsAndModel() {
		WMWActivity activity = launch();
		// Robolectric's default qualifiers give a normal-size screen, which is not a tablet.
		assertFalse(activity.isTablet(activity));
		// Both large and xlarge screen sizes count as tablets.
		RuntimeEnvironment.setQualifiers("+large");
		assertTrue(activity.isTablet(activity.getApplicationContext()));
		RuntimeEnvironment.setQualifiers("+xlarge");
		assertTrue(activity.isTablet(activity.getApplicationContext()));
		ShadowBuild.setModel("Tab 10");
		assertEquals("Tab 10", activity.getDeviceModelName());
	}

	@Test
	public void closeMovesTheTaskBackOnceUntilResumed() {
		WMWActivity activity = launch();
		activity.closeActivity();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Robolectric's flag stays set once raised, so it is cleared by reflection. This shows
		// that the second close does not move the task again until a pause and resume.
		ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
		activity.closeActivity();
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		controller.pause().resume();
		activity.closeActivity();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void deleteRemovesThePathWithItsContents() throws Exception {
		launch();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old");
		write(new File(dir, "inner/file.db"), "old");
		BaseActivity.deleteFiles(dir.getPath());
		// Deletion may finish after deleteFiles returns, so the test polls up to 100 times at 50
		// ms, five seconds in all, before asserting.
		for (int wait = 0; dir.exists() && wait < 100; wait++) {
			Thread.sleep(50);
		}
		assertFalse(dir.exists());
	}

	@Test
	public void cloudSaveIsHandedToAndAnsweredByTheEngine() {
		WMWActivity activity = launch();
		// With no data handed in yet, the engine answers no progress. After handleNewCloudData,
		// the same query answers progress, and each query reaches the engine.
		assertFalse(activity.javaGetPlayerHasMadeProgress());
		activity.javaHandleNewCloudData("level=12");
		assertTrue(activity.javaGetPlayerHasMadeProgress());
		assertEquals(Arrays.asList("getPlayerHasMadeProgress()", "handleNewCloudData(level=12)", "getPlayerHasMadeProgress()"), Engine.calls);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenCaptureReturnsTheFrameDrawnOnTheGlThread() throws Exception {
		// The capture is expected to be written here, on mounted external storage.
		File screenshot = external("screenshot.png");
		WMWRenderer renderer = launch()._view.getRenderer();
		// A 4 by 2 surface means an 8-pixel, 32-byte read.
		renderer.onSurfaceChanged(null, 4, 2);
		// A device that reads red pixels, as RGBA bytes.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				// As on a device, the buffer's position stays where it was.
				ByteBuffer pixels = ((ByteBuffer) args[6]).duplicate();
				while (pixels.hasRemaining()) {
					// Each put fills one pixel as R=0xFF, G=0, B=0, A=0xFF, which the bitmap reads
					// back as Color.RED.
					pixels.put(new byte[] { (byte) 0xFF, 0, 0, (byte) 0xFF });
				}
			}
			return null;
		});

		// getBitmapScreenCaptured waits for a drawn frame, so it runs on another thread while this
		// one plays the GL thread.
		Future<Bitmap> captured = Executors.newSingleThreadExecutor().submit(renderer::getBitmapScreenCaptured);
		// Waits until the capture request has set willCapture, so that the next drawn frame
		// performs the read.
		while (!(Boolean) ReflectionHelpers.getStaticField(WMWRenderer.class, "willCapture")) {
			Thread.sleep(10);
		}
		// The caller spins a while before the GL thread draws.
		Thread.sleep(500);
		// Drawing with the proxy GL fills the pixels and releases the waiting caller. The 10 s
		// bound keeps a missed handoff from hanging the test.
		renderer.onDrawFrame(gl);
		Bitmap bitmap = captured.get(10, TimeUnit.SECONDS);

		// Width, height and the opposite corners (0,0) and (3,1) are checked in one comparison.
		assertArrayEquals(new int[] { 4, 2, Color.RED, Color.RED }, new int[] { bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0), bitmap.getPixel(3, 1) });
		// The frame is also saved as screenshot.png on external storage.
		assertTrue(screenshot.isFile());
	}

}
