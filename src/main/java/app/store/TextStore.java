package app.store;

public interface TextStore extends DataStore
{
	/**
	 * Text held by the store; may be null.
	 */
	String getText();
}
