package com.brarorex.device.web.scan;

import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class DeviceCapabilitiesUtil {

  private DeviceCapabilitiesUtil() {
  }

  /**
   * Get the set of paper sizes according to the dimensions specified.
   *
   * <p> All parameters are measured from the same reference frame, versus a representative size.
   * That is, the shortest side is always the width; where height is always the longest side.
   *
   * @param minWidthMM  Minimum width in millimeters.
   * @param minHeightMM Minimum height in millimeters.
   * @param maxWidthMM  Maximum width in millimeters.
   * @param maxHeightMM Maximum height in millimeters.
   * @return A set of paper sizes satisfying the provided dimensions.
   */
  public static Set<PaperSizeEnum> getPaperSizesByDimension(final double minWidthMM,
      final double minHeightMM,
      final double maxWidthMM, final double maxHeightMM) {
    // A paper size is accepted if it fits the bounds in either portrait or landscape orientation.
    return PaperSizeEnum.getEnumList().stream()
        .filter(new PaperDimension(
            minWidthMM, minHeightMM, maxWidthMM, maxHeightMM))
        .collect(Collectors.toSet());
  }

  /**
   * Get the set of paper sizes according to the dimensions specified.
   *
   * @param maxWidthMM  Maximum width.
   * @param maxHeightMM Maximum height.
   * @return A set of paper sizes satisfying the provided dimensions.
   */
  public static Set<PaperSizeEnum> getPaperSizesByDimension(final double maxWidthMM,
      final double maxHeightMM) {
    // Minimums of 0 leave no lower bound.
    return getPaperSizesByDimension(0, 0, maxWidthMM, maxHeightMM);
  }

  /**
   * For a given set of device capabilities check if scanning can be supported
   *
   * @param paperSizes   Set of available paper sizes
   * @param fileTypes    Set of available file image formats
   * @param colorModes   Set of available color modes
   * @param resolutions  Set of available DPIs
   * @return True if for each of the capabilities given has at least one value for us to use
   */
  public static boolean isScanningSupported(final Set<PaperSizeEnum> paperSizes,
      final Set<FileTypeEnum> fileTypes,
      final Set<ColorModeEnum> colorModes,
      final Set<DPIEnum> resolutions) {
    // Returns false when any one capability set is empty. A null set throws NullPointerException.
    return !(paperSizes.isEmpty()
        || fileTypes.isEmpty()
        || colorModes.isEmpty()
        || resolutions.isEmpty());
  }

  /**
   * Get the set of paper sizes according to the size specified.
   *
   * @param minimum Minimum size.
   * @param maximum Maximum size.
   * @return A set of paper sizes satisfying the provided dimensions.
   */
  public static Set<PaperSizeEnum> getPaperSizesBySize(final PaperSizeEnum minimum,
      final PaperSizeEnum maximum) {
    // The bounds come from the two sizes' own width and height. For example, a minimum of 148x210
    // and a maximum of 297x420 accept a 210x297 size.
    return getPaperSizesByDimension(
        minimum.getWidthMM(), minimum.getHeightMM(),
        maximum.getWidthMM(), maximum.getHeightMM());
  }

  /**
   * Get the set of paper sizes according to the size specified.
   *
   * @param maximum Maximum size.
   * @return A set of paper sizes satisfying the provided dimensions.
   */
  public static Set<PaperSizeEnum> getPaperSizesBySize(final PaperSizeEnum maximum) {
    // Only an upper bound applies, so every size no larger than the maximum is included.
    return getPaperSizesByDimension(maximum.getWidthMM(), maximum.getHeightMM());
  }

  /**
   * Get the set of resolutions according to the range specified.
   *
   * @param minimum Minimum DPI.
   * @param maximum Maximum DPI.
   * @return A set of DPIs satisfying the provided range.
   */
  public static Set<DPIEnum> getResolutionsByRange(final int minimum, final int maximum) {
    // Both ends are inclusive. If the minimum is greater than the maximum, the result is an empty
    // set.
    return DPIEnum.getEnumList().stream()
        .filter(res -> minimum <= res.asInteger() && maximum >= res.asInteger())
        .collect(Collectors.toSet());
  }
}
