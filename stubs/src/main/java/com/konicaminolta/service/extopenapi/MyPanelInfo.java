/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MyPanelInfo {
    @XmlElement(name = "InitialScreen")
    protected short initialScreen;
    @XmlElement(name = "PanelLanguage")
    protected short panelLanguage;
    @XmlElement(name = "ShortCutList")
    protected ShortCutList shortCutList;

    public void setInitialScreen(short value) {
        this.initialScreen = value;
    }

    public void setPanelLanguage(short value) {
        this.panelLanguage = value;
    }

    public void setShortCutList(ShortCutList value) {
        this.shortCutList = value;
    }
}
