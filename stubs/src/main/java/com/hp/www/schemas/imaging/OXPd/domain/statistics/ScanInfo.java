// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanInfo {

    protected long simplexSheets;
    protected long duplexSheets;

    public ScanInfo() {
    }

    public ScanInfo(final long simplexSheets, final long duplexSheets) {
        this.simplexSheets = simplexSheets;
        this.duplexSheets = duplexSheets;
    }

    public long getSimplexSheets() {
        return simplexSheets;
    }

    public void setSimplexSheets(final long value) {
        this.simplexSheets = value;
    }

    public long getDuplexSheets() {
        return duplexSheets;
    }

    public void setDuplexSheets(final long value) {
        this.duplexSheets = value;
    }

    @Override
    public String toString() {
        return "ScanInfo{" + "simplexSheets=" + simplexSheets
                + ", duplexSheets=" + duplexSheets + "}";
    }
}
