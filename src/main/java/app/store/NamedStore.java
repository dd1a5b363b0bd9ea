package app.store;

/**
 * Data store that also carries a name, such as a connection handshake.
 */
public interface NamedStore extends DataStore
{
	/** Name of the data store. */
	String getName();
}
