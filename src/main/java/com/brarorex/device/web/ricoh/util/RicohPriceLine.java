/*
 * Immutable holder for one paper size's four per-page prices (color or grayscale, each simplex or
 * duplex). RicohUtils.getPriceLine fills it from the device cost calculation, and callers read it
 * through the getters.
 */
package com.brarorex.device.web.ricoh.util;

import com.brarorex.server.lang.PaperSizeEnum;

public class RicohPriceLine {

  final PaperSizeEnum paperSize;

  final double colorSimplex;

  final double grayscaleSimplex;

  final double colorDuplex;

  final double grayscaleDuplex;


  /**
   * Package-private, with the argument order color simplex, grayscale simplex, color duplex,
   * grayscale duplex; swapping two doubles compiles silently but mislabels prices.
   */
  RicohPriceLine(PaperSizeEnum paperSize, double colorSimplex, double grayscaleSimplex,
      double colorDuplex, double grayscaleDuplex) {
    this.paperSize = paperSize;
    this.colorSimplex = colorSimplex;
    this.grayscaleSimplex = grayscaleSimplex;
    this.colorDuplex = colorDuplex;
    this.grayscaleDuplex = grayscaleDuplex;
  }

  public String getPaperSizeName() {
    // Dereferences paperSize, so a line built with a null size fails here.
    return paperSize.getName();
  }

  public double getColorSimplex() {
    return colorSimplex;
  }

  public double getGrayscaleSimplex() {
    return grayscaleSimplex;
  }

  public double getColorDuplex() {
    return colorDuplex;
  }

  public double getGrayscaleDuplex() {
    return grayscaleDuplex;
  }

  /**
   * Calculate the minimum cost for a page with given paper size
   *
   * @return price for minimum cost page with given paper size
   */
  public double minPageCopyCost() {
    // Smallest of the four prices, e.g. 0.10, 0.05, 0.08, 0.04 gives 0.04.
    return Math.min(Math.min(colorSimplex, grayscaleSimplex), Math.min(colorDuplex, grayscaleDuplex));
  }

}
