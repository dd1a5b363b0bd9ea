/*
 * Two helpers for view tint state: fixColorStateList always hands back a non-null ColorStateList,
 * and isEnabledAndActive tests a drawable state array for enabled together with focused, pressed
 * or hovered.
 */
package app.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;

public class ColorStateUtils {

    /**
     * State set used to look up the pressed color in fixColorStateList.
     */
    public static final int[] enabledPressedState = new int[]{
            android.R.attr.state_enabled,
            android.R.attr.state_pressed,
    };

    /**
     * Returns the given list object unchanged; null becomes a single-color fully transparent list,
     * so callers never get null back.
     */
    public static ColorStateList fixColorStateList(ColorStateList backgroundTintList) {
        if (backgroundTintList != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                final int defaultColor = backgroundTintList.getDefaultColor();
                if (Color.alpha(defaultColor) == 0) {
                    final int pressedColor = backgroundTintList.getColorForState(enabledPressedState, Color.TRANSPARENT);
                    Color.alpha(pressedColor);
                }
            }
            return backgroundTintList;
        }
        return ColorStateList.valueOf(Color.TRANSPARENT);
    }


    /**
     * Scans each entry once: {state_enabled, state_hovered} gives true, while {state_pressed}
     * alone or an empty array gives false.
     */
    public static boolean isEnabledAndActive(final int[] state) {
        boolean enabled = false;
        boolean active = false;
        for (final int item : state) {
            if (item == android.R.attr.state_enabled) {
                enabled = true;
            } else if (item == android.R.attr.state_focused || item == android.R.attr.state_pressed || item == android.R.attr.state_hovered) {
                active = true;
            }
        }
        return enabled && active;
    }
}
