// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class HidReport {

    protected HidReportType reportType;
    protected byte[] data;

    public HidReport() {
    }

    public HidReport(final HidReportType reportType, final byte[] data) {
        this.reportType = reportType;
        this.data = data;
    }

    public HidReportType getReportType() {
        return reportType;
    }

    public void setReportType(final HidReportType value) {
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
        return "HidReport{" + "reportType=" + reportType
                + ", data=" + java.util.Arrays.toString(data) + "}";
    }
}
