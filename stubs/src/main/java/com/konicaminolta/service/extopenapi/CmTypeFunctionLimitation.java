/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeFunctionLimitation {
    @XmlElement(name = "AddressManualInput")
    protected short addressManualInput;
    @XmlElement(name = "Box")
    protected short box;
    @XmlElement(name = "Copy")
    protected short copy;
    @XmlElement(name = "Fax")
    protected short fax;
    @XmlElement(name = "OutputLimitation")
    protected TypeFunctionLimitationOutputLimitation outputLimitation;
    @XmlElement(name = "Print")
    protected short print;
    @XmlElement(name = "PrintSend")
    protected short printSend;
    @XmlElement(name = "ReferenceLevel")
    protected TypeFunctionLimitationReferenceLevel referenceLevel;
    @XmlElement(name = "Scan")
    protected short scan;
    @XmlElement(name = "ScanToUsb")
    protected short scanToUsb;

    public void setAddressManualInput(short value) {
        this.addressManualInput = value;
    }

    public void setBox(short value) {
        this.box = value;
    }

    public short getCopy() {
        return copy;
    }

    public void setCopy(short value) {
        this.copy = value;
    }

    public short getFax() {
        return fax;
    }

    public void setFax(short value) {
        this.fax = value;
    }

    public TypeFunctionLimitationOutputLimitation getOutputLimitation() {
        return outputLimitation;
    }

    public void setOutputLimitation(TypeFunctionLimitationOutputLimitation value) {
        this.outputLimitation = value;
    }

    public short getPrint() {
        return print;
    }

    public void setPrint(short value) {
        this.print = value;
    }

    public void setPrintSend(short value) {
        this.printSend = value;
    }

    public void setReferenceLevel(TypeFunctionLimitationReferenceLevel value) {
        this.referenceLevel = value;
    }

    public short getScan() {
        return scan;
    }

    public void setScan(short value) {
        this.scan = value;
    }

    public short getScanToUsb() {
        return scanToUsb;
    }

    public void setScanToUsb(short value) {
        this.scanToUsb = value;
    }
}
