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
public class ScreenPartsControlList {
    @XmlElement(name = "ArraySize")
    protected Short arraySize;
    @XmlElement(name = "Control")
    protected List<ScreenPartsControl> control;

    public void setArraySize(Short value) {
        this.arraySize = value;
    }

    public List<ScreenPartsControl> getControl() {
        if (control == null) {
            control = new ArrayList<>();
        }
        return control;
    }
}
