// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class XMLElementContainer {

    @XmlAnyElement
    protected List<Object> any;

    public XMLElementContainer() {
    }

    public XMLElementContainer(final List<Object> any) {
        this.any = any;
    }

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }

    @Override
    public String toString() {
        return "XMLElementContainer{" + "any=" + any + "}";
    }
}
