package cardshadow;

/**
 * The view that shows a card shadow.
 */
public interface ShadowHost
{
	boolean usesCompatPadding();
	boolean preventsCornerOverlap();
	void setShadowPadding(int left, int top, int right, int bottom);
	Object getBackgroundState();
	float getElevation();
}
