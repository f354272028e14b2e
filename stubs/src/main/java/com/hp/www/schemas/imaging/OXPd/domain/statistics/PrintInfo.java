// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintInfo {

    protected long totalImpressions;
    protected long colorImpressions;
    protected long duplexSheets;
    protected PrintedSheetInfo printedSheetInfo;

    public PrintInfo() {
    }

    public PrintInfo(final long totalImpressions, final long colorImpressions, final long duplexSheets, final PrintedSheetInfo printedSheetInfo) {
        this.totalImpressions = totalImpressions;
        this.colorImpressions = colorImpressions;
        this.duplexSheets = duplexSheets;
        this.printedSheetInfo = printedSheetInfo;
    }

    public long getTotalImpressions() {
        return totalImpressions;
    }

    public void setTotalImpressions(final long value) {
        this.totalImpressions = value;
    }

    public long getColorImpressions() {
        return colorImpressions;
    }

    public void setColorImpressions(final long value) {
        this.colorImpressions = value;
    }

    public long getDuplexSheets() {
        return duplexSheets;
    }

    public void setDuplexSheets(final long value) {
        this.duplexSheets = value;
    }

    public PrintedSheetInfo getPrintedSheetInfo() {
        return printedSheetInfo;
    }

    public void setPrintedSheetInfo(final PrintedSheetInfo value) {
        this.printedSheetInfo = value;
    }

    @Override
    public String toString() {
        return "PrintInfo{" + "totalImpressions=" + totalImpressions
                + ", colorImpressions=" + colorImpressions
                + ", duplexSheets=" + duplexSheets
                + ", printedSheetInfo=" + printedSheetInfo + "}";
    }
}
