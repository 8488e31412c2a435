package unnamed;

/* Animation scripts of resource 1044: start index per animation and signed frame numbers. */
public final class FontData {
  /**
   * One entry per animation, each an index into data.
   */
  public short[] table;
  public byte[] data;
}
