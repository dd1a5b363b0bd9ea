package app.util;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Records the outline of a shape's corner or edge.
 */
public class PathRecorder
{
	public final Path path = new Path();

	public void reset(float startX, float startY)
	{
		path.reset();
		path.moveTo(startX, startY);
	}

	public void lineTo(float x, float y)
	{
		path.lineTo(x, y);
	}

	public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle)
	{
		path.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle, false);
	}
}
