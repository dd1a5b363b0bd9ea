/*
 * Computes the padding a card shadow needs, with vertical padding 1.5 times the shadow radius, and
 * adding for a rounded corner the part outside its 45° point when asked.
 */
package cardshadow;

/**
 * Padding that a card shadow needs around the card.
 */
public class ShadowMath
{
	private static final float SHADOW_MULTIPLIER = 1.5f;
	private static final double COS_45 = Math.cos(Math.toRadians(45));

	public static float horizontalPadding(float shadowRadius, float cornerRadius, boolean addPaddingForCorners)
	{
		if (addPaddingForCorners)
		{
			// Shadow 4 and corner 10 give 4 + (1 − 0.707)·10 ≈ 6.93; verticalPadding gives 6 +
			// 2.93 ≈ 8.93.
			return (float) (shadowRadius + (1 - COS_45) * cornerRadius);
		}
		return shadowRadius;
	}

	public static float verticalPadding(float shadowRadius, float cornerRadius, boolean addPaddingForCorners)
	{
		if (addPaddingForCorners)
		{
			return (float) (shadowRadius * SHADOW_MULTIPLIER + (1 - COS_45) * cornerRadius);
		}
		return shadowRadius * SHADOW_MULTIPLIER;
	}
}
