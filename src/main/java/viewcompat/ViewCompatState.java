package viewcompat;

/**
 * Per-view state kept in {@link ViewRegistry#animations}.
 */
public class ViewCompatState
{
}
