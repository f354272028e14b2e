/*
 * Handles the device's LinkSwA callback. The Base64 user string decodes to a device id and scan
 * job id, the job's status is fetched, and only for a new or in-progress job is each inbound
 * attachment uploaded in sorted content-id order before a ScanJobProgressEvent is posted.
 * Attachments come from the injected WebServiceContext, which tests replace through
 * setWebServiceContext. File-transfer linkage always throws.
 */
package com.brarorex.device.web.fujifilm.soap.linkage;

import com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkageParameter;
import com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkageServiceSoap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanJobInfo;
import com.brarorex.device.web.scan.ScanJobAttachFileException;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.ScanStatusEnum;

import jakarta.activation.DataHandler;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The callback service of a linkage flow.
 */
@Service(value = "FujiFilmLinkageService")
@WebService(endpointInterface = "com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkageServiceSoap")
public class LinkageService implements LinkageServiceSoap {

    private static final Logger logger = LoggerFactory.getLogger(LinkageService.class);

    public static final String SOAP_VERSION = "SOAP/1.1";
    public static final String NAMESPACE = "http://www.fujifilm.com/fb/2021/04/aip/library/linkageService";
    public static final String METHOD_NAME = "LinkSwA";
    public static final String SOAP_ACTION = String.format("%s#%s", NAMESPACE, METHOD_NAME);

    private static final Set<String> VALID_SCAN_STATUS = ImmutableSet.of(
            ScanStatusEnum.NEW.getName(),
            ScanStatusEnum.IN_PROGRESS.getName()
    );

    /**
     * find() allows text before the digits, and the greedy tail keeps later colons, so
     * "42:job-7:x" gives device 42 and job "job-7:x".
     */
    private static final Pattern USER_STRING_PATTERN = Pattern.compile("(\\d+):(.+)");
    @Resource
    private WebServiceContext context;

    private final ExtDeviceAPI extDeviceApi;
    private final EventBus eventBus;

    @Autowired
    public LinkageService(final ExtDeviceAPI extDeviceApi, final EventBus eventBus) {
        this.extDeviceApi = extDeviceApi;
        this.eventBus = eventBus;
    }

    @Override
    public void linkSwA(LinkageParameter parameter) {
        final String userString = parseJobIdentifier(parameter.getUserString());
        final Matcher matcher = USER_STRING_PATTERN.matcher(userString);
        if (!matcher.find()) {
            throw new IllegalArgumentException("User string '" + userString + "' does not match the required pattern");
        }

        // A digit run beyond the long range makes parseLong throw NumberFormatException.
        long deviceId = Long.parseLong(matcher.group(1));
        String scanJobId = matcher.group(2);
        int imageCount = parameter.getImageCount();
        logger.debug("Scan job ID '{}' for device '{}' uploaded {} images", scanJobId, deviceId, imageCount);

        final String status = this.extDeviceApi.getIntegratedScanJobStatus(scanJobId);
        // Any other status, including null, is only logged and the attachments are ignored.
        if (VALID_SCAN_STATUS.contains(status)) {
            try {
                // Uploads run before the event is posted, so a failed upload throws and no event
                // is sent; files attached before the failure are not undone here.
                parseInboundAttachments(scanJobId);
            } catch (IOException e) {
                throw new IllegalStateException("Attached scan job files cannot be retrieved", e);
            }
            eventBus.post(new ScanJobProgressEvent(new FujiFilmScanJobInfo(parameter.getJobFlowID(), scanJobId, deviceId, imageCount)));
        } else {
            logger.warn("Received scanned images for job ID '{}' however it is in an invalid state: {}", scanJobId, status);
        }
    }

    private String parseJobIdentifier(String encoded) {
        // Invalid Base64 input makes the decoder throw IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(encoded);
        return new String(data, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    protected void parseInboundAttachments(String jobId) throws java.io.IOException {
        // If the property is absent or not a Map, nothing is uploaded and no error is raised.
        final Object attachments = context.getMessageContext().get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        if (attachments instanceof Map<?, ?> handlerMap) {
            List<String> contentIds = getSortedList((Map<String, ?>) handlerMap);
            for (String contentId : contentIds) {
                // skip the root SOAP message part
                if (!StringUtils.equals(contentId,"root.message@cxf.apache.org")) {
                    // Entries whose value is not a DataHandler are skipped silently.
                    if (handlerMap.get(contentId) instanceof DataHandler dataHandler) {
                        // The stream is closed even when the upload call or the error check
                        // throws.
                        try (final InputStream fileData = dataHandler.getInputStream()) {
                            IntegratedScanResponse attaching = extDeviceApi.integratedScanJobAttachFile(jobId, fileData);
                            logger.debug("Added file status: {} message: {}", attaching.getStatus(), attaching.getStatusMessage());
                            // An ERROR response stops the loop, so later attachments in sorted
                            // order are never uploaded.
                            if (attaching.getStatus() == IntegratedScanResponse.Status.ERROR) {
                                logger.info("Error attaching file. Possibly ran out of allowed size?");
                                throw new ScanJobAttachFileException(attaching);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void linkFileTransfer(LinkageParameter parameter) {
        throw new UnsupportedOperationException("FTP operations are not supported");
    }

    @VisibleForTesting
    public void setWebServiceContext(final WebServiceContext context) {
        this.context = context;
    }

    /**
     * Returns the map's keys ordered by AlphanumComparator in an unmodifiable list; the map itself
     * is not changed.
     */
    List<String> getSortedList(final Map<String, ?> handlerMap) {
        return  handlerMap.keySet()
                .stream()
                .sorted(new AlphanumComparator())
                .toList();
    }
}
