/*
 * Outcomes of a pre-authentication check, each carrying a settable released job count.
 */
package com.brarorex.device.web.konica;

public enum PreAuthResult {
  pinRequired,
  newPinRequired,
  selfAssocRequired,
  accountRequired,
  ok;

  /**
   * Each enum constant is a single instance, so this count is shared by every reference to the
   * same constant.
   */
  private int _releasedJobs;

  public int getReleasedJobs() {
    return  _releasedJobs;
  }

  public void setReleasedJobs(int released) {
    _releasedJobs = released;
  }
}
