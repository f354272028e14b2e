/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqNotifyCounterAccount {
    @XmlElement(name = "Copy")
    protected NotifyCounterAccountCopy copy;
    @XmlElement(name = "Fax")
    protected NotifyCounterAccountFax fax;
    @XmlElement(name = "Print")
    protected NotifyCounterAccountPrint print;
    @XmlElement(name = "Scan")
    protected NotifyCounterAccountScan scan;

    public NotifyCounterAccountCopy getCopy() {
        return copy;
    }

    public NotifyCounterAccountFax getFax() {
        return fax;
    }

    public NotifyCounterAccountPrint getPrint() {
        return print;
    }

    public NotifyCounterAccountScan getScan() {
        return scan;
    }
}
