/*
 * A point: the source corner read from an image, or a reel's map position.
 */
package unnamed;

public final class DrawOffset {
  public int x;
  public int y;
}
