/*
 * Draws a corner as one straight line between two points at distance radius·interpolation, with
 * angle setting where the line ends.
 */
package app.util;

import com.google.android.material.shape.ShapePath;

/**
 * A corner drawn as a straight cut.
 */
public class CutCorner extends ViewHelper
{
	@Override
	public void drawCorner(ShapePath path, float angle, float interpolation, float radius)
	{
		path.reset(0, radius * interpolation);
		// For angle 90 the end point is (radius·interpolation, 0), so the cut runs from the left
		// edge straight to the top edge.
		path.lineTo((float) (Math.sin(Math.toRadians(angle)) * radius * interpolation),
				(float) (Math.sin(Math.toRadians(90 - angle)) * radius * interpolation));
	}
}
