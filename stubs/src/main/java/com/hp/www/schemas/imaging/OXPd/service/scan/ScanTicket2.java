// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeoutAndRetry;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanTicket2 {

    protected BasicOptions2 basicOptions;
    protected WebResourceWithTimeoutAndRetry callback;
    protected WebResourceWithTimeoutAndRetry destination;
    protected FileOptions fileOptions;
    protected String metadata;
    protected String jobName;
    protected TransmissionMode transmissionMode;

    public ScanTicket2() {
    }

    public ScanTicket2(final BasicOptions2 basicOptions, final WebResourceWithTimeoutAndRetry callback, final WebResourceWithTimeoutAndRetry destination, final FileOptions fileOptions, final String metadata, final String jobName, final TransmissionMode transmissionMode) {
        this.basicOptions = basicOptions;
        this.callback = callback;
        this.destination = destination;
        this.fileOptions = fileOptions;
        this.metadata = metadata;
        this.jobName = jobName;
        this.transmissionMode = transmissionMode;
    }

    public BasicOptions2 getBasicOptions() {
        return basicOptions;
    }

    public void setBasicOptions(final BasicOptions2 value) {
        this.basicOptions = value;
    }

    public WebResourceWithTimeoutAndRetry getCallback() {
        return callback;
    }

    public void setCallback(final WebResourceWithTimeoutAndRetry value) {
        this.callback = value;
    }

    public WebResourceWithTimeoutAndRetry getDestination() {
        return destination;
    }

    public void setDestination(final WebResourceWithTimeoutAndRetry value) {
        this.destination = value;
    }

    public FileOptions getFileOptions() {
        return fileOptions;
    }

    public void setFileOptions(final FileOptions value) {
        this.fileOptions = value;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(final String value) {
        this.metadata = value;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(final String value) {
        this.jobName = value;
    }

    public TransmissionMode getTransmissionMode() {
        return transmissionMode;
    }

    public void setTransmissionMode(final TransmissionMode value) {
        this.transmissionMode = value;
    }

    @Override
    public String toString() {
        return "ScanTicket2{" + "basicOptions=" + basicOptions
                + ", callback=" + callback
                + ", destination=" + destination
                + ", fileOptions=" + fileOptions
                + ", metadata=" + metadata
                + ", jobName=" + jobName
                + ", transmissionMode=" + transmissionMode + "}";
    }
}
