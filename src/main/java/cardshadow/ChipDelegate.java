package cardshadow;

/**
 * Marker for the objects that draw a card's shadow.
 */
public interface ChipDelegate
{
}
