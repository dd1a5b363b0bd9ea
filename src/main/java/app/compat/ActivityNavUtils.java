/*
 * Finds the parent of an activity, first from the manifest's parentActivityName and then from an
 * "android.support.PARENT_ACTIVITY" meta-data entry, and builds an Intent that targets it. Both
 * intent builders call getParentActivityName twice: once on the starting component to find its
 * parent, then on that parent. A parent with no parent of its own gets a launcher-style intent
 * from makeMainActivity, and any other parent gets a plain component intent.
 */
package app.compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ActivityNavUtils {
    public static Intent getParentIntent(Activity activity) {
        Intent parentIntent;
        // The platform's own parent intent is preferred, and the package manager lookup runs only
        // when it returns null.
        if((parentIntent = activity.getParentActivityIntent()) != null) {
            return parentIntent;
        } else {
            String parentName;
            try {
                parentName = getParentActivityName(activity, activity.getComponentName());
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure on the activity's own component is rethrown unchecked, while a
                // failure on the parent below just yields null.
                throw new IllegalArgumentException(e);
            }

            if(parentName == null) {
                return null;
            } else {
                ComponentName target = new ComponentName(activity, parentName);

                try {
                    // For example, activity A with parent B, where B declares no parent, gives
                    // makeMainActivity(B). If B has parent C, the result is an Intent aimed only
                    // at B.
                    return getParentActivityName(activity, target) == null?Intent.makeMainActivity(target):(new Intent()).setComponent(target);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        }
    }

    public static Intent getParentIntentFromComponent(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
        String parentName;
        if((parentName = getParentActivityName(context, component)) == null) {
            return null;
        } else {
            // The parent is resolved in the package of the given component, not the caller's
            // context, so components of other packages keep their own package.
            ComponentName target = new ComponentName(component.getPackageName(), parentName);
            return getParentActivityName(context, target) == null?Intent.makeMainActivity(target):(new Intent()).setComponent(target);
        }
    }

    public static String getParentActivityName(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        int sdkInt = Build.VERSION.SDK_INT;
        // meta-data and disabled components, widened on newer platforms
        int flags = PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS;
        // From N the disabled flag is replaced and both direct-boot flags are added, so the lookup
        // finds the activity whatever its direct-boot awareness. Q adds MATCH_DIRECT_BOOT_AUTO on
        // top.
        if (sdkInt >= Build.VERSION_CODES.N) {
            flags = PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS
                    | PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            flags |= PackageManager.MATCH_DIRECT_BOOT_AUTO;
        }

        // Throws NameNotFoundException for an unknown component, which callers either propagate or
        // convert.
        ActivityInfo activityInfo = packageManager.getActivityInfo(component, flags);
        String parentName;
        // The manifest attribute wins, and meta-data is consulted only when it is absent.
        if(activityInfo.parentActivityName != null) {
            parentName = activityInfo.parentActivityName;
        } else if(activityInfo.metaData == null) {
            parentName = null;
        } else {
            parentName = activityInfo.metaData.getString("android.support.PARENT_ACTIVITY");
            if(parentName == null) {
                parentName = null;
            } else {
                // A relative name like ".Settings" gets the context package name prepended.
                if(parentName.charAt(0) == '.') {
                    parentName = context.getPackageName() + parentName;
                }

            }
        }
        return parentName;
    }
}
