// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.lecodegen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class LeHidReport {

    protected String reportType;
    protected byte[] data;

    public LeHidReport() {
    }

    public LeHidReport(final String reportType, final byte[] data) {
        this.reportType = reportType;
        this.data = data;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(final String value) {
        this.reportType = value;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(final byte[] value) {
        this.data = value;
    }

    @Override
    public String toString() {
        return "LeHidReport{" + "reportType=" + reportType
                + ", data=" + java.util.Arrays.toString(data) + "}";
    }
}
