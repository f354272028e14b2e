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
public class CmTypeCounter {
    @XmlElement(name = "Copy2Color")
    protected BigInteger copy2Color;
    @XmlElement(name = "Copy2ColorLarge")
    protected BigInteger copy2ColorLarge;
    @XmlElement(name = "CopyBlack")
    protected BigInteger copyBlack;
    @XmlElement(name = "CopyBlackLarge")
    protected BigInteger copyBlackLarge;
    @XmlElement(name = "CopyFullColor")
    protected BigInteger copyFullColor;
    @XmlElement(name = "CopyFullColorLarge")
    protected BigInteger copyFullColorLarge;
    @XmlElement(name = "CopySingleColor")
    protected BigInteger copySingleColor;
    @XmlElement(name = "CopySingleColorLarge")
    protected BigInteger copySingleColorLarge;
    @XmlElement(name = "CopyTotal")
    protected BigInteger copyTotal;
    @XmlElement(name = "CopyTotalLarge")
    protected BigInteger copyTotalLarge;
    @XmlElement(name = "FaxRx")
    protected BigInteger faxRx;
    @XmlElement(name = "FaxTx")
    protected BigInteger faxTx;
    @XmlElement(name = "NumberOfPrints")
    protected BigInteger numberOfPrints;
    @XmlElement(name = "Print2Color")
    protected BigInteger print2Color;
    @XmlElement(name = "Print2ColorLarge")
    protected BigInteger print2ColorLarge;
    @XmlElement(name = "PrintBlack")
    protected BigInteger printBlack;
    @XmlElement(name = "PrintBlackLarge")
    protected BigInteger printBlackLarge;
    @XmlElement(name = "PrintFullColor")
    protected BigInteger printFullColor;
    @XmlElement(name = "PrintFullColorLarge")
    protected BigInteger printFullColorLarge;
    @XmlElement(name = "PrintTotal")
    protected BigInteger printTotal;
    @XmlElement(name = "PrintTotalLarge")
    protected BigInteger printTotalLarge;
    @XmlElement(name = "ScanFaxPrint")
    protected BigInteger scanFaxPrint;
    @XmlElement(name = "ScanFaxPrintBlack")
    protected BigInteger scanFaxPrintBlack;
    @XmlElement(name = "ScanFaxPrintBlackLarge")
    protected BigInteger scanFaxPrintBlackLarge;
    @XmlElement(name = "ScanFaxPrintFullColor")
    protected BigInteger scanFaxPrintFullColor;
    @XmlElement(name = "ScanFaxPrintFullColorLarge")
    protected BigInteger scanFaxPrintFullColorLarge;
    @XmlElement(name = "ScanFaxPrintLarge")
    protected BigInteger scanFaxPrintLarge;
    @XmlElement(name = "ScanFaxScans")
    protected BigInteger scanFaxScans;
    @XmlElement(name = "ScanFaxScansLarge")
    protected BigInteger scanFaxScansLarge;

    public BigInteger getCopy2Color() {
        return copy2Color;
    }

    public BigInteger getCopy2ColorLarge() {
        return copy2ColorLarge;
    }

    public BigInteger getCopyBlack() {
        return copyBlack;
    }

    public BigInteger getCopyBlackLarge() {
        return copyBlackLarge;
    }

    public BigInteger getCopyFullColor() {
        return copyFullColor;
    }

    public BigInteger getCopyFullColorLarge() {
        return copyFullColorLarge;
    }

    public BigInteger getCopySingleColor() {
        return copySingleColor;
    }

    public BigInteger getCopySingleColorLarge() {
        return copySingleColorLarge;
    }

    public BigInteger getCopyTotal() {
        return copyTotal;
    }

    public BigInteger getCopyTotalLarge() {
        return copyTotalLarge;
    }

    public BigInteger getFaxRx() {
        return faxRx;
    }

    public BigInteger getFaxTx() {
        return faxTx;
    }

    public BigInteger getNumberOfPrints() {
        return numberOfPrints;
    }

    public BigInteger getPrint2Color() {
        return print2Color;
    }

    public BigInteger getPrint2ColorLarge() {
        return print2ColorLarge;
    }

    public BigInteger getPrintBlack() {
        return printBlack;
    }

    public BigInteger getPrintBlackLarge() {
        return printBlackLarge;
    }

    public BigInteger getPrintFullColor() {
        return printFullColor;
    }

    public BigInteger getPrintFullColorLarge() {
        return printFullColorLarge;
    }

    public BigInteger getPrintTotal() {
        return printTotal;
    }

    public BigInteger getPrintTotalLarge() {
        return printTotalLarge;
    }

    public BigInteger getScanFaxPrint() {
        return scanFaxPrint;
    }

    public BigInteger getScanFaxPrintBlack() {
        return scanFaxPrintBlack;
    }

    public BigInteger getScanFaxPrintBlackLarge() {
        return scanFaxPrintBlackLarge;
    }

    public BigInteger getScanFaxPrintFullColor() {
        return scanFaxPrintFullColor;
    }

    public BigInteger getScanFaxPrintFullColorLarge() {
        return scanFaxPrintFullColorLarge;
    }

    public BigInteger getScanFaxPrintLarge() {
        return scanFaxPrintLarge;
    }

    public BigInteger getScanFaxScans() {
        return scanFaxScans;
    }

    public BigInteger getScanFaxScansLarge() {
        return scanFaxScansLarge;
    }
}
