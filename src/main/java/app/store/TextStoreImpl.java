package app.store;

import app.core.AbstractStore;

public class TextStoreImpl extends AbstractStore implements TextStore
{
	/**
	 * Public and never set here, so getText returns null until assigned.
	 */
	public String text;
	@Override
	public String getText()
	{
		return text;
	}
}
