/*
 * Abstract drawable that keeps elevation, parent elevation and an overlay flag in one ShapeState;
 * updateZ only invalidates the drawable so it is drawn again.
 */
package app.util;

import android.graphics.drawable.Drawable;

/**
 * A background drawable whose shadow follows its elevation.
 */
public abstract class ShadowedDrawable extends Drawable
{
	public static class Overlay
	{
		public boolean enabled;
	}

	public static class ShapeState
	{
		public float elevation;
		public float parentElevation;
		public Overlay overlay;
	}

	public final ShapeState shapeState = new ShapeState();

	public void updateZ()
	{
		invalidateSelf();
	}
}
