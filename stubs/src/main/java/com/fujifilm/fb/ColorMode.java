// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ColorMode {
  BLACK_AND_WHITE, GRAYSCALE, FULL_COLOR, AUTO;
}
