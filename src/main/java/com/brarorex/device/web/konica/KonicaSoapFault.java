/*
 * Reads a SOAPFaultException into an immutable value holding the standard fault code and string
 * plus three optional texts Konica places in the fault detail. fromException is the only way to
 * build one. It scans every child of every detail entry for elements named FaultRequest,
 * ErrorDetails and ErrorDescription, and toString renders all five fields.
 */
package com.brarorex.device.web.konica;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.DetailEntry;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.w3c.dom.Node;

/**
 * This class provides access to Konica's non standard exception details.
 */
public class KonicaSoapFault {
    /**
     * Package-private, so code in this package can read them directly; faultCode and faultString
     * come straight from the SOAPFault.
     */
    final String faultCode;
    final String faultString;
    @Nullable final String faultRequest;
    @Nullable final String errorDetails;
    @Nullable final String errorDescription;

    static KonicaSoapFault fromException(final SOAPFaultException ex) {
        // Stay null when the fault has no detail or the matching element is absent.
        String faultRequest = null,
                errorDetails = null,
                errorDescription = null;
        final SOAPFault fault = ex.getFault();
        final Detail detail = fault.getDetail();
        if (detail != null) {
            for (final Iterator<?> it = detail.getDetailEntries(); it.hasNext(); ) {
                DetailEntry detailEntry = (DetailEntry) it.next();
                for (int i = 0; i < detailEntry.getChildNodes().getLength(); i++) {
                    final Node node = detailEntry.getChildNodes().item(i);
                    // Matches the exact qualified node name, so a prefixed name such as
                    // ns:ErrorDetails is ignored. When a name occurs more than once the last
                    // occurrence wins, and other children are skipped.
                    switch (node.getNodeName()) {
                        case "FaultRequest":
                            faultRequest = node.getTextContent();
                            break;
                        case "ErrorDetails":
                            errorDetails = node.getTextContent();
                            break;
                        case "ErrorDescription":
                            errorDescription = node.getTextContent();
                            break;
                    }
                }
            }
        }
        return new KonicaSoapFault(fault.getFaultCode(), fault.getFaultString(), faultRequest, errorDetails, errorDescription);
    }

    private KonicaSoapFault(final String faultCode, final String faultString,
                            @Nullable final String faultRequest,
                            @Nullable final String errorDetails,
                            @Nullable final String errorDescription) {
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.faultRequest = faultRequest;
        this.errorDetails = errorDetails;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        // Short prefix style gives KonicaSoapFault[faultCode=...,faultString=...,...] and null
        // fields appear as <null>.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
                append("faultCode", faultCode).
                append("faultString", faultString).
                append("faultRequest", faultRequest).
                append("errorDetails", errorDetails).
                append("errorDescription", errorDescription).
                toString();
    }
}
