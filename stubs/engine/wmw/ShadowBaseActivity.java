/*
 * Part of the engine stand-in (see Engine): the native methods of BaseActivity that the Java layer
 * calls, each handed on to Engine. Robolectric needs a shadow of an activity to be a ShadowActivity.
 */
package wmw;

import com.evtetec.common.BaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {

	@Implementation
	protected void notifyAddObbFilePathToFileManager(String batch_path) {
		Engine.call("notifyAddObbFilePathToFileManager", batch_path);
	}

	@Implementation
	protected void accelerometerChanged(float valX, float valY, float valZ) {
		Engine.call("accelerometerChanged", valX, valY, valZ);
	}

	@Implementation
	protected void backKeyPressed() {
		Engine.call("backKeyPressed");
	}

	@Implementation
	protected void notifyReachability(boolean hasInternet, boolean hasWifi) {
		Engine.call("notifyReachability", hasInternet, hasWifi);
	}

	@Implementation
	protected void notifyEnableBackKey() {
		Engine.call("notifyEnableBackKey");
	}

	@Implementation
	protected boolean handleNewCloudData(String saved_data) {
		Engine.call("handleNewCloudData", saved_data);
		return Engine.takeCloudData(saved_data);
	}

	@Implementation
	protected boolean getPlayerHasMadeProgress() {
		Engine.call("getPlayerHasMadeProgress");
		return Engine.holdsCloudData();
	}

	@Implementation
	protected void onLostFocus() {
		Engine.call("onLostFocus");
	}

	@Implementation
	protected void onRegainedFocus() {
		Engine.call("onRegainedFocus");
	}

}
