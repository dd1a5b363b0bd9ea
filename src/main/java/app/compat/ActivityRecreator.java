package app.compat;

import android.app.Activity;

/**
 * Recreates an activity on platforms whose own recreate() needs help.
 */
final class ActivityRecreator {
    /**
     * Returns true when the activity was recreated here. This app's platforms recreate an
     * activity correctly themselves, so the caller's {@link Activity#recreate()} is used.
     */
    static boolean recreate(Activity activity) {
        return false;
    }
}
