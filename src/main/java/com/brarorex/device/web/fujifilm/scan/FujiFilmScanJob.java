/*
 * Carries one scan job's identity, its chosen file type, a running page count and the SOAP
 * execute-job message. ExecuteJobTemplateMessageFactory builds that message once, at construction,
 * from the device, server job ID, maximum paper size and scan settings. FujiFilmScanSession
 * creates the job, later assigns the device-provided ID through setJobId, and adds up progress
 * through setPagesCompleted.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.Serializable;

import javax.xml.datatype.DatatypeConfigurationException;

public class FujiFilmScanJob implements CommonScanJob<String>, Serializable {

    private static final long serialVersionUID = 1021785226141945276L;

    private final long deviceId;
    private final String username;
    private final String serverJobId;
    private final SOAPMessage executeJobTemplate;
    private final FileTypeEnum fileType;
    /**
     * Device-assigned ID; it stays null until the session handles the job's initialisation event.
     */
    private String jobId;
    /**
     * Running total; the session adds each progress event's count to it.
     */
    private int imageCount = 0;

    public FujiFilmScanJob(
            long deviceId,
            String username,
            String serverJobId,
            PaperSizeEnum maxPaperSize,
            ScanSettings scanSettings,
            ExecuteJobTemplateMessageFactory messageFactory
    ) throws SOAPException, JAXBException, DatatypeConfigurationException {
        this.deviceId = deviceId;
        this.username = username;
        this.serverJobId = serverJobId;
        this.fileType = scanSettings.getFileType();
        // Any SOAP, JAXB or datatype failure from the factory propagates, so no job object is
        // created when the template can't be built.
        this.executeJobTemplate = messageFactory.executeJobTemplateOf(deviceId, serverJobId, maxPaperSize,
                scanSettings);
    }

    @Override
    public String getId() {
        return jobId;
    }

    public void setJobId(final String jobId) {
        this.jobId = jobId;
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public ScanInputSource getInputSource() {
        // Always AUTO, whatever the settings say.
        return ScanInputSource.AUTO;
    }

    @Override
    public FileTypeEnum getFileType() {
        return this.fileType;
    }

    public String getServerJobId() {
        return serverJobId;
    }

    @Override
    public int getPagesCompleted() {
        return imageCount;
    }

    @Override
    public void setPagesCompleted(final int pagesCompleted) {
        imageCount = pagesCompleted;
    }

    public SOAPMessage getExecuteJobTemplate() {
        return executeJobTemplate;
    }
}
