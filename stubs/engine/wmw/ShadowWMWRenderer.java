/*
 * Part of the engine stand-in (see Engine): the native methods of WMWRenderer that the Java layer
 * calls, each handed on to Engine. No frame is drawn.
 */
package wmw;

import android.content.Context;

import com.evtetec.common.WMWRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WMWRenderer.class)
public class ShadowWMWRenderer {

	@Implementation
	protected void rendererInit(String apkPath, String dataPath, Context contextRef, String SKUMarket) {
		Engine.call("rendererInit", apkPath, dataPath, contextRef, SKUMarket);
	}

	@Implementation
	protected void rendererReloadContextData() {
		Engine.call("rendererReloadContextData");
	}

	@Implementation
	protected void rendererResized(int width, int height) {
		Engine.call("rendererResized", width, height);
	}

	@Implementation
	protected void notifyScreenResized(int width, int height) {
		Engine.call("notifyScreenResized", width, height);
	}

	@Implementation
	protected void rendererDrawFrame() {
		Engine.call("rendererDrawFrame");
	}

	@Implementation
	protected void rendererTouchBegan(int touchCount, float[] x, float[] y, int[] identifiers) {
		// Only the first touchCount entries of each array are recorded, so Arrays.copyOf pads an
		// array shorter than the count with zeros and throws on a negative count.
		Engine.call("rendererTouchBegan", touchCount, Engine.first(x, touchCount), Engine.first(y, touchCount), Engine.first(identifiers, touchCount));
	}

	@Implementation
	protected void rendererTouchMoved(int touchCount, float[] x, float[] y, float[] prevX, float[] prevY, int[] identifiers) {
		Engine.call("rendererTouchMoved", touchCount, Engine.first(x, touchCount), Engine.first(y, touchCount), Engine.first(prevX, touchCount), Engine.first(prevY, touchCount), Engine.first(identifiers, touchCount));
	}

	@Implementation
	protected void rendererTouchEnded(int touchCount, float[] x, float[] y, int[] identifiers) {
		Engine.call("rendererTouchEnded", touchCount, Engine.first(x, touchCount), Engine.first(y, touchCount), Engine.first(identifiers, touchCount));
	}

}
