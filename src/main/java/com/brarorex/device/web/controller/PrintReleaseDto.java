/*
 * Carries a print-release request: the job IDs chosen for release and whether grayscale and duplex
 * are forced on them, with plain accessors and a toString for logging.
 */
package com.brarorex.device.web.controller;

import java.util.List;

public class PrintReleaseDto {

  /**
   * Null until set; the setter stores the list reference it is given without copying it.
   */
  private List<String> selectedJobIds;

  private boolean forceGrayscale;

  private boolean forceDuplex;

  public List<String> getSelectedJobIds() {
    return selectedJobIds;
  }

  public void setSelectedJobIds(List<String> selectedJobIds) {
    this.selectedJobIds = selectedJobIds;
  }

  public boolean isForceGrayscale() {
    return forceGrayscale;
  }

  public void setForceGrayscale(boolean forceGrayscale) {
    this.forceGrayscale = forceGrayscale;
  }

  public boolean isForceDuplex() {
    return forceDuplex;
  }

  public void setForceDuplex(boolean forceDuplex) {
    this.forceDuplex = forceDuplex;
  }

  @Override
  public String toString() {
    return "PrintReleaseDto{" +
        "selectedJobIds=" + selectedJobIds +
        ", forceGrayscale=" + forceGrayscale +
        ", forceDuplex=" + forceDuplex +
        '}';
  }
}
