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
 * One test a job of the app, each through WMWActivity as Robolectric launches it, its WMWView and
 * WMWRenderer, checked on what reaches the engine stand-in or what the host records.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private static final String PKG = "com.evtetec.wmp_int.fr";

	private ActivityController<WMWActivity> controller;

	@Before
	public void reset() {
		// The renderer's flags are static and outlive each test's app.
		ReflectionHelpers.setStaticField(WMWRenderer.class, "_alreadyStarted", false);
		ReflectionHelpers.setStaticField(WMWRenderer.class, "_rendererInicialised", false);
		WMWRenderer.mSavedBitmap = null;
		Constants.GOOGLE_BUILD = true;
		Engine.reset();
	}

	private WMWActivity launch() {
		controller = Robolectric.buildActivity(WMWActivity.class).setup();
		Engine.reset();
		return controller.get();
	}

	private static File external(String path) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void launchShowsTheViewAndStartsTheEngine() {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
		assertEquals(WMWActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

		WMWActivity activity = launch();
		assertEquals(activity._view, shadowOf(activity).getContentView());
		activity._view.getRenderer().onSurfaceCreated(null, null);
		assertEquals(Arrays.asList("rendererInit(" + activity.getApplicationInfo().sourceDir + ", " + activity.getFilesDir() + "/data/, " + activity + ", google)"), Engine.calls);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenCaptureReturnsTheFrameDrawnOnTheGlThread() throws Exception {
		File screenshot = external("screenshot.png");
		WMWRenderer renderer = launch()._view.getRenderer();
		renderer.onSurfaceChanged(null, 4, 2);
		// A device that reads red pixels, as RGBA bytes.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				// As on a device, the buffer's position stays where it was.
				ByteBuffer pixels = ((ByteBuffer) args[6]).duplicate();
				while (pixels.hasRemaining()) {
					pixels.put(new byte[] { (byte) 0xFF, 0, 0, (byte) 0xFF });
				}
			}
			return null;
		});

		Future<Bitmap> captured = Executors.newSingleThreadExecutor().submit(renderer::getBitmapScreenCaptured);
		while (!(Boolean) ReflectionHelpers.getStaticField(WMWRenderer.class, "willCapture")) {
			Thread.sleep(10);
		}
		// The caller spins a while before the GL thread draws.
		Thread.sleep(500);
		renderer.onDrawFrame(gl);
		Bitmap bitmap = captured.get(10, TimeUnit.SECONDS);

		assertArrayEquals(new int[] { 4, 2, Color.RED, Color.RED }, new int[] { bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0), bitmap.getPixel(3, 1) });
		assertTrue(screenshot.isFile());
	}

}
