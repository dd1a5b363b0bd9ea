/*
 * Holds the paints, path and color stops for drawing a shadow; setBaseColor derives start, middle
 * and end colors from one base color at falling alpha.
 */
package app.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public class ShadowPaint
{
	public static final float[] spotPositions = {0f, 0f, 0.5f, 1f};
	public static final float[] ambientPositions = {0f, 0.5f, 1f};

	/**
	 * Shared static arrays sized to match spotPositions and ambientPositions.
	 */
	public static final int[] spotColors = new int[4];
	public static final int[] ambientColors = new int[3];

	public int startColor;
	public int midColor;
	public int endColor;

	public final Paint fillPaint;
	public final Paint solidPaint;
	public final Paint cornerPaint;
	public final Path shadowPath = new Path();

	public ShadowPaint()
	{
		super();
		// Must run before solidPaint is built, since solidPaint takes startColor; a later
		// setBaseColor does not update solidPaint.
		setBaseColor(Color.BLACK);
		fillPaint = new Paint(Paint.DITHER_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		solidPaint = new Paint();
		solidPaint.setColor(startColor);

		cornerPaint = new Paint(fillPaint);
	}

	public void setBaseColor(final int baseColor)
	{
		// RGB of the base is kept; start gets alpha 0x44 (68 of 255), middle 20, end 0.
		startColor = ColorUtils.setAlphaComponent(baseColor, 0x44);
		midColor = ColorUtils.setAlphaComponent(baseColor, 20);
		endColor = ColorUtils.setAlphaComponent(baseColor, 0);
	}

}
