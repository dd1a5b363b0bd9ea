package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.util.ViewHelper;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * An extension of {@link AppCompatCheckBox} that aligns its appearance with the Material
 * Components guidelines.
 */
public class MaterialCheckBox extends AppCompatCheckBox {
        /**
         * The default style resource to apply to this view.
         */
        public static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
        /**
         * Built on first use by getMaterialThemeColorsTintList and reused afterwards. Theme
         * attribute changes after that first call are not picked up.
         */
        public ColorStateList materialThemeTintList;
        /**
         * Row order must match the colors array built below, index by index. A negative id means
         * the state must be absent. ColorStateList takes the first row that matches.
         */
        public static final int[][] stateListColors = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr
            .state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr
            .state_enabled, -android.R.attr.state_checked}};
        public boolean useMaterialThemeColors;

        /**
         * <p>Constructor for MaterialCheckBox.</p>
         *
         * @param context The context.
         * @param attrs   The attributes of the XML tag that is inflating the view.
         */
        public MaterialCheckBox(final Context context, final AttributeSet attrs) {
                // The context is wrapped before super so the default style's theme applies to this
                // view. getContext() below then returns the wrapped context.
                super(MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle, defStyleRes), attrs, R.attr.checkboxStyle);

                final Context context1 = getContext();

                // Attributes are read through the wrapped context, so they resolve against the
                // same theme as the view.
                final TypedArray array = ThemeEnforcement.obtainStyledAttributes(context1, attrs, R.styleable.MaterialCheckBox, R.attr.checkboxStyle, defStyleRes);

                // A tint is set only when XML gives one, so an existing tint is otherwise left in
                // place.
                if(array.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
                        setButtonTintList(MaterialResources.getColorStateList(context1, array, R.styleable.MaterialCheckBox_buttonTint));
                }

                useMaterialThemeColors = array.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
                // The array must not be read after it is recycled, so this comes after the last
                // read.
                array.recycle();
        }

        @Override
        public void onAttachedToWindow() {
                super.onAttachedToWindow();

                // Theme colors are applied only while no button tint is set. A tint from XML or
                // from code therefore wins.
                if(useMaterialThemeColors && getButtonTintList() == null) {
                        setUseMaterialThemeColors(true);
                }
        }

        /**
         * If set to true, this view will apply a default theme tint that's based on the
         * colorControlActivated, colorSurface, and colorOnSurface theme attributes. Defaults to
         * false.
         *
         * <p>Note: this method will override tint that was set by {@link #setButtonTintList(ColorStateList)}
         * as needed.
         *
         * @param useMaterialThemeColors true if this view should use default theme colors, or false
         *                               if it shouldn't.
         */
        public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
                this.useMaterialThemeColors = useMaterialThemeColors;

                if(useMaterialThemeColors) {
                        setButtonTintList(getMaterialThemeColorsTintList());
                } else {
                        // Passing false clears any tint, including one set earlier with
                        // setButtonTintList.
                        setButtonTintList(null);
                }
        }

        private ColorStateList getMaterialThemeColorsTintList() {
                if(materialThemeTintList == null) {
                        final int[][] states = stateListColors;
                        final int[] colors = new int[states.length];

                        final int materialColorBlendedMain = ViewHelper.resolveColorOrThrow(MaterialCheckBox.this, R.attr.colorControlActivated);
                        final int materialColorSurface = ViewHelper.resolveColorOrThrow(MaterialCheckBox.this, R.attr.colorSurface);
                        final int materialColorOnSurface = ViewHelper.resolveColorOrThrow(MaterialCheckBox.this, R.attr.colorOnSurface);

                        // Indices 0 to 3 follow the rows of stateListColors. Checked and enabled
                        // uses colorControlActivated at ratio 1. Unchecked and enabled uses
                        // onSurface at .54. Both disabled rows use .38.
                        colors[0] = ViewHelper.layerColor(materialColorSurface, materialColorBlendedMain, 1);
                        colors[1] = ViewHelper.layerColor(materialColorSurface, materialColorOnSurface, .54F);
                        colors[2] = ViewHelper.layerColor(materialColorSurface, materialColorOnSurface, .38f);
                        colors[3] = ViewHelper.layerColor(materialColorSurface, materialColorOnSurface, .38f);

                        materialThemeTintList = new ColorStateList(states, colors);
                }

                return materialThemeTintList;
        }
}
