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
public class TypeValueListListValueList {
    @XmlElement(name = "ArraySize")
    protected short arraySize;
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "Value")
    protected List<String> value;

    public short getArraySize() {
        return arraySize;
    }

    public void setArraySize(short value) {
        this.arraySize = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
