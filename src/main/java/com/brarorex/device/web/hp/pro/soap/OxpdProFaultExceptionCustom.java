/*
 * An OXPd fault built by wrapping another exception, whose toString lists the fault code, subcode,
 * reason and message on one line.
 */
package com.brarorex.device.web.hp.pro.soap;

import com.hp.www.oxpdpro.helpers.OXPdFaultException;

public class OxpdProFaultExceptionCustom extends OXPdFaultException {

    private static final long serialVersionUID = -1597203252099821286L;

    public OxpdProFaultExceptionCustom(Exception e)
    {
       super(e);
    }

    @Override
    public String toString() {

        // Null fields print as "null", for example "OxpdProFaultExceptionCustom{ Fault Code: null,
        // ... }".
        return this.getClass().getSimpleName() + "{"
                + " Fault Code: " + this.getFaultCode() + ","
                + " Fault SubCode: " + this.getFaultSubCode() + ","
                + " Fault Reason: " + this.getFaultReason() + ","
                + " Message: " + this.getMessage() + " }";
    }
}
