/*
 * Carries charging data: copy price lines, per-page cost models for scan and fax, a reference
 * paper size with a duplex flag, and a copy stop page offset. Every field except the offset has a
 * setter, so the offset is the only value fixed once constructed.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.ricoh.util.RicohPriceLine;
import com.brarorex.server.lang.PerPageCostModel;

import java.util.List;

public class RicohChargingModelsDto {

  private List<RicohPriceLine> copyPriceLines;
  private PerPageCostModel scanModel;
  private PerPageCostModel faxModel;
  private String referenceSize;
  private boolean referenceDuplex;
  /**
   * Final and exposed only through a getter, unlike the other fields.
   */
  private final int copyStopPageOffset;

  /**
   * @param copyPriceLines the copy price lines to display
   * @param scanModel the scan charging model to use
   * @param faxModel the fax charging model to use
   */
  public RicohChargingModelsDto(List<RicohPriceLine> copyPriceLines,
      PerPageCostModel scanModel,
      PerPageCostModel faxModel,
      String referenceSize, boolean referenceDuplex,
      int copyStopPageOffset
  ) {
    // The list is stored as passed, so later changes the caller makes to it show through
    // getCopyPriceLines.
    this.copyPriceLines = copyPriceLines;
    this.scanModel = scanModel;
    this.faxModel = faxModel;
    this.referenceSize = referenceSize;
    this.referenceDuplex = referenceDuplex;
    this.copyStopPageOffset = copyStopPageOffset;
  }

  public List<RicohPriceLine> getCopyPriceLines() {
    return copyPriceLines;
  }

  public void setCopyPriceLines(List<RicohPriceLine> copyPriceLines) {
    this.copyPriceLines = copyPriceLines;
  }

  public PerPageCostModel getScanModel() {
    return scanModel;
  }

  public void setScanModel(PerPageCostModel scanModel) {
    this.scanModel = scanModel;
  }

  public PerPageCostModel getFaxModel() {
    return faxModel;
  }

  public void setFaxModel(PerPageCostModel faxModel) {
    this.faxModel = faxModel;
  }

  public String getReferenceSize() {
    return referenceSize;
  }

  public void setReferenceSize(String referenceSize) {
    this.referenceSize = referenceSize;
  }

  public int getCopyStopPageOffset() {
    return copyStopPageOffset;
  }

  public boolean isReferenceDuplex() {
    return referenceDuplex;
  }

  public void setReferenceDuplex(boolean referenceDuplex) {
    this.referenceDuplex = referenceDuplex;
  }
}
