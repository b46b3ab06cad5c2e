/*
 * Stand-in for the native game engine (libraries fmodex and wmw), which cannot be had here. It is
 * no engine: ShadowBaseActivity and ShadowWMWRenderer hand it each native call that the Java
 * layer makes, and it keeps them in order, with their arguments, for the start and the tests.
 * It keeps the cloud data that it is handed, so that it can answer for it.
 */
package wmw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Engine {
	/** Each call as name(arg, arg, ...), in the order that it arrived. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static String savedData;

	public static void reset() {
		calls.clear();
		savedData = null;
	}

	static void call(String name, Object... args) {
		StringBuilder text = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			text.append(i > 0 ? ", " : "").append(args[i]);
		}
		calls.add(text.append(')').toString());
	}

	/** The first count entries of a touch array. */
	static String first(float[] values, int count) {
		return Arrays.toString(Arrays.copyOf(values, count));
	}

	static String first(int[] values, int count) {
		return Arrays.toString(Arrays.copyOf(values, count));
	}

	/** Keeps the saved data, and answers whether there was any to keep. */
	static boolean takeCloudData(String data) {
		if (data == null || data.isEmpty()) {
			return false;
		}
		savedData = data;
		return true;
	}

	static boolean holdsCloudData() {
		return savedData != null;
	}

}
