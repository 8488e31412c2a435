package unnamed;

/**
 * The shake a refused play gives (SlotMachine: world.point.shake(25)). It keeps the length in ms
 * until Board hands it to the vibration on its next update.
 */
public final class Point {
    public int time;

    public final void shake(int ms) {
        // A later shake replaces a pending one rather than adding to it.
        time = ms;
    }
}
