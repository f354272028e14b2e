/*
 * Wraps any exception as an OXPd fault, giving executeOxpdAction's fault handlers one type, and
 * prints its fault code, subcode, reason and message on one line.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

/**
 * Exception that can be thrown to carry useful data from calling OXPd.
 *
 */
public class OxpdFaultExceptionCustom extends OXPdFaultException {

  private static final long serialVersionUID = -1838984490898505262L;

  public OxpdFaultExceptionCustom(Exception e) {
    super(e);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{ "
        + "Fault Code: " + this.getFaultCode()
        + ", "
        + "Fault SubCode: " + this.getFaultSubCode()
        + ", "
        + "Fault Reason: " + this.getFaultReason()
        + ", "
        + "Message: " + this.getMessage()
        + " }";
  }
}
