/*
 * Draws a corner as an arc of a circle whose radius is radius·interpolation.
 */
package app.util;

import com.google.android.material.shape.ShapePath;

/**
 * A corner drawn as a quarter circle.
 */
public class RoundedCorner extends ViewHelper
{
	@Override
	public void drawCorner(ShapePath path, float angle, float interpolation, float radius)
	{
		path.reset(0, radius * interpolation);
		// The arc's box has centre (r·i, r·i), so start angle 180 is the point (0, r·i) where
		// reset placed the path.
		path.addArc(0, 0, 2 * radius * interpolation, 2 * radius * interpolation, 180, angle);
	}
}
