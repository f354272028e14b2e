/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Collects limit settings write-only from Java: every field has a setter and no getter, and the
 * primitive shorts are marshalled as 0 unless set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CounterLimitSetting {
    @XmlElement(name = "AccountMapNotifyTiming")
    protected AccountMapNotifyTiming accountMapNotifyTiming;
    @XmlElement(name = "DisplayBalance")
    protected short displayBalance;
    @XmlElement(name = "DisplayBalanceType")
    protected short displayBalanceType;
    @XmlElement(name = "JobDelete")
    protected JobDelete jobDelete;
    @XmlElement(name = "LimitType")
    protected short limitType;
    @XmlElement(name = "OffHookQuickSendType")
    protected short offHookQuickSendType;

    public void setAccountMapNotifyTiming(AccountMapNotifyTiming value) {
        this.accountMapNotifyTiming = value;
    }

    public void setDisplayBalance(short value) {
        this.displayBalance = value;
    }

    public void setDisplayBalanceType(short value) {
        this.displayBalanceType = value;
    }

    public void setJobDelete(JobDelete value) {
        this.jobDelete = value;
    }

    public void setLimitType(short value) {
        this.limitType = value;
    }

    public void setOffHookQuickSendType(short value) {
        this.offHookQuickSendType = value;
    }
}
