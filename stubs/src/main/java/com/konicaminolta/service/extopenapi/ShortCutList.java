/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ShortCutList {
    @XmlElement(name = "ArraySize")
    protected short arraySize;
    @XmlElement(name = "ShortCut")
    protected List<ShortCut> shortCut;

    public void setArraySize(short value) {
        this.arraySize = value;
    }

    public List<ShortCut> getShortCut() {
        if (shortCut == null) {
            shortCut = new ArrayList<>();
        }
        return shortCut;
    }
}
