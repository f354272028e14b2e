/*
 * Fixed pairs of fault code and sub-code; both constants share the code soap:Client, so only the
 * sub-code tells them apart.
 */
package com.brarorex.device.web.sharposan2.osa;

/**
 * SOAP faults of the device that the scan start tells apart: the fault code (as
 * {@code SOAPFault.getFaultCode()} gives it) and the text of the {@code sub-code} element under the
 * {@code osa-detail} detail entry.
 */
public enum OsaFault {
  ORIGINAL_NOT_FOUND("soap:Client", "original-not-found"),
  ACCESS_DENIED("soap:Client", "access-denied");

  private final String code;
  private final String subCode;

  /**
   * Each constant supplies both values, and they never change after construction.
   */
  OsaFault(final String code, final String subCode) {
    this.code = code;
    this.subCode = subCode;
  }

  public String getCode() {
    return code;
  }

  public String getSubCode() {
    return subCode;
  }
}
