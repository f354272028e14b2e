package com.brarorex.device.web.scan;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.function.Predicate;

/**
 * Immutable class to hold basic paper dimensions and implement a test method for other objects with
 * <Code>PaperSizeEnum</Code>.
 *
 */
public final class PaperDimension implements Predicate<PaperSizeEnum> {

  private final double minWidth;
  private final double minHeight;

  private final double maxWidth;
  private final double maxHeight;

  /**
   * Bounds of 0 to Integer.MAX_VALUE accept every paper size.
   */
  public PaperDimension() {
    this(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Create an object to more generically hold paper dimensions.
   *
   * @param minimumWidth    the width of the shortest side
   * @param minimumHeight   the height of the longest side
   * @param maximumWidth    the width of the shortest side
   * @param maximumHeight   the height of the longest side
   */
  public PaperDimension(final double minimumWidth, final double minimumHeight,
      final double maximumWidth, final double maximumHeight) {
    this.minWidth = minimumWidth;
    this.minHeight = minimumHeight;
    this.maxWidth = maximumWidth;
    this.maxHeight = maximumHeight;
  }

  /**
   * Test if the parameter is a valid size given the limits.
   *
   * @param paperSizeEnum object under test.
   * @return true if the <code>PaperSizeEnum</code> is within the limits of this object.
   */
  @Override
  public boolean test(final PaperSizeEnum paperSizeEnum) {
    double pW = paperSizeEnum.getWidthMM();
    double pH = paperSizeEnum.getHeightMM();

    // A size is accepted in either orientation. For example, with a maximum of 216x356, a 279x216
    // size fails as portrait (279 > 216) but passes as landscape (216 <= 216 and 279 <= 356).
    boolean portrait =  pW >= minWidth && pW <= maxWidth && pH >= minHeight
        && pH <= maxHeight;
    boolean landscape = pH >= minWidth && pH <= maxWidth && pW >= minHeight
        && pW <= maxHeight;
    return portrait || landscape;
  }

  /**
   * Return a dimension which encapsulates the receiving instance and another.
   *
   * @param other The capabilities to combine.
   * @return a PaperDimension object encapsulating supplied two objects.
   */
  public PaperDimension max(final PaperDimension other) {
    return max(this, other);
  }

  /**
   * Takes the smaller of each minimum and the larger of each maximum. The result can accept sizes
   * that neither input accepts. For example, maximums of 100x400 and 300x200 combine to 300x400,
   * which accepts 250x350.
   */
  private static PaperDimension max(final PaperDimension d1, final PaperDimension d2) {
    return new PaperDimension(
        Math.min(d1.minWidth, d2.minWidth),
        Math.min(d1.minHeight, d2.minHeight),
        Math.max(d1.maxWidth, d2.maxWidth),
        Math.max(d1.maxHeight, d2.maxHeight));
  }


  @Override
  public String toString() {
    return "PaperDimension{"
        + "minWidth=" + minWidth
        + ", minHeight=" + minHeight
        + ", maxWidth=" + maxWidth
        + ", maxHeight=" + maxHeight
        + "}";
  }
}
