/*
 * A radio button that can tint its button with colors taken from the theme. The constructor wraps
 * the context with the theme overlay and reads the useMaterialThemeColors attribute. When the view
 * is attached with that flag on and no tint given, it applies a tint list that is built on first
 * use and then cached.
 */
package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.util.ViewHelper;

import com.google.android.material.R;

public class MaterialRadioButton  extends AppCompatRadioButton {
   public static final int DEFAULT_STYLE = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

   /**
    * Rows in order: enabled and checked, enabled and unchecked, disabled and checked, disabled and
    * unchecked; a negative id means that state is absent, and each row matches a slot in the
    * colors array below.
    */
   public static final int[][] CHECKED_STATES = new int[][]{
           {android.R.attr.state_enabled, android.R.attr.state_checked},
         { android.R.attr.state_enabled,
            -android.R.attr.state_checked},
          {-android.R.attr.state_enabled,
            android.R.attr.state_checked},
            {-android.R.attr.state_enabled,
            -android.R.attr.state_checked}};

   /**
    * Built lazily on the first call and reused afterwards, so colors resolved once are not
    * resolved again.
    */
   public ColorStateList tintList;
   public boolean useMaterialThemeColors;
   public MaterialRadioButton(Context context, AttributeSet attrs) {
      super(MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, DEFAULT_STYLE), attrs, R.attr.radioButtonStyle);
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(
              this.getContext(), attrs, R.styleable.MaterialRadioButton, R.attr.radioButtonStyle, DEFAULT_STYLE);
      this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
      // The TypedArray is released as soon as the flag has been read.
      attributes.recycle();
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.tintList == null) {
         int activatedColor = ViewHelper.resolveColorOrThrow(this, R.attr.colorControlActivated);
         int onSurfaceColor = ViewHelper.resolveColorOrThrow(this, R.attr.colorOnSurface);
         int surfaceColor = ViewHelper.resolveColorOrThrow(this, R.attr.colorSurface);
         int[][] states = CHECKED_STATES;
         int[] colors = new int[states.length];
         // Enabled and checked uses the activated color at 1.0; enabled and unchecked uses the
         // on-surface color at 0.54; both disabled states use it at 0.38. Each is combined with
         // the surface color through ViewHelper.layerColor.
         colors[0] = ViewHelper.layerColor(surfaceColor, activatedColor, 1.0F);
         colors[1] = ViewHelper.layerColor(surfaceColor, onSurfaceColor, 0.54F);
         colors[2] = ViewHelper.layerColor(surfaceColor, onSurfaceColor, 0.38F);
         colors[3] = ViewHelper.layerColor(surfaceColor, onSurfaceColor, 0.38F);
         this.tintList = new ColorStateList(states, colors);
      }

      return this.tintList;
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Checking for an existing tint keeps any tint set before attach instead of replacing it.
      if (this.useMaterialThemeColors && this.getButtonTintList() == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         this.setButtonTintList(this.getMaterialThemeColorsTintList());
      } else {
         // Turning the flag off clears the button tint rather than restoring an earlier one.
         this.setButtonTintList(null);
      }

   }
}
