package app.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import app.store.DataStore;

/**
 * Store of named text values, with names compared ignoring case, plus a block of bytes.
 */
public abstract class AbstractStore implements DataStore
{
	public final TreeMap<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public byte[] bytes;

	@Override
	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	@Override
	public Iterator<String> keys()
	{
		return Collections.unmodifiableSet(values.keySet()).iterator();
	}

	/**
	 * A missing key reads as the empty text.
	 */
	@Override
	public String getValue(String key)
	{
		String value = values.get(key);
		return value == null ? "" : value;
	}

	@Override
	public byte[] getBytes()
	{
		return bytes;
	}
}
