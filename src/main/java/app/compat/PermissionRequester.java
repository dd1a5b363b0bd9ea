/*
 * Checks a permission request, notifies the activity, then hands the request to the platform. The
 * activity must implement PermissionCallback, or the cast throws ClassCastException.
 */
package app.compat;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class PermissionRequester extends ContextCompat {

    public static final int DEFAULT_REQUEST_CODE = 0;


    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String p : permissions) {
            // A single null or empty entry rejects the whole request before either the callback or
            // the platform call happens.
            if (TextUtils.isEmpty(p)) {
                throw new IllegalArgumentException("Permission request for permissions "
                        + Arrays.toString(permissions) + " must not contain null or empty values");
            }
        }

        ((PermissionCallback) activity).onPermissionsRequested(requestCode);
        // Runs after the callback, so the activity has recorded the request code before the
        // platform request starts.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Callback interface to get notified when
     * {@link Activity#requestPermissions(String[], int)}} is called.
     */
    public interface PermissionCallback {
        /**
         * Called when {@link Activity#requestPermissions(String[], int)} is called.
         */
        void onPermissionsRequested(int requestCode);
    }

}
