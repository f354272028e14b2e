// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

/**
 * A SOAP fault the printer answered with: code, subcode (such as InvalidParameter) and reason.
 */
public class OXPdFaultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String faultCode;
    private final String faultSubCode;
    private final String faultReason;

    public OXPdFaultException(final String faultCode, final String faultSubCode, final String faultReason) {
        super(faultReason);
        this.faultCode = faultCode;
        this.faultSubCode = faultSubCode;
        this.faultReason = faultReason;
    }

    public OXPdFaultException(final Exception cause) {
        super(cause.getMessage(), cause);
        final OXPdFaultException fault = cause instanceof OXPdFaultException f ? f : null;
        this.faultCode = fault == null ? null : fault.faultCode;
        this.faultSubCode = fault == null ? null : fault.faultSubCode;
        this.faultReason = fault == null ? null : fault.faultReason;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultSubCode() {
        return faultSubCode;
    }

    public String getFaultReason() {
        return faultReason;
    }
}
