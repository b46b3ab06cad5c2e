/*
 * Renders through a GLSurfaceView by handing each frame, resize and surface creation to the native
 * engine, and captures the screen on request. On the first surface creation in the process it
 * finds the APK and data paths, moves external .db files into internal storage, reads the
 * SKUMarket meta-data and calls rendererInit; later creations only reload context data. A capture
 * is requested by setting willCapture; the next onDrawFrame reads the pixels on the GL thread,
 * stores the bitmap in the static mSavedBitmap and writes screenshot.png. The static flags are
 * shared by every instance, so engine initialisation happens once per process.
 */
package com.evtetec.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WMWRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static, so both flags outlive a renderer instance; a new renderer in the same process takes
	 * the reload and resize-notify paths.
	 */
	private static boolean _rendererInicialised = false;
	private static boolean _alreadyStarted = false;
	private Context _context;
	private String _activityPackageName;

	/**********************/
	/*** Screen Capture ***/
	private int width;
	private int height;
	/**
	 * Static and volatile because it is set from a caller's thread and read on the GL thread in
	 * onDrawFrame.
	 */
	private static volatile boolean willCapture = false;
	private volatile boolean error = false;
	/**
	 * Holds the latest capture; every new request recycles the previous bitmap before asking for
	 * another.
	 */
	public static volatile Bitmap mSavedBitmap;

	protected boolean _useExternalStorage = true;

	static {
		// Makes the native methods resolvable even if this class is initialised before
		// BaseActivity.
		System.loadLibrary("wmw");
	}

	public WMWRenderer(Context contextRef, String activityPackageName) {
		_context = contextRef;
		_activityPackageName = activityPackageName;
	}

	public void onDrawFrame(GL10 gl) {
		// The engine draws first, so a capture taken below holds this frame's pixels.
		rendererDrawFrame();

		/**********************/
		/*** Screen Capture ***/
		if (willCapture) {
			// The flag is cleared before capturing, so one request yields exactly one capture.
			synchronized (_context) {
				willCapture = false;
			}

			// run() is called directly rather than start(), so the capture executes on the GL
			// thread, where the context that glReadPixels needs is current.
			new ScreenCaptureThread(gl).run();

		}

	}

	class ScreenCaptureThread extends Thread {
		private GL10 gl;

		public ScreenCaptureThread(GL10 gl) {
			this.gl = gl;
		}

		public void run() {
			savePixels(0, 0, width, height, gl);
		}

	}

	/**********************/
	/*** Screen Capture ***/
	public Bitmap getBitmapScreenCaptured() {
		// Recycles the old bitmap, clears error and raises the request flag under the same lock
		// that onDrawFrame uses to clear it.
		synchronized (_context) {
			// Don't let mSavedBitmap hold the screen capture. Recycle it.
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			error = false;
			willCapture = true;

		}
		// Spins until savePixels on the GL thread sets mSavedBitmap or error; called from the GL
		// thread itself it would never return, because the next onDrawFrame could not run.
		while (mSavedBitmap == null && !error) {
			// Wait save pixels to have the Bitmap ready
		}
		return mSavedBitmap;
	}

	/**
	 * Makes the same request as getBitmapScreenCaptured without waiting; the result shows up later
	 * in mSavedBitmap.
	 */
	public void screenCaptured() {
		synchronized (_context) {
			// Don't let mSavedBitmap hold the screen capture. Recycle it.
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			error = false;
			willCapture = true;
		}
	}

	private void savePixels(int x, int y, int w, int h, GL10 gl) {

		// Setting error lets a caller waiting in getBitmapScreenCaptured return, with null.
		if (gl == null) {
			error = true;
			return;
		}

		// Release mSavedBitmap before create a new one
		synchronized (this) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
		}

		try {
			// One int per pixel and four bytes per pixel: a 1280x720 surface needs 921,600 ints
			// and a 3,686,400-byte direct buffer.
			int bitmapBuffer[] = new int[w * h];

			ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(w * h * 4); // Allocate one byte a channel (4) of 1 pixel
			// Native order lets asIntBuffer read each group of four RGBA bytes as one int in the
			// platform's order.
			pixelBuffer.order(ByteOrder.nativeOrder());

			// OpenGL returns rows starting from the bottom of the surface.
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

			// Copy buffer bytes to integer buffer
			pixelBuffer.asIntBuffer().get(bitmapBuffer);

			// Create the Bitmap from the pixels array, flipped vertically
			Bitmap finalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// Offset length - w starts at the last row and stride -w walks upward, flipping the
			// image: with w = 4 and h = 3 the offset is 8, so GL row 2 becomes bitmap row 0.
			finalBitmap.setPixels(bitmapBuffer, bitmapBuffer.length - w, -w, 0, 0, w, h);

			// Swap red and blue in the RGB_565 pixels
			short shortBuffer[] = new short[w * h];
			ShortBuffer shortBitmapBuffer = ShortBuffer.wrap(shortBuffer);
			finalBitmap.copyPixelsToBuffer(shortBitmapBuffer);
			short pixel;
			for (int buffer_index = 0; buffer_index < shortBuffer.length; buffer_index++) {
				pixel = shortBuffer[buffer_index];
				// blue occupies the last 5 bits
				// red occupies the first 5 bits
				// whereas green occupies the middle 6 bits
				shortBuffer[buffer_index] = (short) (((pixel & 0x001F) << 11) | (pixel & 0x07E0) | ((pixel & 0xF800) >> 11));
			}
			// copyPixelsToBuffer left the position at the end, and copyPixelsFromBuffer reads from
			// the current position.
			shortBitmapBuffer.rewind();
			finalBitmap.copyPixelsFromBuffer(shortBitmapBuffer);

			// Published before the PNG is written, so a waiting caller can return while the file
			// is still being saved.
			mSavedBitmap = finalBitmap;

			// Also save the screenshot on the device
			try {
				String fullpath = Environment.getExternalStorageDirectory().getPath();
				if (new File(fullpath).exists()) {
					File screenShot = new File(fullpath + "/screenshot.png");

					if (screenShot.exists()) {
						screenShot.delete();
					}

					if (Constants.LOGGING)
						Log.i("", "**screenshot SAVED at " + fullpath + "/screenshot.png");
					// PNG is lossless, so the quality value 100 has no effect; an older file was
					// deleted above, so this writes a fresh one.
					try (FileOutputStream fos = new FileOutputStream(fullpath + "/screenshot.png")) {
						finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					}
				} else {
					error = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			// Any exception before mSavedBitmap is set ends a caller's wait with error set.
			error = true;
			e.printStackTrace();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The first size in the process goes to rendererResized and later ones to
		// notifyScreenResized; both branches store the size that savePixels uses.
		if (!_rendererInicialised) {
			// Inform the renderer that the context is ready
			_rendererInicialised = true;
			rendererResized(width, height);

			this.width = width;
			this.height = height;
		} else {
			notifyScreenResized(width, height);

			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Only MEDIA_MOUNTED (readable and writable) counts; a read-only mount returns false.
	 */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			//Can read and write in userSpace
			mExternalStorageAvailable = true;
		} else {
			return false;
		}
		return mExternalStorageAvailable;
	}

	public static long getFreeSpaceSize() {
		long free_space_size = 0;

		if (!isStorageAvailable())
			return free_space_size;

		File path = Environment.getExternalStorageDirectory();
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			//Calculate current size available
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are long, so the product does not overflow int: 1,000 available blocks
			// of 4,096 bytes give 4,096,000. Unavailable storage yields 0.
			free_space_size = availableBlocks * blockSize;
		}

		return free_space_size;
	}

	public static String getRootPath() {
		// Returns an empty string when storage is not mounted read-write.
		if (!isStorageAvailable())
			return "";

		File root = Environment.getExternalStorageDirectory();
		return root.getPath();
	}

	private native void rendererDrawFrame();

	public native void rendererTouchBegan(int touchCount, float[] x, float[] y, int[] identifiers);

	public native void rendererTouchMoved(int touchCount, float[] x, float[] y, float[] prevX, float[] prevY, int[] identifiers);

	public native void rendererTouchEnded(int touchCount, float[] x, float[] y, int[] identifiers);

	private native void rendererInit(String apkPath, String dataPath, Context contextRef, String SKUMarket);

	private native void rendererReloadContextData();

	private native void rendererResized(int width, int height);

	private native void notifyScreenResized(int width, int height);

	/**
	 * Always returns the internal files/data/ path. If that directory already holds any entry it
	 * is returned at once; otherwise files under external Android/data/<package>/files whose names
	 * contain .db are copied into it.
	 */
	public String getAppDataPath(String packageName) {
		String extDataPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/files";
		String appPathName = _context.getFilesDir().toString();
		String obpPathData = appPathName + "/data/";

		// check for file on the APP/DATA PATH
		File fileObpDatadir = new File(obpPathData);
		if (fileObpDatadir.exists()) {
			File[] listFile = fileObpDatadir.listFiles();
			if (listFile.length > 0) {
				for (int i = 0; i < listFile.length; i++) {
					listFile[i].getAbsolutePath();
					listFile[i].getName();
				}
				return obpPathData;
			}
		}

		// copy files to APP/DATA forder
		try {
			File datadir = new File(extDataPath);
			File[] listFile = datadir.listFiles();
			if (datadir.exists()) {
				// Check for external files
				if (listFile.length > 0) {
					for (int i = 0; i < listFile.length; i++) {
						String inputFilename = listFile[i].getAbsolutePath();
						String inputFileName = listFile[i].getName();
						// if we have files then we'll copy them into internal memory
						if (inputFileName.contains(".db")) {
							File obpdatadir = new File(obpPathData);
							boolean mk = false;
							if (!obpdatadir.exists()) {
								mk = obpdatadir.mkdirs();
							} else {
								mk = true;
							}
							// If the directory cannot be created, the file stays in external
							// storage.
							if (mk) {
								// Delete the external copy once it is copied
								if (copyfile(_context, inputFilename, obpPathData + inputFileName))
									listFile[i].delete();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obpPathData;
	}

	/**
	 * Copies in 1 KB chunks and returns true only when both streams open and every byte is
	 * written; on an IOException it returns false and a partly written destination may remain.
	 */
	private boolean copyfile(Context context, String oldPath, String newPath) {
		_context.getApplicationContext();
		boolean state = false;

		try {
			File oldfile = new File(oldPath);
			File newfile = new File(newPath);
			try (InputStream fileinputstream = new FileInputStream(oldfile);
					OutputStream out = new FileOutputStream(newfile)) {

				byte[] buffer = new byte[1024];
				int read;
				// read returns -1 at end of file, which ends the loop.
				while ((read = fileinputstream.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
			Log.i("", "***file copied: " + newPath);

			state = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * The first call in the process initialises the engine; later calls, made when GLSurfaceView
	 * recreates its EGL context, only ask the engine to reload context data.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.e("WMWRenderer", "SURFACE_CREATED!!!");

		if (!_alreadyStarted) {
			_alreadyStarted = true;

			String sourceDir = "";
			String dataDir = "";

			// Get APK path
			PackageManager pm = _context.getPackageManager();
			ApplicationInfo info;
			try {
				// If this lookup fails, both paths reach rendererInit as empty strings.
				info = pm.getApplicationInfo(_activityPackageName, 0);
				sourceDir = info.sourceDir;
				dataDir = info.dataDir;
			} catch (Exception ex) {
			}

			File file = null;

			String expPath;
			expPath = getAppDataPath(_activityPackageName);

			try {
				file = new File(expPath);
				System.out.println("WMWRenderer: " + file.toString());

				file.mkdirs();

				// A .nomedia file tells the Android media scanner to skip this directory;
				// createNewFile leaves an existing one untouched.
				File nomediaFile = new File(expPath + "/.nomedia");
				nomediaFile.createNewFile();
			} catch (IOException ex) {
				System.out.println("exp file wasn't created: " + ex.toString());
			}

			PackageManager manager = _context.getPackageManager();
			ApplicationInfo applicationInfo;
			String skuMarket = "google";
			try { /*** Figure out which store we're being compiled for ***/
				// _context must be a BaseActivity here; any other Context throws
				// ClassCastException, which this catch does not handle.
				applicationInfo = manager.getApplicationInfo(((BaseActivity) _context).getComponentName().getPackageName(), PackageManager.GET_META_DATA);
				// The manifest must supply an SKUMarket string; a value other than google,
				// compared case-insensitively, clears Constants.GOOGLE_BUILD.
				skuMarket = applicationInfo.metaData.getString("SKUMarket");

				if (!(skuMarket.toLowerCase().equals("google"))) {
					Constants.GOOGLE_BUILD =false;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				skuMarket = "google";
			}
			
			rendererInit(sourceDir, expPath, _context, skuMarket); /*** The engine is told which store this build targets. ***/

		} else {
			Log.e("WMWRenderer", "Calling rendererReloadContextData()");
			// Called on surface re-creation because the engine was already initialised by an
			// earlier call.
			rendererReloadContextData();
		}
	}
}
