package unnamed;

/**
 * A light of the stage. DjScreen only declares its one-element array (DjScreen.bulbs) and never
 * fills or reads it, so nothing more is needed.
 */
public final class Bulb {
}
