/*
 * Holds a service name and device id and turns them into one string, a fixed prefix and dot, the
 * service, "@device:" and the id, and parses that form back, with equality and hashing on both
 * fields.
 */
package com.brarorex.device.web.hp.soap;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HpServerContextId {

  /**
   * matches() needs the whole string to fit, with a word-character service and a plain-digit id. A
   * value() built from a service containing '-' or '.', or from a negative id, cannot be read
   * back.
   */
  private final static Pattern PATTERN = Pattern.compile("papercut\\.(\\w+)\\@device:(\\d+)");

  public final String service;
  public final long deviceId;

  public HpServerContextId(final String service, final long deviceId) {
    this.service = service;
    this.deviceId = deviceId;
  }

  public String value() {
    return "papercut." + service + "@device:" + deviceId;
  }

  private static HpServerContextId from(final String value) {
    Matcher m = PATTERN.matcher(value);
    if (m.matches()) {
      String service = m.group(1);
      // More than 19 digits, or any value above Long.MAX_VALUE, makes parseLong throw
      // NumberFormatException.
      long deviceId = Long.parseLong(m.group(2));
      return new HpServerContextId(service, deviceId);
    }
    throw new IllegalArgumentException("Invalid SCI: " + value);
  }

  /**
   * Also rejects a well-formed value whose service differs from expectedService; the comparison is
   * case-sensitive.
   */
  public static HpServerContextId from(final String value, final String expectedService) {
    HpServerContextId sci = from(value);
    if (!sci.service.equals(expectedService)) {
      throw new IllegalArgumentException("Unexpected SCI service: " + sci.service);
    }
    return sci;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 89 * hash + Objects.hashCode(this.service);
    hash = 89 * hash + Long.hashCode(this.deviceId);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final HpServerContextId other = (HpServerContextId) obj;
    if (this.deviceId != other.deviceId) {
      return false;
    }
    return Objects.equals(this.service, other.service);
  }

  @Override
  public String toString() {
    return "ServerContextId{" + "service=" + service + ", deviceId=" + deviceId + '}';
  }
}
