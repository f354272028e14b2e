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
public class AuthParameterList {
    @XmlElement(name = "ArraySize")
    protected int arraySize;
    @XmlElement(name = "AuthParameter")
    protected List<String> authParameter;

    public void setArraySize(int value) {
        this.arraySize = value;
    }

    public List<String> getAuthParameter() {
        if (authParameter == null) {
            authParameter = new ArrayList<>();
        }
        return authParameter;
    }
}
