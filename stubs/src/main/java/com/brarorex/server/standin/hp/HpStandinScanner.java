/*
 * Stands in for an HP printer (OXPd): its scan service, in memory. A started scan job is scanned
 * at once (unless the printer's user holds the scanner): the printer posts the pages to the job's
 * destination and reports to its callback.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IScanProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.ThreeStateBoolean;
import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptions2;
import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptionsProfile2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ColorMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.DestinationTypesByTransmissionMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.DestinationTypesByTransmissionModes;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileOptions;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileType;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileTypes;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileTypesByColorMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileTypesByColorModes;
import com.hp.www.schemas.imaging.OXPd.service.scan.IScanServiceCallback;
import com.hp.www.schemas.imaging.OXPd.service.scan.JobAssemblyMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.JobAssemblyModes;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaOrientation;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaOrientations;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaSize2;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaSizes;
import com.hp.www.schemas.imaging.OXPd.service.scan.PlexMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.PlexModes;
import com.hp.www.schemas.imaging.OXPd.service.scan.ProgressDialogMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.ProgressDialogModes;
import com.hp.www.schemas.imaging.OXPd.service.scan.Resolution;
import com.hp.www.schemas.imaging.OXPd.service.scan.Resolutions;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventCode;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventCodeWithTimestamp;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventCodesWithTimestamps;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventData;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobStatus;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicket2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicketValidation;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScannerStatus;
import com.hp.www.schemas.imaging.OXPd.service.scan.TransmissionMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.TransmissionModeProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/** The scanner's options, and its scan jobs by id with their last event. */
public final class HpStandinScanner implements IScanProxy {

    private final HpStandinPrinter printer;
    private final Map<String, ScanTicket2> jobs = new LinkedHashMap<>();
    private final Map<String, ScanJobEventCode> lastEvents = new LinkedHashMap<>();
    private final Map<String, Runnable> held = new LinkedHashMap<>();
    private boolean holding;

    HpStandinScanner(final HpStandinPrinter printer) {
        this.printer = printer;
    }

    @Override
    public ScannerStatus GetScannerStatus() {
        return new ScannerStatus(false, true, ThreeStateBoolean.FALSE);
    }

    @Override
    public TransmissionModeProfile GetTransmissionModeProfile() {
        final DestinationTypesByTransmissionModes modes = new DestinationTypesByTransmissionModes();
        modes.getDestinationTypesByTransmissionMode().add(new DestinationTypesByTransmissionMode(TransmissionMode.JOB));
        return new TransmissionModeProfile(modes);
    }

    @Override
    public BasicOptionsProfile2 GetBasicOptionsProfile2(final TransmissionMode transmissionMode) {
        final FileTypesByColorModes fileTypes = new FileTypesByColorModes();
        for (ColorMode colorMode : ColorMode.values()) {
            final FileTypes types = new FileTypes(List.of(FileType.PDF, FileType.JPEG, FileType.MTIFF));
            fileTypes.getFileTypesByColorMode().add(new FileTypesByColorMode(colorMode, types));
        }
        return new BasicOptionsProfile2(new PlexModes(List.of(PlexMode.SIMPLEX, PlexMode.DUPLEX)),
                new MediaOrientations(List.of(MediaOrientation.PORTRAIT, MediaOrientation.LANDSCAPE)),
                new Resolutions(List.of(Resolution.RES_200_X_200, Resolution.RES_300_X_300, Resolution.RES_600_X_600)),
                new MediaSizes(List.of(MediaSize2.A_4, MediaSize2.A_4_R, MediaSize2.LETTER, MediaSize2.LETTER_R, MediaSize2.LEGAL)),
                fileTypes, new JobAssemblyModes(List.of(JobAssemblyMode.OFF)),
                new ProgressDialogModes(List.of(ProgressDialogMode.OFF, ProgressDialogMode.ON)));
    }

    @Override
    public BasicOptions2 GetDefaultBasicOptions2(final TransmissionMode transmissionMode) {
        final BasicOptions2 options = new BasicOptions2();
        options.setFileType(FileType.PDF);
        options.setColorMode(ColorMode.COLOR);
        options.setResolution(Resolution.RES_300_X_300);
        options.setPlexMode(PlexMode.SIMPLEX);
        options.setMediaOrientation(MediaOrientation.PORTRAIT);
        options.setMediaSize(MediaSize2.A_4);
        options.setJobAssemblyMode(JobAssemblyMode.OFF);
        options.setProgressDialogMode(ProgressDialogMode.ON);
        return options;
    }

    @Override
    public FileOptions GetDefaultFileOptions(final FileType fileType, final ColorMode colorMode) {
        return new FileOptions("scan", false);
    }

    /** A ticket is valid when each of its options is one the scanner offers. */
    @Override
    public ScanTicketValidation ValidateScanTicket2(final ScanTicket2 scanTicket) {
        final BasicOptions2 options = scanTicket.getBasicOptions();
        final BasicOptionsProfile2 profile = GetBasicOptionsProfile2(scanTicket.getTransmissionMode());
        final String reason = options == null ? "no options"
                : !profile.getPlexModes().getPlexMode().contains(options.getPlexMode()) ? "plex mode " + options.getPlexMode()
                : !profile.getResolutions().getResolution().contains(options.getResolution()) ? "resolution " + options.getResolution()
                : !profile.getMediaSizes().getMediaSize2().contains(options.getMediaSize()) ? "media size " + options.getMediaSize()
                : !profile.getMediaOrientations().getMediaOrientation().contains(options.getMediaOrientation())
                        ? "orientation " + options.getMediaOrientation()
                : null;
        return new ScanTicketValidation(reason == null, reason == null ? null : "Unsupported " + reason);
    }

    @Override
    public synchronized String StartScanJob2(final String uiContextId, final String serverContextId, final ScanTicket2 scanTicket)
            throws OXPdFaultException {
        if (!ValidateScanTicket2(scanTicket).isIsScanTicketValid()) {
            throw HpStandinPrinter.invalidParameter("Invalid scan ticket");
        }
        final String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, scanTicket);
        final Runnable scanning = () -> scan(jobId, scanTicket, serverContextId);
        if (holding) {
            held.put(jobId, scanning);
        } else {
            printer.callbacks.later("scan of job " + jobId, scanning);
        }
        return jobId;
    }

    @Override
    public synchronized void CancelScanJob(final String uiContextId, final String jobId) throws OXPdFaultException {
        if (!jobs.containsKey(jobId)) {
            throw HpStandinPrinter.invalidParameter("No scan job " + jobId);
        }
        final ScanJobEventCode last = lastEvents.get(jobId);
        if (last == ScanJobEventCode.JOB_SUCCEEDED || last == ScanJobEventCode.JOB_CANCELED) {
            throw HpStandinPrinter.fault("IllegalOperation", "The scan job is finished");
        }
        lastEvents.put(jobId, ScanJobEventCode.CANCELING_STARTED);
        held.remove(jobId);
        final ScanTicket2 ticket = jobs.get(jobId);
        printer.callbacks.later("cancel of scan job " + jobId, () -> event(jobId, ticket, 0, ScanJobEventCode.JOB_CANCELED));
    }

    /** Scans one page, sends it to the job's destination, and reports progress and the end of the job. */
    private void scan(final String jobId, final ScanTicket2 ticket, final String serverContextId) {
        event(jobId, ticket, 0, ScanJobEventCode.SCANNING_STARTED);
        if (lastEvent(jobId) == ScanJobEventCode.JOB_CANCELED) {
            return;
        }
        // Every job has exactly one page, whatever the ticket's plex mode, and the image count in
        // the events is 0 and then 1. A real scanner reports and sends as many pages as it
        // scanned.
        event(jobId, ticket, 1, ScanJobEventCode.TRANSMITTING_STARTED);
        final int status = post(ticket.getDestination().getUri(), ticket.getBasicOptions().getFileType());
        event(jobId, ticket, 1, status / 100 == 2 ? ScanJobEventCode.JOB_SUCCEEDED : ScanJobEventCode.JOB_FAILED);
    }

    private synchronized ScanJobEventCode lastEvent(final String jobId) {
        return lastEvents.get(jobId);
    }

    private void event(final String jobId, final ScanTicket2 ticket, final int images, final ScanJobEventCode code) {
        synchronized (this) {
            lastEvents.put(jobId, code);
        }
        final ScanJobEventCodesWithTimestamps codes = new ScanJobEventCodesWithTimestamps();
        try {
            codes.getScanJobEventCodeWithTimestamp().add(new ScanJobEventCodeWithTimestamp(code,
                    DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar())));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
        HpStandinCallbacks.client(IScanServiceCallback.class, ticket.getCallback().getUri())
                .scanJobEvent(new ScanJobEventData(jobId, new ScanJobStatus(images), codes, null));
    }

    /** Posts one scanned page as multipart/form-data; answers the HTTP status. */
    private static int post(final String uri, final FileType fileType) {
        final String boundary = "standin" + UUID.randomUUID().toString().replace("-", "");
        final String type = fileType == FileType.JPEG ? "image/jpeg" : fileType == FileType.MTIFF ? "image/tiff" : "application/pdf";
        final String name = "page1." + (fileType == FileType.JPEG ? "jpg" : fileType == FileType.MTIFF ? "tif" : "pdf");
        // The posted body is one fixed line of text, whatever file type the ticket asks for, even
        // though it is labelled as a PDF, JPEG or TIFF file. A real scanner sends the image data
        // it scanned, so a receiver here gets no parsable document.
        final String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n" + "scanned page 1 of the stand-in printer\r\n--" + boundary + "--\r\n";
        try {
            final HttpURLConnection connection = (HttpURLConnection) URI.create(uri).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.US_ASCII));
            }
            final int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            return 503;
        }
    }

    /**
     * The printer's user holds the scanner (true): jobs started from now on wait, unscanned, until
     * released (false) or canceled.
     */
    public synchronized void hold(final boolean hold) {
        holding = hold;
        if (!hold) {
            held.forEach((jobId, scanning) -> printer.callbacks.later("scan of job " + jobId, scanning));
            held.clear();
        }
    }

    /** Scan jobs by id with the last event the printer reported. */
    public synchronized Map<String, ScanJobEventCode> getJobs() {
        final Map<String, ScanJobEventCode> result = new LinkedHashMap<>();
        jobs.keySet().forEach(id -> result.put(id, lastEvents.get(id)));
        return result;
    }
}
