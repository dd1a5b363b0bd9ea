/*
 * Groups integer ids for the alpha and font attributes as static final fields whose values are
 * fixed in this class.
 */
package app.resid;

/** The attribute ids defined in themes and styles. */
public final class AttrIds
{
	/**
	 * Assigned in the static initializer, so unlike the other fields it is not a constant
	 * expression and other classes read it at run time rather than copying its value.
	 */
	public static final int alpha;

	public static final int font = 2130903321;
	public static final int fontProviderAuthority = 2130903324;
	public static final int fontProviderCerts = 2130903325;
	public static final int fontProviderFetchStrategy = 2130903326;
	public static final int fontProviderFetchTimeout = 2130903327;
	public static final int fontProviderPackage = 2130903328;
	public static final int fontProviderQuery = 2130903329;
	public static final int fontProviderSystemFontFamily = 2130903330;
	public static final int fontStyle = 2130903331;
	public static final int fontVariationSettings = 2130903332;
	public static final int fontWeight = 2130903333;
	public static final int ttcIndex = 2130903638;

	static
	{
		alpha = 2130903080;
	}
}
