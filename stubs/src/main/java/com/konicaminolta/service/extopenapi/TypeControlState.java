/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeControlState {
    @XmlElement(name = "AuthenticationDevice")
    protected TypeAuthenticationDevice authenticationDevice;
    @XmlElement(name = "State")
    protected TypeState state;

    public void setAuthenticationDevice(TypeAuthenticationDevice value) {
        this.authenticationDevice = value;
    }

    public void setState(TypeState value) {
        this.state = value;
    }
}
