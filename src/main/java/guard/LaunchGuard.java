/*
 * Holds one process-wide record of the last Activity let through, kept by weak reference so the
 * record does not keep that Activity alive.
 */
package guard;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

// Lets one Main live at a time: Splash starts Main on every onCreate, so a re-created Splash would stack a second one
public final class LaunchGuard {
    private static final LaunchGuard instance = new LaunchGuard();

    private WeakReference<Activity> launched = new WeakReference<>(null);

    public static LaunchGuard getInstance() {
        return instance;
    }

    /**
     * Returns true only while a different recorded Activity is neither finishing nor destroyed;
     * otherwise it records the caller and returns false, so the same Activity asking twice is let
     * through. The context must be an Activity, since it is cast when recorded.
     */
    public synchronized boolean isBlocked(Context context) {
        Activity earlier = launched.get();
        if (earlier != null && earlier != context && !earlier.isFinishing() && !earlier.isDestroyed()) {
            return true;
        }
        launched = new WeakReference<>((Activity) context);
        return false;
    }
}
