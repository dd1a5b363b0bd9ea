package app.store;

import java.util.Iterator;

/**
 * Key/value store whose whole content can also be read as bytes.
 */
public interface DataStore
{
	boolean containsKey(String key);
	Iterator<String> keys();
	String getValue(String key);
	byte[] getBytes();
}
