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
public class TypeDestinationList {
    @XmlElement(name = "Destination")
    protected List<TypeDestination> destination;

    public List<TypeDestination> getDestination() {
        if (destination == null) {
            destination = new ArrayList<>();
        }
        return destination;
    }
}
