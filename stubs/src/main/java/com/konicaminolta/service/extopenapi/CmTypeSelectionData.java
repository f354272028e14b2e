/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeSelectionData {
    @XmlElement(name = "EndFlag")
    protected short endFlag;
    @XmlElement(name = "SelectionList")
    protected TypeSelectionDataSelectionList selectionList;
    @XmlElement(name = "TotalItem")
    protected BigInteger totalItem;

    public void setEndFlag(short value) {
        this.endFlag = value;
    }

    public void setSelectionList(TypeSelectionDataSelectionList value) {
        this.selectionList = value;
    }

    public void setTotalItem(BigInteger value) {
        this.totalItem = value;
    }
}
