package app.compat;

import android.app.Activity;

/**
 * Posted to recreate an activity later. It does nothing once the activity is finishing.
 */
public class RecreateRunnable implements Runnable {
    public final Activity activity;

    public RecreateRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // fall back to the platform recreate when the helper did not handle it
        if (!this.activity.isFinishing() && !ActivityRecreator.recreate(this.activity)) {
            this.activity.recreate();
        }

    }
}
