/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationState {
    @XmlElement(name = "Screen")
    protected CmTypeScreen screen;
    @XmlElement(name = "State")
    protected short state;
    @XmlElement(name = "TouchAndPrint")
    protected TouchAndPrint touchAndPrint;

    public void setScreen(CmTypeScreen value) {
        this.screen = value;
    }

    public short getState() {
        return state;
    }

    public void setState(short value) {
        this.state = value;
    }

    public void setTouchAndPrint(TouchAndPrint value) {
        this.touchAndPrint = value;
    }
}
