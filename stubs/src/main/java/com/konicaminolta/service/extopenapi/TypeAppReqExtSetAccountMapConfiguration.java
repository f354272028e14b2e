/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtSetAccountMapConfiguration {
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "Configuration")
    protected AccountMapConfiguration configuration;
    @XmlElement(name = "CurrencyUnit")
    protected String currencyUnit;
    @XmlElement(name = "DocumentSizeList")
    protected DocumentSizeList documentSizeList;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "OperatorInfo")
    protected ReqOperatorInfo operatorInfo;
    @XmlElement(name = "ScanAccountForm")
    protected short scanAccountForm;
    @XmlElement(name = "UnitSize")
    protected short unitSize;

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public void setConfiguration(AccountMapConfiguration value) {
        this.configuration = value;
    }

    public void setCurrencyUnit(String value) {
        this.currencyUnit = value;
    }

    public void setDocumentSizeList(DocumentSizeList value) {
        this.documentSizeList = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public ReqOperatorInfo getOperatorInfo() {
        return operatorInfo;
    }

    public void setOperatorInfo(ReqOperatorInfo value) {
        this.operatorInfo = value;
    }

    public void setScanAccountForm(short value) {
        this.scanAccountForm = value;
    }

    public void setUnitSize(short value) {
        this.unitSize = value;
    }
}
