/*
 * Turns the raw scan-capability map reported by a Ricoh device into the shared scan-capability
 * sets for resolutions, colour modes, duplex modes, file types and paper sizes. The constructor
 * reads the "jobSettingCapability" map and runs one mapper per category in a fixed order. Each
 * mapper adds only the values it recognises. Two static helpers work on paper sizes: one tests
 * whether a set of sizes fits small paper, the other reads paper sizes back from a generic
 * capabilities map.
 */
package com.brarorex.device.web.ricoh.scan;

import com.brarorex.device.web.scan.ScanCapabilities;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents scan capabilities derived from a Ricoh device's capabilities map.
 *
 * <p>Parses the nested Ricoh scanCapabilities map (including jobSettingCapability and
 * fileSettingCapability) and populates scan settings from it. Paper sizes, duplex modes, resolutions,
 * color modes, and file types are extracted and translated to standard values.
 */
public class RicohScanCapabilities extends ScanCapabilities implements Serializable {

  private static final long   serialVersionUID = 1L;
  private static final double MAX_SMALL_PAPER_WIDTH_MM = 220.0; // letter is 215.9mm wide
  private static final Logger logger           = LoggerFactory.getLogger(RicohScanCapabilities.class);

  /**
   * Constructs a RicohScanCapabilities object by parsing the provided attributes map.
   *
   * @param attributes the map of attributes from the device scan capabilities
   */
  public RicohScanCapabilities(Map<String, Object> attributes) {
    // With a null map or no "jobSettingCapability" key, nothing is added and the inherited sets
    // stay as they were.
    if (attributes != null && attributes.containsKey("jobSettingCapability")) {
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) attributes.get("jobSettingCapability");
        // The mappers run in sequence inside one try block. If one hits a ClassCastException, for
        // example a list element that is not a String, the mappers after it never run, and the
        // sets filled so far are kept.
        mapResolutions(settings);
        mapColorModes(settings);
        mapDuplexModes(settings);
        mapFileTypes(settings);
        mapPaperSizes(settings);
      } catch (ClassCastException e) {
        logger.debug("Failed to parse Ricoh scan capabilities map structure", e);
      }
    } else {
      logger.debug("Ricoh scan capabilities missing 'jobSettingCapability' node.");
    }
  }

  private void mapResolutions(Map<String, Object> settings) {
    if (settings.containsKey("scanResolutionList")) {
      @SuppressWarnings("unchecked")
      List<String> resolutions = (List<String>) settings.get("scanResolutionList");
      for (String res : resolutions) {
        // Resolution strings that DPIEnum does not know are dropped without a log entry.
        DPIEnum dpi = DPIEnum.getEnum(res);
        if (dpi != null) {
          getDpis().add(dpi);
        }
      }
    }
  }

  private void mapColorModes(Map<String, Object> settings) {
    if (settings.containsKey("scanColorList")) {
      @SuppressWarnings("unchecked")
      List<String> modes = (List<String>) settings.get("scanColorList");
      for (String val : modes) {
        // Each entry maps to at most one mode, and unrecognised entries are skipped silently. Any
        // value starting with "monochrome" counts as black-and-white, and any value starting with
        // "color" counts as colour.
        if ("auto_color".equals(val)) {
          getColorModes().add(ColorModeEnum.AUTO);
        } else if (val.startsWith("monochrome")) {
          getColorModes().add(ColorModeEnum.BLACK_AND_WHITE);
        } else if ("grayscale".equals(val)) {
          getColorModes().add(ColorModeEnum.GRAYSCALE);
        } else if (val.startsWith("color")) {
          getColorModes().add(ColorModeEnum.COLOR);
        }
      }
    }
  }

  private void mapDuplexModes(Map<String, Object> settings) {
    // Simplex is added even when "scanDeviceList" is absent. ENABLED is added only when that list
    // contains exactly "adf".
    getDuplexModes().add(DuplexModeEnum.DISABLED); // Always add disabled (simplex)
    if (settings.containsKey("scanDeviceList")) {
      @SuppressWarnings("unchecked")
      List<String> duplexModes = (List<String>) settings.get("scanDeviceList");
      if (duplexModes.contains("adf")) {
        getDuplexModes().add(DuplexModeEnum.ENABLED);
      }
    }
  }

  private void mapFileTypes(Map<String, Object> settings) {
    // The file-format map is looked up inside the job-setting map, not at the top level of the
    // attributes.
    if (settings.containsKey("fileSettingCapability")) {
      @SuppressWarnings("unchecked")
      Map<String, Object> fileSettings = (Map<String, Object>) settings.get("fileSettingCapability");
      if (fileSettings.containsKey("fileFormatList")) {
        @SuppressWarnings("unchecked")
        List<String> formats = (List<String>) fileSettings.get("fileFormatList");
        for (String val : formats) {
          if ("pdf".equals(val)) {
            getFileTypes().add(FileTypeEnum.PDF);
          } else if ("tiff_jpeg".equals(val)) {
            getFileTypes().add(FileTypeEnum.TIFF);
            getFileTypes().add(FileTypeEnum.JPEG);
          } else {
            // Formats other than "pdf" and "tiff_jpeg" are logged and skipped.
            logger.debug("Unsupported file type: {}", val);
          }
        }
      }
    }
  }

  private void mapPaperSizes(Map<String, Object> settings) {
    if (settings.containsKey("originalSizeList")) {
      @SuppressWarnings("unchecked")
      List<String> sizeList = (List<String>) settings.get("originalSizeList");
      for (String ricohSize : sizeList) {
        PaperSizeEnum paperSize = mapRicohPaperSize(ricohSize);
        if (paperSize != null) {
          getPaperSizes().add(paperSize);
        }
      }
    }
  }

  private PaperSizeEnum mapRicohPaperSize(String ricohSize) {
    // Removing "_landscape" lets both orientations map to the same size. For example,
    // "na_letter_landscape" becomes "na_letter", which maps to LETTER.
    String cleanSize = ricohSize.replace("_landscape", "");
    if (cleanSize.startsWith("iso_a4")) return PaperSizeEnum.A4;
    if (cleanSize.startsWith("iso_a3")) return PaperSizeEnum.A3;
    if (cleanSize.startsWith("iso_a5")) return PaperSizeEnum.A5;
    if (cleanSize.startsWith("na_letter")) return PaperSizeEnum.LETTER;
    if (cleanSize.startsWith("na_legal")) return PaperSizeEnum.LEGAL;
    if (cleanSize.startsWith("jis_b4")) return PaperSizeEnum.JIS_B4;
    if (cleanSize.startsWith("jis_b5")) return PaperSizeEnum.JIS_B5;
    if (cleanSize.startsWith("size_11x17")) return PaperSizeEnum.SIZE_11X17;
    if (cleanSize.startsWith("auto")) return PaperSizeEnum.AUTO_SAME;
    if (cleanSize.startsWith("mixed")) return PaperSizeEnum.AUTO_MIXED;
    // A null result is dropped by mapPaperSizes, so unknown sizes never reach the paper-size set.
    return null;
  }

  /**
   * Checks if the given paper sizes are all no wider than A4/letter, ignoring automatic sizes.
   *
   * @return true if no non-automatic paper size is wider than the small paper width, false otherwise
   */
  public static boolean isA4Only(Collection<PaperSizeEnum> sizes) {
    // An empty or null collection gives false, even though no size in it would be too wide.
    if (sizes == null || sizes.isEmpty()) return false;
    // Automatic sizes are filtered out first, so a collection holding only AUTO_SAME returns true.
    // A4 (210 mm) and letter (215.9 mm) are at most 220 mm and pass, while A3 (297 mm) fails.
    return sizes.stream().filter(size -> !size.isAutoPaperSize())
        .noneMatch(size -> size.getWidthMM() > MAX_SMALL_PAPER_WIDTH_MM);
  }

  /**
   * Extracts the supported paper sizes from a capabilities map as a Set of PaperSizeEnum.
   *
   * @return a Set of PaperSizeEnum representing the supported paper sizes
   */
  @SuppressWarnings("unchecked")
  public static Set<PaperSizeEnum> getPaperSizesFromMap(Map<String, ?> capabilities) {
    // Only a List value under PaperSizeEnum's mapping key counts. Elements that are not
    // PaperSizeEnum are dropped, and duplicates collapse into one entry in the resulting set.
    if (capabilities != null && capabilities.containsKey(PaperSizeEnum.getMappingKey())) {
      Object values = capabilities.get(PaperSizeEnum.getMappingKey());
      if (values instanceof List) {
        return ((List<?>) values).stream().filter(PaperSizeEnum.class::isInstance).map(PaperSizeEnum.class::cast)
            .collect(Collectors.toSet());
      } else {
        return Collections.emptySet();
      }
    } else {
      return Collections.emptySet();
    }
  }
}
