package app.store;

import app.core.AbstractStore;

public class NamedTextStore extends AbstractStore implements NamedStore
{
	/**
	 * Public and never set here, so getName returns null until assigned.
	 */
	public String name;
	@Override
	public String getName()
	{
		return name;
	}
}
