/*
 * Receives asynchronous scan callbacks from the device over SOAP and attaches the scanned files to
 * the matching scan job. linkSwA decodes the Base64 user string into a device ID and a scan job
 * ID, then checks the job's status through extDeviceApi. If the job is still open, it attaches
 * each inbound SOAP attachment in sorted key order and then posts a ScanJobProgressEvent on the
 * event bus. The WebServiceContext must be set, by @Resource injection or by the setter, before
 * linkSwA runs, because the attachments are read from it. The FTP operations always throw
 * UnsupportedOperationException.
 */
package com.brarorex.device.web.fujixerox.soap.linkage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.brarorex.device.web.fujixerox.scan.FujiXeroxScanJobInfo;
import com.brarorex.device.web.scan.ScanJobAttachFileException;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.ScanStatusEnum;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import jp.co.fujixerox._2007._12.aip.library.linkageservice.FtpPath;
import jp.co.fujixerox._2007._12.aip.library.linkageservice.LinkageParameter;
import jp.co.fujixerox._2007._12.aip.library.linkageservice.LinkageWSSoap;

import org.jvnet.staxex.StreamingDataHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SOAP Web Service for async callbacks from Fuji Xerox devices.
 *
 */
@Service
@WebService(endpointInterface = "jp.co.fujixerox._2007._12.aip.library.linkageservice.LinkageWSSoap")
public class LinkageService implements LinkageWSSoap {

    private static final Logger logger = LoggerFactory.getLogger(LinkageService.class);

    public static final String SOAP_VERSION = "SOAP/1.1";
    public static final String NAMESPACE = "http://www.fujixerox.co.jp/2007/12/aip/library/linkageService";
    public static final String METHOD_NAME = "LinkSwA";

    /**
     * Joins the namespace and the method name with a hash, giving the namespace followed by
     * "#LinkSwA".
     */
    public static final String SOAP_ACTION = String.format("%s#%s", NAMESPACE, METHOD_NAME);

    //should possibly be in ScanStatus?
    private static final Set<String> VALID_SCAN_STATUS = ImmutableSet.of(ScanStatusEnum.NEW.getName(),
            ScanStatusEnum.IN_PROGRESS.getName());

    /**
     * Group 1 is the device ID digits and group 2 is everything after the first colon. For
     * example, "42:job:7" gives device 42 and job "job:7". Because find() is used, leading text is
     * skipped: "x42:job" still matches at "42:job".
     */
    private static final Pattern USER_STRING_PATTERN = Pattern.compile("(\\d+):(.+)");

    @Resource
    private WebServiceContext context;

    private final ExtDeviceAPI extDeviceApi;

    private final EventBus eventBus;

    /**
     * Constructor for scan handler
     * @param extDeviceApi External device API
     * @param eventBus PaperCut event bus
     */
    @Autowired
    public LinkageService(ExtDeviceAPI extDeviceApi, EventBus eventBus) {
        this.extDeviceApi = extDeviceApi;
        this.eventBus = eventBus;
    }

    @Override
    public void linkSwA(LinkageParameter linkageParameter) {

        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException before
        // the pattern is checked.
        String userString = parseJobIdentifier(linkageParameter.getUserString());
        final Matcher matcher = USER_STRING_PATTERN.matcher(userString);
        if (!matcher.find()) {
            throw new IllegalArgumentException("User string '" + userString + "' does not match the required pattern");
        }

        // A digit run too long for a long makes parseLong throw NumberFormatException.
        long deviceId = Long.parseLong(matcher.group(1));
        String scanJobId = matcher.group(2);
        int imageCount = linkageParameter.getImageCount();

        logger.debug("Scan job ID '{}' for device '{}' uploaded {} images", scanJobId, deviceId, imageCount);

        // Validate status
        String scanJobStatus = extDeviceApi.getIntegratedScanJobStatus(scanJobId);
        // Only NEW or IN_PROGRESS jobs accept files. For any other status, the call only logs a
        // warning: nothing is attached and no event is posted.
        if (VALID_SCAN_STATUS.contains(scanJobStatus)) {
            try {
                // Files are attached before the event is posted, so listeners see a job that
                // already has its images. An IOException is rethrown unchecked because the
                // interface method declares no checked exceptions.
                parseInboundAttachments(scanJobId);
            } catch (IOException e) {
                throw new IllegalStateException("Attached scan job files cannot be retrieved", e);
            }

            // Send post-scan event
            eventBus.post(new ScanJobProgressEvent(new FujiXeroxScanJobInfo(
                    linkageParameter.getJobFlowID(), scanJobId, deviceId, imageCount)));
        } else {
            logger.warn("Received scanned images for job ID '{}' however it is in an invalid state: {}", scanJobId,
                    scanJobStatus);
        }
    }

    /**
     * Decoded bytes are read as UTF-8 text.
     */
    private String parseJobIdentifier(String encoded) {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Attach the inbound message attachments to the scan job.
     */
    protected void parseInboundAttachments(final String scanJobId) throws IOException {
        // This is the standard JAX-WS key for the inbound attachment map. If no map is present,
        // the method returns without attaching anything and without raising an error.
        Object attachmentObj = context.getMessageContext().get("javax.xml.ws.binding.attachments.inbound");

        if (attachmentObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<?, ?> attachMap = (Map<?, ?>) attachmentObj;

            // Attachments are attached in the order given by the sorted keys, not in the map's
            // iteration order, so files reach the job in a predictable sequence.
            List<?> fileNameList = getSortedList(attachMap);
            for (Object fileName : fileNameList) {
                Object attachObj = attachMap.get(fileName);
                // Values that are not StreamingDataHandler instances are skipped silently.
                if (attachObj instanceof StreamingDataHandler) {
                    StreamingDataHandler sdh = (StreamingDataHandler) attachObj;

                    // readOnce returns a stream that can be consumed only once. The handler is
                    // closed after the API has taken the data.
                    IntegratedScanResponse attachFileResp = extDeviceApi.integratedScanJobAttachFile(scanJobId, sdh.readOnce());
                    sdh.close();

                    logger.debug( "Added file status: {} message: {}", attachFileResp.getStatus(),
                            attachFileResp.getStatusMessage());
                    // The first ERROR response stops the loop. Files attached before it stay on
                    // the job, and later ones are not attempted.
                    if( attachFileResp.getStatus() == IntegratedScanResponse.Status.ERROR){
                        logger.info( "Error attaching file. Possibly ran out of allowed size?");
                        throw new ScanJobAttachFileException( attachFileResp);
                    }
                }
            }
        }
    }

    @Override
    public void linkFileTransfer(LinkageParameter linkageParameter) {
        throw new UnsupportedOperationException("FTP operations are not supported");
    }

    @Override
    public FtpPath createFolder() {
        throw new UnsupportedOperationException("FTP operations are not supported");
    }

    @Override
    public void deleteFolder(String folderPath) {
        throw new UnsupportedOperationException("FTP operations are not supported");
    }

    /**
     * Lets tests supply a context in place of the container-injected one.
     */
    @VisibleForTesting
    public void setWebServiceContext(WebServiceContext context) {
        this.context = context;
    }

    /**
     * Return the keys of the given map sorted in alphanumeric order.
     * @param inMap Map of attachment content IDs to their data handlers
     * @return A sorted list of the map's keys
     */
    List<?> getSortedList(Map<?, ?> inMap) {
        // Keys are compared with AlphanumComparator and collected into a new list, so the map
        // itself is not reordered.
        return inMap.keySet().stream().sorted(new AlphanumComparator()).collect(Collectors.toList());
    }
}
