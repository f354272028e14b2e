// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class HidInfo {

    protected boolean isReading;

    public HidInfo() {
    }

    public HidInfo(final boolean isReading) {
        this.isReading = isReading;
    }

    public boolean isIsReading() {
        return isReading;
    }

    public void setIsReading(final boolean value) {
        this.isReading = value;
    }

    @Override
    public String toString() {
        return "HidInfo{" + "isReading=" + isReading + "}";
    }
}
