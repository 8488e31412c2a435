/*
 * A rectangle used as Canvas2's drawing clip or as an image's destination box.
 */
package unnamed;

public final class ClipRect {
  public int x;
  public int y;
  public int width;
  public int height;
}
