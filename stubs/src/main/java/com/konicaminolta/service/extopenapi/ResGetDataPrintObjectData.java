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
public class ResGetDataPrintObjectData {
    @XmlElement(name = "EndFlag")
    protected short endFlag;
    @XmlElement(name = "PrintObjectList")
    protected ResGetDataPrintObjectList printObjectList;
    @XmlElement(name = "TotalItem")
    protected BigInteger totalItem;

    public void setEndFlag(short value) {
        this.endFlag = value;
    }

    public void setPrintObjectList(ResGetDataPrintObjectList value) {
        this.printObjectList = value;
    }

    public void setTotalItem(BigInteger value) {
        this.totalItem = value;
    }
}
