/*
 * Immutable major and minor pair; both toString and asDouble join the two parts with a dot.
 */
package com.brarorex.device.web.konica.model;

/**
 * An OpenAPI function version, major.minor.
 */
public final class KonicaVersion {

  private final int major;
  private final int minor;

  public KonicaVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  /** The version as the number major.minor, e.g. 4.9 for (4, 9). */
  public double asDouble() {
    // Builds the text and parses it, so (4, 9) becomes the string "4.9" and then the double 4.9;
    // the minor part is read as the digits after the point.
    return Double.parseDouble(major + "." + minor);
  }

  @Override
  public String toString() {
    return major + "." + minor;
  }
}
