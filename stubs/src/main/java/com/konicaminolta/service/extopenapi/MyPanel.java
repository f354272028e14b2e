/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MyPanel {
    @XmlElement(name = "ChangeMyPanel")
    protected short changeMyPanel;
    @XmlElement(name = "Enable")
    protected short enable;
    @XmlElement(name = "EntryProgramMemoryShortCut")
    protected short entryProgramMemoryShortCut;

    public void setChangeMyPanel(short value) {
        this.changeMyPanel = value;
    }

    public void setEnable(short value) {
        this.enable = value;
    }

    public void setEntryProgramMemoryShortCut(short value) {
        this.entryProgramMemoryShortCut = value;
    }
}
