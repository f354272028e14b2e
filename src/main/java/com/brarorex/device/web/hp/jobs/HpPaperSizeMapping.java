/*
 * Translates between HP OXPd media size identifiers and the server's paper size enum, using one
 * fixed table built once at class load. The table is keyed by the HP identifier, so the
 * HP-to-server direction is a direct lookup, while the reverse direction scans the entries for a
 * matching value. Several HP sizes, such as rotated variants, collapse onto one server size, so a
 * round trip can return a different HP identifier than the one it started from. Unmapped values
 * fall back to UNKNOWN or CUSTOM rather than null.
 */
package com.brarorex.device.web.hp.jobs;

import com.hp.www.schemas.imaging.OXPd.domain.media.MediaSizeId;
import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Utility class to map {@link PaperSizeEnum} to HP MediaSizes
 */
public final class HpPaperSizeMapping {

  /**
   * Read-only after the static block; many keys may share one value, but each HP size appears at
   * most once as a key.
   */
  private static final Map<MediaSizeId, PaperSizeEnum> PAPER_SIZE_MAP;

  static {
    // EnumMap keeps entries in MediaSizeId declaration order, which decides which key mediaSize
    // finds first when a value repeats.
    Map<MediaSizeId, PaperSizeEnum> paperSizeMap = new EnumMap<>(
        MediaSizeId.class);
    paperSizeMap.put(MediaSizeId.ISO_A_0_841_X_1189_MM, PaperSizeEnum.A0);
    paperSizeMap.put(MediaSizeId.ISO_A_1_594_X_841_MM, PaperSizeEnum.A1);
    paperSizeMap.put(MediaSizeId.ISO_A_2_420_X_594_MM, PaperSizeEnum.A2);
    paperSizeMap.put(MediaSizeId.ISO_A_3_297_X_420_MM, PaperSizeEnum.A3);
    paperSizeMap.put(MediaSizeId.ISO_A_4_210_X_297_MM, PaperSizeEnum.A4);
    // Rotated and unrotated A4 both map to A4, so paperSize ignores orientation; the same holds
    // below for A5, JIS B5, Letter and Executive.
    paperSizeMap.put(MediaSizeId.ISO_A_4_ROTATED_210_X_297_MM,
        PaperSizeEnum.A4);
    paperSizeMap.put(MediaSizeId.ISO_A_5_148_X_210_MM, PaperSizeEnum.A5);
    paperSizeMap.put(MediaSizeId.ISO_A_5_ROTATED_148_X_210_MM,
        PaperSizeEnum.A5);
    paperSizeMap.put(MediaSizeId.ISO_A_6_105_X_148_MM, PaperSizeEnum.A6);
    paperSizeMap.put(MediaSizeId.ISO_A_7_74_X_105_MM, PaperSizeEnum.A7);
    paperSizeMap.put(MediaSizeId.ISO_B_0_1000_X_1414_MM, PaperSizeEnum.B0);
    paperSizeMap.put(MediaSizeId.ISO_B_1_707_X_1000_MM, PaperSizeEnum.B1);
    paperSizeMap.put(MediaSizeId.ISO_B_2_500_X_707_MM, PaperSizeEnum.B2);
    paperSizeMap.put(MediaSizeId.ISO_B_3_353_X_500_MM, PaperSizeEnum.B3);
    paperSizeMap.put(MediaSizeId.ISO_B_4_250_X_353_MM, PaperSizeEnum.B4);
    paperSizeMap.put(MediaSizeId.ISO_B_5_176_X_250_MM, PaperSizeEnum.B5);
    paperSizeMap.put(MediaSizeId.ISO_B_6_125_X_176_MM, PaperSizeEnum.B6);
    paperSizeMap.put(MediaSizeId.ISO_B_7_88_X_125_MM, PaperSizeEnum.B7);
    paperSizeMap.put(MediaSizeId.ISO_C_3_324_X_458_MM, PaperSizeEnum.C3);
    paperSizeMap.put(MediaSizeId.ISO_C_4_229_X_324_MM, PaperSizeEnum.C4);
    paperSizeMap.put(MediaSizeId.ISO_C_5_162_X_229_MM, PaperSizeEnum.C5);
    paperSizeMap.put(MediaSizeId.ISO_C_6_114_X_162_MM, PaperSizeEnum.C6);
    paperSizeMap.put(MediaSizeId.ANSI_C_17_X_22_IN, PaperSizeEnum.ANSI_C);
    paperSizeMap.put(MediaSizeId.ANSI_D_22_X_34_IN, PaperSizeEnum.ANSI_D);
    paperSizeMap.put(MediaSizeId.ANSI_E_34_X_44_IN, PaperSizeEnum.ANSI_E);
    paperSizeMap.put(MediaSizeId.ANSI_F_28_X_40_IN, PaperSizeEnum.ANSI_F);
    paperSizeMap.put(MediaSizeId.JIS_B_1_728_X_1030_MM, PaperSizeEnum.JIS_B1);
    paperSizeMap.put(MediaSizeId.JIS_B_2_515_X_728_MM, PaperSizeEnum.JIS_B2);
    paperSizeMap.put(MediaSizeId.JIS_B_3_364_X_515_MM, PaperSizeEnum.JIS_B3);
    paperSizeMap.put(MediaSizeId.JIS_B_4_257_X_364_MM, PaperSizeEnum.JIS_B4);
    paperSizeMap.put(MediaSizeId.JIS_B_5_182_X_257_MM, PaperSizeEnum.JIS_B5);
    paperSizeMap.put(MediaSizeId.JIS_B_5_ROTATED_182_X_257_MM,
        PaperSizeEnum.JIS_B5);
    paperSizeMap.put(MediaSizeId.DL_99_X_210_MM, PaperSizeEnum.ENVELOPE_DL);
    paperSizeMap.put(
        MediaSizeId.ENVELOPE_COMM_10_4_POINT_125_X_9_POINT_5_IN,
        PaperSizeEnum.ENVELOPE_10);
    paperSizeMap.put(MediaSizeId.ISO_C_4_229_X_324_MM,
        PaperSizeEnum.ENVELOPE_C4);
    paperSizeMap.put(MediaSizeId.ANSI_A_8_POINT_5_X_11_IN,
        PaperSizeEnum.LETTER);
    paperSizeMap.put(MediaSizeId.ANSI_A_ROTATED_8_POINT_5_X_11_IN,
        PaperSizeEnum.LETTER);
    paperSizeMap.put(MediaSizeId.FOOLSCAP_8_POINT_5_X_13_IN,
        PaperSizeEnum.FOOLSCAP);
    paperSizeMap.put(MediaSizeId.LEGAL_8_POINT_5_X_14_IN,
        PaperSizeEnum.LEGAL);
    // Government letter (8 x 10 in) shares LETTER with the two 8.5 x 11 in entries, so mapping
    // LETTER back yields whichever of these three keys is declared first in MediaSizeId.
    paperSizeMap.put(MediaSizeId.GOVT_LETTER_8_X_10_IN,
        PaperSizeEnum.LETTER);
    paperSizeMap.put(MediaSizeId.RA_0_860_X_1220_MM, PaperSizeEnum.RA0);
    paperSizeMap.put(MediaSizeId.RA_1_610_X_860_MM, PaperSizeEnum.RA1);
    paperSizeMap.put(MediaSizeId.RA_2_430_X_610_MM, PaperSizeEnum.RA2);
    paperSizeMap.put(MediaSizeId.RA_3_305_X_430_MM, PaperSizeEnum.RA3);
    paperSizeMap.put(MediaSizeId.RA_4_215_X_305_MM, PaperSizeEnum.RA4);
    paperSizeMap.put(MediaSizeId.SRA_0_900_X_1280_MM, PaperSizeEnum.SRA0);
    paperSizeMap.put(MediaSizeId.SRA_1_640_X_900_MM, PaperSizeEnum.SRA1);
    paperSizeMap.put(MediaSizeId.SRA_2_450_X_640_MM, PaperSizeEnum.SRA2);
    paperSizeMap.put(MediaSizeId.SRA_3_320_X_450_MM, PaperSizeEnum.SRA3);
    paperSizeMap.put(MediaSizeId.SRA_4_225_X_320_MM, PaperSizeEnum.SRA4);
    paperSizeMap.put(MediaSizeId.GENERAL_10_X_11_IN,
        PaperSizeEnum.SIZE_10X11);
    paperSizeMap.put(MediaSizeId.GENERAL_10_X_14_IN,
        PaperSizeEnum.SIZE_10X14);
    paperSizeMap.put(MediaSizeId.ANSI_B_11_X_17_IN, PaperSizeEnum.SIZE_11X17);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_B_12_X_18_IN,
        PaperSizeEnum.SIZE_12X18);
    paperSizeMap.put(MediaSizeId.SUPER_B_13_X_19_IN,
        PaperSizeEnum.SIZE_13X19);
    paperSizeMap.put(MediaSizeId.GENERAL_11_X_15_IN,
        PaperSizeEnum.SIZE_15X11);
    paperSizeMap.put(MediaSizeId.K_16_195_X_270_MM, PaperSizeEnum.SIZE_16K);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_C_18_X_24_IN,
        PaperSizeEnum.SIZE_18X24);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_D_24_X_36_IN,
        PaperSizeEnum.SIZE_24X36);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_E_2_26_X_38_IN,
        PaperSizeEnum.SIZE_26X38);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_E_3_27_X_39_IN,
        PaperSizeEnum.SIZE_27X39);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_E_1_30_X_42_IN,
        PaperSizeEnum.SIZE_30X42);
    paperSizeMap.put(MediaSizeId.ANSI_E_34_X_44_IN, PaperSizeEnum.SIZE_34X44);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_E_36_X_48_IN,
        PaperSizeEnum.SIZE_36X48);
    paperSizeMap.put(MediaSizeId.K_8_270_X_390_MM, PaperSizeEnum.SIZE_8K);
    paperSizeMap.put(MediaSizeId.GENERAL_9_X_11_IN, PaperSizeEnum.SIZE_9X11);
    paperSizeMap.put(MediaSizeId.ARCHITECTURAL_A_9_X_12_IN,
        PaperSizeEnum.SIZE_9X12);
    // Government legal (8 x 13 in) is folded into FOOLSCAP alongside the 8.5 x 13 in foolscap
    // entry.
    paperSizeMap.put(MediaSizeId.GOVT_LEGAL_8_X_13_IN,
        PaperSizeEnum.FOOLSCAP);
    // Together with the earlier 270 x 390 mm entry, three 8K variants of differing millimetre
    // sizes map to SIZE_8K; the 16K lines below do the same for SIZE_16K.
    paperSizeMap.put(MediaSizeId.K_8_273_X_394_MM, PaperSizeEnum.SIZE_8K);
    paperSizeMap.put(MediaSizeId.K_8_260_X_368_MM, PaperSizeEnum.SIZE_8K);
    paperSizeMap.put(MediaSizeId.K_16_197_X_273_MM, PaperSizeEnum.SIZE_16K);
    paperSizeMap.put(MediaSizeId.K_16_184_X_260_MM, PaperSizeEnum.SIZE_16K);
    // Oficio (216 x 340 mm) is the only key mapped to FOLIO.
    paperSizeMap.put(MediaSizeId.OFICIO_216_X_340_MM, PaperSizeEnum.FOLIO);
    paperSizeMap.put(MediaSizeId.EXECUTIVE_7_POINT_25_X_10_POINT_5_IN,
        PaperSizeEnum.EXECUTIVE);
    paperSizeMap.put(MediaSizeId.EXECUTIVE_ROTATED_7_POINT_25_X_10_POINT_5_IN,
        PaperSizeEnum.EXECUTIVE);
    // Only this unmodifiable view is kept, so callers of getAllMappings cannot add or remove
    // entries and the table stays as built above.
    PAPER_SIZE_MAP = Collections.unmodifiableMap(paperSizeMap);
  }

  /**
   * Prevents instantiation; all access goes through the static methods.
   */
  private HpPaperSizeMapping() {

  }

  /**
   * @return a read-only mapping of paper sizes
   */
  public static Map<MediaSizeId, PaperSizeEnum> getAllMappings() {
    // Returns the same shared view to every caller; attempts to modify it throw
    // UnsupportedOperationException.
    return PAPER_SIZE_MAP;
  }

  /**
   * Maps {@link PaperSizeEnum} to MediaSizeId.
   * <p>
   * This method will iterate over the mappings of {@link HpPaperSizeMapping} and
   * find the first entry with a matching {@link PaperSizeEnum} Value. This will
   * then return the associated {@link MediaSizeId} Key. If no entry is found
   * then {@link MediaSizeId#UNKNOWN} will be returned</p>
   *
   * @param paperSize to find in {@link #PAPER_SIZE_MAP}
   * @return {@link MediaSizeId} otherwise {@link MediaSizeId#UNKNOWN}
   */
  public static MediaSizeId mediaSize(final PaperSizeEnum paperSize) {
    // Linear scan over every entry on each call, in MediaSizeId order; for example, A4 has two
    // keys, so the result is whichever of ISO A4 and rotated ISO A4 comes first in that enum. A
    // server size with no entry, such as CUSTOM, yields UNKNOWN.
    return PAPER_SIZE_MAP.entrySet().stream()
        .filter(e -> e.getValue().equals(paperSize)).map(Map.Entry::getKey)
        .findFirst().orElse(MediaSizeId.UNKNOWN);
  }

  /**
   * Maps MediaSizeId to PaperSizeEnum
   *
   * @param mediaSize the HP media size to look up
   * @return {@link PaperSizeEnum} or {@link PaperSizeEnum#CUSTOM} if not found
   */
  public static PaperSizeEnum paperSize(final MediaSizeId mediaSize) {
    // Direct EnumMap lookup; any HP size absent from the table, including UNKNOWN, comes back as
    // CUSTOM.
    return PAPER_SIZE_MAP.getOrDefault(mediaSize, PaperSizeEnum.CUSTOM);
  }

}
