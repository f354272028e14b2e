/*
 * Translates the numeric paper size codes reported by the device into PaperSizeEnum values through
 * one fixed lookup table, falling back to A4 for any code not listed. Each size appears under
 * three codes spaced 8192 apart, for example 259, 8451 and 16643 all give A3, so callers can pass
 * any of the three without normalising the value first.
 */
package com.brarorex.device.web.konica;

import static java.util.Map.entry;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Map;

/**
 * Has no instance state; the table and the lookup are both static and package-private.
 */
public class PaperSizeMap {

  /**
   * Built once at class load by Map.ofEntries, which gives an immutable map and throws
   * IllegalArgumentException on a repeated key, so adding a code that is already present fails
   * class initialisation rather than silently replacing the earlier size. Many keys may share one
   * enum value; only the keys must be unique.
   */
  static Map<Integer, PaperSizeEnum> s_map =
          Map.ofEntries(
          entry(259,   PaperSizeEnum.A3         ),
          entry(8451,  PaperSizeEnum.A3         ),
          entry(16643, PaperSizeEnum.A3         ),
          entry(260,   PaperSizeEnum.A4         ),
          entry(8452,  PaperSizeEnum.A4         ),
          entry(16644, PaperSizeEnum.A4         ),
          entry(261,   PaperSizeEnum.A5         ),
          entry(8453,  PaperSizeEnum.A5         ),
          entry(16645, PaperSizeEnum.A5         ),
          entry(262,   PaperSizeEnum.A6         ),
          entry(8454,  PaperSizeEnum.A6         ),
          entry(16646, PaperSizeEnum.A6         ),
          entry(516,   PaperSizeEnum.JIS_B4     ),
          entry(8708,  PaperSizeEnum.JIS_B4     ),
          entry(16900, PaperSizeEnum.JIS_B4     ),
          entry(517,   PaperSizeEnum.JIS_B5     ),
          entry(8709,  PaperSizeEnum.JIS_B5     ),
          entry(16901, PaperSizeEnum.JIS_B5     ),
          entry(772,   PaperSizeEnum.B4         ),
          entry(8964,  PaperSizeEnum.B4         ),
          entry(17156, PaperSizeEnum.B4         ),
          entry(773,   PaperSizeEnum.B5         ),
          entry(8965,  PaperSizeEnum.B5         ),
          entry(17157, PaperSizeEnum.B5         ),
          entry(774,   PaperSizeEnum.B6         ),
          entry(8966,  PaperSizeEnum.B6         ),
          entry(17158, PaperSizeEnum.B6         ),
          entry(1029,  PaperSizeEnum.C5         ),
          entry(9221,  PaperSizeEnum.C5         ),
          entry(17413, PaperSizeEnum.C5         ),
          entry(1539,  PaperSizeEnum.SIZE_13X19 ),
          entry(9731,  PaperSizeEnum.SIZE_13X19 ),
          entry(17923, PaperSizeEnum.SIZE_13X19 ),
          entry(1540,  PaperSizeEnum.SIZE_12X18 ),
          entry(9732,  PaperSizeEnum.SIZE_12X18 ),
          entry(17924, PaperSizeEnum.SIZE_12X18 ),
          entry(1541,  PaperSizeEnum.SIZE_11X17 ),
          entry(9733,  PaperSizeEnum.SIZE_11X17 ),
          entry(17925, PaperSizeEnum.SIZE_11X17 ),
          entry(1542,  PaperSizeEnum.SIZE_15X11 ),
          entry(9734,  PaperSizeEnum.SIZE_15X11 ),
          entry(17926, PaperSizeEnum.SIZE_15X11 ),
          entry(1545,  PaperSizeEnum.SIZE_10X14 ),
          entry(9737,  PaperSizeEnum.SIZE_10X14 ),
          entry(17929, PaperSizeEnum.SIZE_10X14 ),
          entry(1547,  PaperSizeEnum.LEGAL      ),
          entry(9739,  PaperSizeEnum.LEGAL      ),
          entry(17931, PaperSizeEnum.LEGAL      ),
          entry(1549,  PaperSizeEnum.FOLIO      ),
          entry(9741,  PaperSizeEnum.FOLIO      ),
          entry(17933, PaperSizeEnum.FOLIO      ),
          entry(1551,  PaperSizeEnum.LETTER     ),
          entry(9743,  PaperSizeEnum.LETTER     ),
          entry(17935, PaperSizeEnum.LETTER     ),
          entry(1558,  PaperSizeEnum.QUARTO     ),
          entry(9750,  PaperSizeEnum.QUARTO     ),
          entry(17942, PaperSizeEnum.QUARTO     ),
          entry(1559,  PaperSizeEnum.EXECUTIVE  ),
          entry(9751,  PaperSizeEnum.EXECUTIVE  ),
          entry(17943, PaperSizeEnum.EXECUTIVE  ),
          entry(1560,  PaperSizeEnum.STATEMENT  ),
          entry(9752,  PaperSizeEnum.STATEMENT  ),
          entry(17944, PaperSizeEnum.STATEMENT  ),
          entry(2051,  PaperSizeEnum.SIZE_8K    ),
          entry(10243, PaperSizeEnum.SIZE_8K    ),
          entry(18435, PaperSizeEnum.SIZE_8K    ),
          entry(2052,  PaperSizeEnum.SIZE_16K   ),
          entry(10244, PaperSizeEnum.SIZE_16K   ),
          entry(18436, PaperSizeEnum.SIZE_16K   ),
          entry(2307,  PaperSizeEnum.RA3        ),
          entry(10499, PaperSizeEnum.RA3        ),
          entry(18691, PaperSizeEnum.RA3        ),
          entry(2323,  PaperSizeEnum.SRA3       ),
          entry(10515, PaperSizeEnum.SRA3       ),
          entry(18707, PaperSizeEnum.SRA3       ),
          entry(3074,  PaperSizeEnum.ENVELOPE_10),
          entry(11266, PaperSizeEnum.ENVELOPE_10),
          entry(19458, PaperSizeEnum.ENVELOPE_10));

  /**
   * Looks up the boxed code and substitutes A4 when there is no entry, so it never returns null:
   * get(9743) yields LETTER, while get(0) or any negative code yields A4. A caller cannot tell a
   * real A4 code such as 260 from an unknown one.
   */
  static PaperSizeEnum get(int code) {
    return s_map.getOrDefault(code, PaperSizeEnum.A4);
  }
}
