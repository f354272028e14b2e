// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PaperSizeValueGroupTypeI {
  ISO_A_3_SEF, ISO_A_4_SEF, ISO_A_4_LEF, ISO_A_5_SEF, ISO_A_5_LEF, NA_11_X_17_SEF, NA_8_5_X_14_SEF, NA_8_5_X_11_SEF, NA_8_5_X_11_LEF;
  public String value() { return name(); }
}
