/*
 * Mutable shadow settings for one card background; invalidateBounds does not read the rectangle
 * passed to it and only sets boundsDirty.
 */
package cardshadow;

import android.content.res.ColorStateList;
import android.graphics.Rect;

/**
 * Shadow settings of one card background.
 */
public class ChipShadowState
{
	public float shadowRadius;
	public float cornerRadius;
	public boolean insetForPadding;
	public boolean insetForCorners;
	public boolean boundsDirty;
	public ColorStateList tint;

	public void invalidateBounds(Rect bounds)
	{
		boundsDirty = true;
	}
}
