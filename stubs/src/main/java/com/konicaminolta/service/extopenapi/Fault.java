/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.ws.WebFault;

/** SOAP fault the printer answers with. */
@WebFault(name = "Fault", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI")
public class Fault extends Exception {

    private final TypeFault faultInfo;

    public Fault(String message, TypeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TypeFault getFaultInfo() {
        return faultInfo;
    }
}
