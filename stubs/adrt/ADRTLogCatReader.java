package adrt;

import android.content.Context;

/**
 * Stand-in for the debug hook that an on-device IDE puts into the apps it builds: the real one
 * streams the app's log to the IDE named by the package. Here there is no IDE, so it does nothing.
 */
public class ADRTLogCatReader {
	public static void onContext(Context context, String idePackage) {
	}
}
