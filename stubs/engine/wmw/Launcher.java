/*
 * The start, not one of the tests: it plays the host's part. It launches the manifest's launcher
 * activity in Robolectric with the engine stand-in (created, started, resumed, given window
 * focus), plays the GL thread's part on the view's renderer (surface created and sized, frames
 * drawn), takes focus away, pauses and ends the activity, and
 * prints every call that reached the engine, in order. Run with: mvn test-compile exec:java
 */
package wmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		// The GL surface's thread never ends by itself, so the start ends the process.
		System.exit(junit.run(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).setup();

		WMWView view = (WMWView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		WMWRenderer renderer = view.getRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		// As on a device, the window has focus once its first frame is drawn.
		renderer.onDrawFrame(null);
		controller.windowFocusChanged(true);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		controller.windowFocusChanged(false).pause().stop().destroy();

		System.out.println("Calls that reached the engine:");
		for (String call : Engine.calls) {
			System.out.println(call);
		}
	}

}
