/*
 * Named timestamp marks for job start and end; isMatch compares a given name ignoring case and
 * returns false for null.
 */
package com.brarorex.device.web.sharposan2.osa;

import org.apache.commons.lang.StringUtils;

public enum OsaTimestampMark {

  JOB_START("JOB_START"),
  JOB_END("JOB_END");

  private final String markName;

  private OsaTimestampMark(final String markName) {
    this.markName = markName;
  }

  public boolean isMatch(final String markName) {
    return StringUtils.equalsIgnoreCase(this.markName, markName);
  }
}
