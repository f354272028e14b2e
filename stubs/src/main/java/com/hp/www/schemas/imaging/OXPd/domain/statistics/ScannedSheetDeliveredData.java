// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScannedSheetDeliveredData {

    protected String jobId;
    protected boolean duplex;

    public ScannedSheetDeliveredData() {
    }

    public ScannedSheetDeliveredData(final String jobId, final boolean duplex) {
        this.jobId = jobId;
        this.duplex = duplex;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(final String value) {
        this.jobId = value;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public void setDuplex(final boolean value) {
        this.duplex = value;
    }

    @Override
    public String toString() {
        return "ScannedSheetDeliveredData{" + "jobId=" + jobId
                + ", duplex=" + duplex + "}";
    }
}
