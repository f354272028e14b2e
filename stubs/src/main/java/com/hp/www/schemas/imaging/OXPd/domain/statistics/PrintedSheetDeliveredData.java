// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintedSheetDeliveredData {

    protected String jobId;
    protected PrintedSheetSet printedSheetSet;

    public PrintedSheetDeliveredData() {
    }

    public PrintedSheetDeliveredData(final String jobId, final PrintedSheetSet printedSheetSet) {
        this.jobId = jobId;
        this.printedSheetSet = printedSheetSet;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(final String value) {
        this.jobId = value;
    }

    public PrintedSheetSet getPrintedSheetSet() {
        return printedSheetSet;
    }

    public void setPrintedSheetSet(final PrintedSheetSet value) {
        this.printedSheetSet = value;
    }

    @Override
    public String toString() {
        return "PrintedSheetDeliveredData{" + "jobId=" + jobId
                + ", printedSheetSet=" + printedSheetSet + "}";
    }
}
