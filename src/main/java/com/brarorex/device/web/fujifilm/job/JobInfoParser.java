/*
 * Turns one device job log entry (JobInfo) into a FujiFilmJob for the copy, scan and fax jobs that
 * are tracked, or into an empty Optional when the entry is to be skipped. parseJobInfo drives the
 * flow: parseJobDetails gathers the entry's JAXB elements into a ParsedJobDetails, getJobType maps
 * the type strings to a PrintJobType, and processJobMediumAndCopies fills in medium counts and
 * document names. One instance keeps state across calls: a cancelled internal job-flow entry is
 * recorded, and a later scan entry that matches it is dropped. Entries must therefore be fed to
 * the same instance in log order for that matching to work.
 */
package com.brarorex.device.web.fujifilm.job;

import com.fujifilm.fb._2021._03.ssm.management.job.AccountingInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.DeviceJobInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.NetDestinationInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.PrintMediumDetailInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.PrintMediumInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.ScanImageDetailInformation;
import com.fujifilm.fb._2021._03.ssm.management.job.ScanImageInformation;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brarorex.server.lang.PrintJobType;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBElement;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Interprets the job information reported by the device and returns a cohesive {@link FujiFilmJob} instance.
 */
@Component("FujiFilmJobInfoParser")
@Scope("prototype")
public class JobInfoParser {
    private static final Logger logger = LoggerFactory.getLogger(JobInfoParser.class);

    /**
     * Splits an AccountID value such as "42:token" into the account number and the session token.
     */
    public static final String ACC_ID_SEPARATOR = ":";
    public static final String PERSONAL_ACCOUNT_IDENTIFIER = "PERSONAL";

    /**
     * Print jobs are only tracked when their detail type equals this text, or its upper-case
     * underscore form, ignoring case; they are then counted as copies.
     */
    public static final String MEDIA_DOCUMENT_PRINT = "media document print";

    public static final String JOB_TYPE_COPY = "Copy";
    public static final String JOB_TYPE_PRINT = "Print";
    public static final String JOB_TYPE_SCAN = "Scan";
    /**
     * Matching in getJobType ignores case, so "Fax" and "fax" also count as fax jobs.
     */
    public static final String JOB_TYPE_FAX = "FAX";
    public static final String JOB_TYPE_INTERNAL = "Internal";

    /**
     * An Internal job with this detail type whose state reason starts with "cancelled" is recorded
     * as a cancelled scanning flow.
     */
    public static final String JOB_DETAIL_TYPE_FLOW = "job flow service";

    public static final String NODE_NAME_JOB_ID = "JobID";
    public static final String NODE_NAME_STATUS = "Status";
    public static final String NODE_NAME_JOB_TYPE = "JobType";
    public static final String NODE_NAME_JOB_DETAIL_TYPE = "JobDetailType";
    public static final String NODE_NAME_STATE_REASON = "StateReason";
    public static final String NODE_NAME_FAULT_CODE = "FaultCode";

    public static final String NODE_NAME_USER_ID = "UserID";
    public static final String NODE_NAME_USER_NAME = "UserName";
    public static final String NODE_NAME_ACCOUNT_ID = "AccountID";

    public static final String NODE_NAME_COPIES = "Copies";

    public static final String NODE_NAME_DESTINATION = "Destination";

    public static final String NODE_NAME_SHEETS = "Sheets";

    /**
     * Compared as a prefix of the state reason, so any reason starting with "cancelled" counts as
     * a cancellation.
     */
    public static final String CANCELLED = "cancelled";

    /**
     * Start of the offset range tried by isScanJobCancelled; the loop there runs from -5 up to -1,
     * so five candidates are compared and offset 0 is never tried.
     */
    public static final int JOB_LOG_RANGE = -5;

    private final ExtDeviceAPI extDeviceAPI;

    /**
     * Set in parseJobInfo when a cancelled job-flow entry is seen and cleared in
     * processJobMediumAndCopies once a matching scan job has been dropped, so it suppresses at
     * most one later scan job.
     */
    private FujiFilmJobMetaData lastCancelledScanningJobData;

    @Autowired
    public JobInfoParser(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Make the job information available via the {@link FujiFilmJob} interface.
     */
    public Optional<FujiFilmJob> parseJobInfo(final JobInfo jobInfo) {
        // A lastJobNo of -1 lets any JobID of 0 or more pass the already-processed check in
        // parseDeviceJobInfo.
        return parseJobInfo(jobInfo, -1L);
    }

    /**
     * Entries whose JobID is not greater than lastJobNo yield an empty result, which lets a caller
     * skip log entries it has already handled.
     */
    public Optional<FujiFilmJob> parseJobInfo(final JobInfo jobInfo, final long lastJobNo) {
        logger.trace("Examine job: id={}, user={}, startTime={}, endTime={}, status={}, fault={}",
            jobInfo.getJobID(),
            jobInfo.getUser(),
            jobInfo.getStartTime(),
            jobInfo.getCompleteTime(),
            jobInfo.getStatus(),
            jobInfo.getFaultReason());

        // The job is created with the log's JobID string; the device job number from the detail
        // elements is set separately at 125.
        final FujiFilmJob job = new FujiFilmJob(jobInfo.getJobID());

        if (jobInfo.getCompleteTime() != null) {
            // parseFbJobDate returns null when the text is not a valid xsd:dateTime, so the
            // completion time can still end up null.
            job.setCompleteTime(parseFbJobDate(jobInfo.getCompleteTime()));
        } else {
            logger.trace("JobID: '{}' has no completion time set - defaulting to now", job.getJobId());
            job.setCompleteTime(new Date());
        }

        return parseJobDetails(jobInfo, lastJobNo)
            .flatMap(parsedJobDetails -> {
                // This check runs before getJobType, which rejects Internal jobs, so recording the
                // cancelled flow is the only effect an Internal entry has.
                if (JOB_TYPE_INTERNAL.equalsIgnoreCase(parsedJobDetails.getJobTypeStr())
                    && JOB_DETAIL_TYPE_FLOW.equalsIgnoreCase(parsedJobDetails.getJobDetailTypeStr())
                    && StringUtils.startsWith(parsedJobDetails.getStateReason(), CANCELLED)) {
                    // The recorded job number, start time and user are what isScanJobCancelled
                    // later compares against.
                    this.lastCancelledScanningJobData = new FujiFilmJobMetaData(parsedJobDetails.getJobNo(), parsedJobDetails.getStartTime(), parsedJobDetails.getUser());
                }

                job.setJobNo(parsedJobDetails.getJobNoStr());

                job.setCompleted(parsedJobDetails.isCompleted());

                job.setUserId(parsedJobDetails.getUserId());
                // The account and the session token are only present when AccountID carried a
                // token after the colon; otherwise the job keeps its own values for them.
                parsedJobDetails.getAccountId().ifPresent(job::setAccountId);
                parsedJobDetails.getSessionToken().ifPresent(job::setSessionToken);

                // An empty result here, for an unknown, internal or untracked print type, drops
                // the whole entry.
                return getJobType(parsedJobDetails.getJobTypeStr(), parsedJobDetails.getJobDetailTypeStr(), job.getJobId())
                    .flatMap(type -> {
                    job.setJobType(type);

                    // Cancelled copy jobs are still processed; only scan and fax jobs are dropped
                    // when the state reason starts with "cancelled".
                    if (StringUtils.startsWith(parsedJobDetails.getStateReason(), CANCELLED)) {
                        logger.trace("Job ID {}: '{}' did not complete successfully - state: {}, fault: {}.", job.getJobId(), job.getJobType(), parsedJobDetails.getStateReason(), parsedJobDetails.getFaultCode());
                        if (job.getJobType() == PrintJobType.SCAN || job.getJobType() == PrintJobType.FAX) {
                            logger.trace("Ignoring cancelled {} job", job.getJobType());
                            return Optional.empty();
                        }
                    }

                    return processJobMediumAndCopies(job, parsedJobDetails);
                });
            });
    }

    /**
     * Go through the contents of the {@link JobInfo} instance and return a new {@link ParsedJobDetails} which will be used to populate the
     * {@link FujiFilmJob} instance.
     */
    Optional<ParsedJobDetails> parseJobDetails(final JobInfo jobInfo, final long lastJobNo) {
        // Each kind of element overwrites the matching field, so with repeated elements the last
        // one wins; detail elements are collected into lists instead.
        ParsedJobDetails parsedJobData;

        // If we haven't found any job-logs for this job, there's no job details to parse
        if (jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().isEmpty()) {
            logger.trace("No job details included with the job information...");
            return Optional.empty();
        }

        // A missing start time is replaced with the current time as an ISO-8601 offset string.
        // This changes the caller's JobInfo, and it ensures the ParsedJobDetails constructor
        // always gets text to parse.
        if(jobInfo.getStartTime() == null) {
            OffsetDateTime now = OffsetDateTime.now();
            jobInfo.setStartTime(now.toString());
        }

        parsedJobData = new ParsedJobDetails(jobInfo.getStartTime(), jobInfo.getUser());
        // Elements are handled in list order, so a JobID that was already processed can abort the
        // entry after earlier elements have been read.
        for (final Object o : jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()) {
            if (o instanceof DeviceJobInformation) {
                try {
                    parseDeviceJobInfo((DeviceJobInformation) o, parsedJobData, lastJobNo);
                } catch (DataAlreadyProcessedException e) {
                    // The already-processed signal from parseDeviceJobInfo ends parsing of the
                    // whole entry with an empty result.
                    return Optional.empty();
                }
            } else if (o instanceof AccountingInformation) {
                parseAccountingInfo((AccountingInformation) o, parsedJobData);
            } else if (o instanceof PrintMediumInformation) {
                parsePrintMediumInfo((PrintMediumInformation) o, parsedJobData);
            } else if (o instanceof NetDestinationInformation) {
                parseNetDestinationInfo((NetDestinationInformation) o, parsedJobData);
            } else if(o instanceof ScanImageInformation) {
                parseScanImageInfo((ScanImageInformation) o, parsedJobData);
            } else if (o instanceof PrintMediumDetailInformation) {
                // Print and scan detail elements are only stored here; they are turned into medium
                // counts later, and only for the job type that needs them.
                parsedJobData.getPrintDetails().add((PrintMediumDetailInformation) o);
            } else if (o instanceof ScanImageDetailInformation) {
                parsedJobData.getScanDetails().add((ScanImageDetailInformation) o);
            }
        }

        return Optional.of(parsedJobData);
    }

    /**
     * Keeps the value of the first Destination element that has a non-null value; the text is
     * later passed to the scan document name lookup.
     */
    void parseNetDestinationInfo(final NetDestinationInformation netDestinationInfo, final ParsedJobDetails parsedJobDetails) {
        netDestinationInfo.getProtocolsAndDocumentFormatsAndDestinations().stream()
            .filter(e -> NODE_NAME_DESTINATION.equals(e.getName().getLocalPart())) // Parse only Destinations
            .map(this::getElementTextContent)       // Get .toString of node
            .flatMap(Optional::stream)                        // Unwrap node
            .findFirst()                                            // One instance. Should always be one but...
            .ifPresent(parsedJobDetails::setScanDestination);       // Set the scan destination
    }

    /**
     * The copy count is kept as raw text and only converted to a number in
     * processJobMediumAndCopies, for copy jobs.
     */
    void parsePrintMediumInfo(final PrintMediumInformation printMediumInfo, final ParsedJobDetails parsedJobDetails) {
        printMediumInfo.getSheetsAndImpressionsAndCopies().stream()
            .filter(e -> NODE_NAME_COPIES.equals(e.getName().getLocalPart())) // Parse only Copies
            .map(this::getElementTextContent)       // Get .toString of node
            .flatMap(Optional::stream)                        // Unwrap node
            .findFirst()                                            // One instance. Should always be one but...
            .ifPresent(parsedJobDetails::setPrintCopies);             // Set the number of print copies
    }

    void parseAccountingInfo(final AccountingInformation accountingInfo, final ParsedJobDetails parsedJobDetails) {
        // UserName sets the user ID; AccountID may carry an appended session token.
        for (final JAXBElement<String> element : accountingInfo.getUserNamesAndUserIDsAndAccountIDs()) {
            if (NODE_NAME_USER_NAME.equals(element.getName().getLocalPart())) {
                // The UserName element fills the user ID; no other element sets it.
                getElementTextContent(element).ifPresent(parsedJobDetails::setUserId);
            } else if (NODE_NAME_ACCOUNT_ID.equals(element.getName().getLocalPart())) {
                getElementTextContent(element).ifPresent(accountId -> {
                    // An AccountID without a colon, or one starting with PERSONAL, leaves the
                    // account and the session token unset.
                    if (isSessionAppended(accountId)) {
                        // For example, "42:abc:def" gives the account 42 and the token "abc:def".
                        final String[] accountAndSession = accountId.split(ACC_ID_SEPARATOR, 2); // limit 2 for the case where session token could contain a ':' char too
                        // Long.valueOf throws NumberFormatException for a non-numeric account
                        // part, for example "ab:tok", and the exception leaves this parse.
                        parsedJobDetails.setAccountId(accountAndSession[0] != null ? Long.valueOf(accountAndSession[0]) : null);
                        parsedJobDetails.setSessionToken(accountAndSession[1]);
                    }
                });
            }
        }
    }

    /**
     * Stores the first Sheets value as text; the scan version of getJobMediumDetails applies it to
     * every scan detail of the job, or uses -1 when it is missing or empty.
     */
    void parseScanImageInfo(final ScanImageInformation scanImageInfo, final ParsedJobDetails parsedJobDetails) {
        scanImageInfo.getSheetsAndImpressionsAndInhibitedCodeCancels().stream()
            .filter(e -> NODE_NAME_SHEETS.equals(e.getName().getLocalPart()))
            .map(this::getElementTextContent)
            .flatMap(Optional::stream)
            .findFirst()
            .ifPresent(parsedJobDetails::setSheets);
    }

    /**
     * @throws DataAlreadyProcessedException if the job number is not newer than lastJobNo
     */
    void parseDeviceJobInfo(final DeviceJobInformation deviceJobInformation, final ParsedJobDetails parsedJobDetails, final long lastJobNo) throws DataAlreadyProcessedException {
        // Loops over a copy of the element list.
        for (final JAXBElement<?> jobElement : new ArrayList<>(deviceJobInformation.getJobIDsAndJobTypesAndJobDetailTypes().stream().toList())) {
            if (NODE_NAME_JOB_ID.equals(jobElement.getName().getLocalPart())) {
                getElementTextContent(jobElement).ifPresent(parsedJobDetails::setJobNo);

                // getJobNo parses the text stored just above. With lastJobNo 120, a JobID of "118"
                // or "120" throws, while "121" goes on.
                if(parsedJobDetails.getJobNo() <= lastJobNo) {
                    throw new DataAlreadyProcessedException();
                }
            }

            else if (NODE_NAME_STATUS.equals(jobElement.getName().getLocalPart())) {
                // Only a status equal to "completed", ignoring case, marks the job complete; any
                // other status, such as "processing", sets it to false.
                getElementTextContent(jobElement).ifPresent(status -> parsedJobDetails.setCompleted("completed".equalsIgnoreCase(status)));
            }

            else if (NODE_NAME_JOB_TYPE.equals(jobElement.getName().getLocalPart())) {
                getElementTextContent(jobElement).ifPresent(parsedJobDetails::setJobTypeStr);
            }

            else if (NODE_NAME_JOB_DETAIL_TYPE.equals(jobElement.getName().getLocalPart())) {
                getElementTextContent(jobElement).ifPresent(parsedJobDetails::setJobDetailTypeStr);
            }

            else if (NODE_NAME_STATE_REASON.equals(jobElement.getName().getLocalPart())) {
                getElementTextContent(jobElement).ifPresent(parsedJobDetails::setStateReason);
            }

            else if (NODE_NAME_FAULT_CODE.equals(jobElement.getName().getLocalPart())) {
                getElementTextContent(jobElement).ifPresent(parsedJobDetails::setFaultCode);
            }
        }
    }

    /**
     * Builds medium details and a document name for copy, scan and fax jobs. Copy jobs need at
     * least one print detail and the other two need at least one scan detail, or the result is
     * empty.
     */
    Optional<FujiFilmJob> processJobMediumAndCopies(final FujiFilmJob job, final ParsedJobDetails parsedJobDetails) {
        if (job.getJobType() == PrintJobType.COPY) {
            if (parsedJobDetails.getPrintDetails().isEmpty()) {
                logger.trace("No PrintMediumDetailInformation in copy log, ignoring.");
                return Optional.empty();
            }

            job.setMediumDetails(fetchPrintMediumDetails(parsedJobDetails.getPrintDetails()));
            // The copy document name comes from the device API and does not depend on this entry.
            job.setDocumentName(extDeviceAPI.getCopyDocumentName());

            try {
                // An unparsable or missing copy count is only logged, so the job keeps whatever
                // copy count it already had.
                job.setCopies(Integer.parseInt(parsedJobDetails.getPrintCopies()));
            } catch (final Exception e) {
                logger.trace("Error parsing copy count: {}", e.getMessage());
            }
        }
        else if (job.getJobType() == PrintJobType.SCAN) {
            if (parsedJobDetails.getScanDetails().isEmpty()) {
                logger.trace("No ScanImageDetailInformation in scan log, ignoring.");
                return Optional.empty();
            }

            // A completed scan that matches the last cancelled job flow is dropped, and the record
            // is cleared so a later scan with the same data is reported.
            if(lastCancelledScanningJobData != null && isScanJobCancelled(parsedJobDetails, lastCancelledScanningJobData)) {
                logger.trace("Completed Scan job of a cancelled integrated scanning job, ignoring.");
                lastCancelledScanningJobData = null;
                return Optional.empty();
            }

            job.setMediumDetails(fetchScanDetails(parsedJobDetails));
            job.setScanDestination(parsedJobDetails.getScanDestination());
            // The scan destination collected from NetDestinationInformation is passed to the
            // device API to derive the document name.
            job.setDocumentName(extDeviceAPI.getScanDocumentName(parsedJobDetails.getScanDestination()));
        }
        else if (job.getJobType() == PrintJobType.FAX) {
            if (parsedJobDetails.getScanDetails().isEmpty()) {
                logger.trace("No ScanImageDetailInformation in fax log, ignoring.");
                return Optional.empty();
            }

            // Fax medium details are built from the scan detail elements, the same way as for
            // scans.
            job.setMediumDetails(fetchScanDetails(parsedJobDetails));
            job.setDocumentName(extDeviceAPI.getFaxDocumentName(""));
        }
        else {
            // Any job type other than copy, scan or fax gives an empty result.
            logger.trace("Could not get job detail info for type: {}", job.getJobType());
            return Optional.empty();
        }

        logger.trace("Process job: {} ({}) as {} {}", parsedJobDetails.getJobTypeStr(), parsedJobDetails.getJobDetailTypeStr(), job.getJobType(), job.getMediumDetails());

        return Optional.of(job);
    }

    /**
     * Determines whether the currently processed job is part of the workflow to process the scanned file, and has therefore already been processed as part
     * of the flow that was cancelled. We know about the job from the parsedJobDetails as well as the metadata from the lastCancelledScanningJobData object.
     *
     * @param parsedJobDetails
     * @param lastCancelled
     *
     * @return true if the parsedJobDetails data is part of the processing of the job described by the lastCancelled parameter.
     */
    protected boolean isScanJobCancelled(final ParsedJobDetails parsedJobDetails, final FujiFilmJobMetaData lastCancelled) {
        // Builds metadata for the current job from its job number, start time and user, the same
        // three values recorded for the cancelled flow.
        final FujiFilmJobMetaData jobMetaData = new FujiFilmJobMetaData(parsedJobDetails.getJobNo(), parsedJobDetails.getStartTime(), parsedJobDetails.getUser());
        FujiFilmJobMetaData copy;

        boolean isCancelled = false;
        // Compares the cancelled record with copies of the current metadata built with offsets -5
        // through -1 and stops at the first one that is equal.
        for (int offset = JOB_LOG_RANGE; offset < 0; ++offset) {
            copy = new FujiFilmJobMetaData(jobMetaData, offset);
            isCancelled = lastCancelled.equals(copy);

            if (isCancelled) {
                break;
            }
        }

        return isCancelled;
    }

    /**
     * Determines the appropriate PrintJobType depending on the job type and job detail type values pulled from the job logs.
     * @param jobTypeStr
     * @param jobDetailTypeStr
     * @param jobId Provided for logging
     */
    Optional<PrintJobType> getJobType(final String jobTypeStr, final String jobDetailTypeStr, final String jobId) {
        // Returns a type only when both strings are present. Copy, Scan and Fax map directly;
        // Print maps to COPY only for media document print, and everything else gives empty.
        PrintJobType jobType = null;

        if (jobTypeStr != null && jobDetailTypeStr != null) {
            if (JOB_TYPE_COPY.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.COPY;
            } else if (JOB_TYPE_PRINT.equalsIgnoreCase(jobTypeStr)) {
                // Both spellings are accepted, for example "media document print" and
                // "MEDIA_DOCUMENT_PRINT"; any other print detail type, such as network print, is
                // not tracked.
                if (MEDIA_DOCUMENT_PRINT.equalsIgnoreCase(jobDetailTypeStr) || "MEDIA_DOCUMENT_PRINT".equalsIgnoreCase(jobDetailTypeStr)) {
                    jobType = PrintJobType.COPY;
                } else {
                    logger.trace("Job ID {}: Network print, do not track. JobDetailType: {}", jobId, jobDetailTypeStr);
                    jobType = null;
                }
            } else if (JOB_TYPE_SCAN.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.SCAN;
            } else if (JOB_TYPE_FAX.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.FAX;
            } else if(JOB_TYPE_INTERNAL.equalsIgnoreCase(jobTypeStr)) {
                logger.trace("Job ID {}: Internal job ignored.", jobId);
                jobType = null;
            } else {
                logger.trace("Job ID {}: Unknown job type log type: {}, detail type: {}. Ignoring job.", jobId, jobTypeStr, jobDetailTypeStr);
                jobType = null;
            }
        } else {
            // A missing job type or detail type gives an empty result, even if the other one would
            // be enough to identify the job.
            logger.trace("Missing job type information: jobType={}, jobDetailType={}", jobTypeStr, jobDetailTypeStr);
        }
        return Optional.ofNullable(jobType);
    }

    /**
     * Gives empty for a null element or a null value; otherwise gives the value's toString, so
     * non-string values such as numbers come back as text.
     */
    protected Optional<String> getElementTextContent(final JAXBElement<?> jaxbElement) {
        return Optional.ofNullable(jaxbElement)
            .map(JAXBElement::getValue)
            .map(Object::toString);
    }

    @Nullable
    protected Date parseFbJobDate(String dateStr) {
        try {
            // Parses xsd:dateTime text into a Calendar and converts it to a Date; any parse
            // failure gives null instead.
            return DatatypeConverter.parseDateTime(dateStr).getTime();
        } catch (final Exception e) {
            // We handle this gracefully: if an error occurs, we return null.
            logger.trace("Error parsing FB log date: {}. {}", dateStr, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Fetch the individual medium detail instances from the provided list of print details
     */
    protected List<FujiFilmJobMediumDetail> fetchPrintMediumDetails(List<PrintMediumDetailInformation> printDetails) {
        // Maintain the order in which the medium and quantity are encountered. Ordered map keeps the order that entries are added.
        final Map<String, FujiFilmJobMediumDetail> tmp = Maps.newLinkedHashMap();

        // Details with the same paper size are merged into the first one for that size. For
        // example, the sizes A4, A3, A4 give two entries, A4 then A3. Details without a size share
        // the null key.
        for (PrintMediumDetailInformation printDetail : printDetails) {
            FujiFilmJobMediumDetail pm = getJobMediumDetails(printDetail);
            FujiFilmJobMediumDetail existing = tmp.get(pm.getPaperSize());
            if (existing == null) {
                tmp.put(pm.getPaperSize(), pm);
            } else {
                existing.add(pm);
            }
        }

        return Lists.newArrayList(tmp.values());
    }

    protected FujiFilmJobMediumDetail getJobMediumDetails(PrintMediumDetailInformation printDetail) {
        String paperSize = null;
        Boolean grayscale = null;
        Integer sheets = null;
        Integer impressions = null;

        // Loops over a copy of the node list; nodes with a null value are skipped.
        for (final JAXBElement<?> printDetailNode : new ArrayList<>(printDetail.getColorModesAndSizesAndTypes().stream().toList())) {
            if (printDetailNode.getValue() != null) {
                if ("Size".equals(printDetailNode.getName().getLocalPart())) {
                    // A second Size, Sheets, Impressions or ColorMode node makes checkState throw
                    // IllegalStateException, and the job entry is not produced.
                    Preconditions.checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                    paperSize = printDetailNode.getValue().toString();
                } else if ("Sheets".equals(printDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(sheets == null, "Unexpected job state - multiple sheet counts reported");
                    sheets = Integer.parseInt(printDetailNode.getValue().toString());
                } else if ("Impressions".equals(printDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(impressions == null, "Unexpected job state - multiple impression counts reported");
                    impressions = Integer.parseInt(printDetailNode.getValue().toString());
                } else if ("ColorMode".equals(printDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                    // Only "monochrome", ignoring case, counts as grayscale; any other color mode
                    // is treated as color.
                    grayscale = "monochrome".equalsIgnoreCase(printDetailNode.getValue().toString());
                }
            }
        }

        // Defaults
        grayscale = MoreObjects.firstNonNull(grayscale, false);
        // A missing sheet or impression count defaults to 0, and a missing color mode counts as
        // color.
        sheets = MoreObjects.firstNonNull(sheets, 0);
        impressions = MoreObjects.firstNonNull(impressions, 0);

        // The impressions go to the second argument for color pages and to the third for
        // monochrome pages. For example, 4 monochrome impressions give (size, 0, 4, sheets).
        return new FujiFilmJobMediumDetail(paperSize,
            grayscale ? 0 : impressions,
            grayscale ? impressions : 0,
            sheets);
    }

    /**
     * Fetch the individual medium detail instances from the provided list of parsed job details
     */
    protected List<FujiFilmJobMediumDetail> fetchScanDetails(final ParsedJobDetails parsedJobDetails) {
        // Maintain the order in which the medium and quantity are encountered. Ordered map keeps the order that entries are added.
        final Map<String, FujiFilmJobMediumDetail> tmp = Maps.newLinkedHashMap();

        // Merges by paper size in first-seen order, as fetchPrintMediumDetails does, using the
        // job-wide sheet count for every scan detail.
        for (ScanImageDetailInformation scanDetail : parsedJobDetails.getScanDetails()) {
            FujiFilmJobMediumDetail pm = getJobMediumDetails(scanDetail, parsedJobDetails.getSheets());
            FujiFilmJobMediumDetail existing = tmp.get(pm.getPaperSize());
            if (existing == null) {
                tmp.put(pm.getPaperSize(), pm);
            } else {
                existing.add(pm);
            }
        }

        return Lists.newArrayList(tmp.values());
    }

    /**
     * Unlike the print version, this reads no Sheets node from the detail; the sheet count comes
     * from the job-level ScanImageInformation text.
     */
    protected FujiFilmJobMediumDetail getJobMediumDetails(final ScanImageDetailInformation scanDetail, final String sheets) {
        String paperSize = null;
        Boolean grayscale = null;
        Integer impressions = null;

        for (final JAXBElement<?> scanDetailNode : new ArrayList<>(scanDetail.getColorModesAndSizesAndTypes().stream().toList())) {
            if (scanDetailNode.getValue() != null) {
                if ("Size".equals(scanDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                    paperSize = scanDetailNode.getValue().toString();
                } else if ("Impressions".equals(scanDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(impressions == null, "Unexpected job state - multiple impression counts reported");
                    impressions = Integer.parseInt(scanDetailNode.getValue().toString());
                } else if ("ColorMode".equals(scanDetailNode.getName().getLocalPart())) {
                    Preconditions.checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                    // Same grayscale rule as for print details: only "monochrome", ignoring case,
                    // counts as grayscale.
                    grayscale = "monochrome".equalsIgnoreCase(scanDetailNode.getValue().toString());
                }
            }
        }

        // Defaults
        grayscale = MoreObjects.firstNonNull(grayscale, false);
        impressions = MoreObjects.firstNonNull(impressions, 0);

        // The sheet count is -1 when no Sheets text was reported. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        return new FujiFilmJobMediumDetail(paperSize,
            grayscale ? 0 : impressions,
            grayscale ? impressions : 0,
            StringUtils.isNotEmpty(sheets) ? Integer.parseInt(sheets) : -1);
    }

    /**
     * Account ID can be returned in the format "ACC_ID:SESSION_TOKEN". Values starting with "PERSONAL" carry no session token.
     *
     * @param accountIdWithSession  The account ID, which may or may not have a session token appended
     * @return true if a session token is appended. False otherwise
     */
    private boolean isSessionAppended(final String accountIdWithSession) {
        // For example, "42:tok" gives true, while "42" and "PERSONAL:7" give false.
        return accountIdWithSession != null
            && accountIdWithSession.contains(ACC_ID_SEPARATOR)
            && !accountIdWithSession.startsWith(PERSONAL_ACCOUNT_IDENTIFIER);
    }

    /**
     * Internal value type used to store details of a job from parsed log entries. This info is used to produce a {@link FujiFilmJob} instance.
     */
    static class ParsedJobDetails {
        /**
         * Kept as text; getJobNo parses it on each call, so a missing or non-numeric JobID makes
         * that call throw NumberFormatException.
         */
        private String jobNo;
        /**
         * Fixed at construction from JobInfo's start time; null when the constructor could not
         * build a calendar.
         */
        private final XMLGregorianCalendar startTime;
        private final String user;
        /**
         * False until a Status element says "completed".
         */
        private boolean completed;
        private String userId;
        private Long accountId;
        private String sessionToken;
        private String jobTypeStr;
        private String jobDetailTypeStr;
        private String printCopies;
        private String scanDestination;
        private String stateReason; // Used to determine whether the job was cancelled.
        private String faultCode;
        /**
         * Raw text of the job-level Sheets value; converted to a number only when scan medium
         * details are built.
         */
        private String sheets;
        /**
         * These lists start empty, so the isEmpty checks in processJobMediumAndCopies work even
         * when no detail elements arrived.
         */
        private List<PrintMediumDetailInformation> printDetails = Lists.newArrayList();
        private List<ScanImageDetailInformation> scanDetails = Lists.newArrayList();

        /**
         * Leaves the start time and user null, so metadata built from this object carries nulls
         * for them.
         */
        public ParsedJobDetails() {
            startTime = null;
            user = null;
        }

        public ParsedJobDetails(String startTime, final String user) {
            XMLGregorianCalendar tempStartTime;
            try {
                // Parses the lexical xsd:dateTime form; only a failure to create the factory is
                // caught here, and the start time then stays null.
                tempStartTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(startTime);
            } catch (DatatypeConfigurationException e) {
                logger.error("Could not convert string {} to XMLGregorianCalendar. {}", startTime, e.getStackTrace());
                tempStartTime = null;
            }
            this.startTime = tempStartTime;
            this.user = user;
        }

        public String getJobTypeStr() {
            return jobTypeStr;
        }

        public void setJobTypeStr(final String jobTypeStr) {
            this.jobTypeStr = jobTypeStr;
        }

        public String getJobDetailTypeStr() {
            return jobDetailTypeStr;
        }

        public void setJobDetailTypeStr(final String jobDetailTypeStr) {
            this.jobDetailTypeStr = jobDetailTypeStr;
        }

        public String getPrintCopies() {
            return printCopies;
        }

        public void setPrintCopies(final String printCopies) {
            this.printCopies = printCopies;
        }

        public String getScanDestination() {
            return scanDestination;
        }

        public void setScanDestination(final String scanDestination) {
            this.scanDestination = scanDestination;
        }

        public String getStateReason() {
            return stateReason;
        }

        public void setStateReason(final String stateReason) {
            this.stateReason = stateReason;
        }

        public String getFaultCode() {
            return faultCode;
        }

        public void setFaultCode(final String faultCode) {
            this.faultCode = faultCode;
        }

        public List<PrintMediumDetailInformation> getPrintDetails() {
            return printDetails;
        }

        public void setPrintDetails(final List<PrintMediumDetailInformation> printDetails) {
            this.printDetails = printDetails;
        }

        public List<ScanImageDetailInformation> getScanDetails() {
            return scanDetails;
        }

        public void setScanDetails(final List<ScanImageDetailInformation> scanDetails) {
            this.scanDetails = scanDetails;
        }

        /**
         * Parses on every call; used for the already-processed check and for the cancelled-flow
         * metadata.
         */
        public Long getJobNo() {
            return Long.parseLong(jobNo);
        }

        /**
         * Gives the unparsed JobID text, which is what the FujiFilmJob receives.
         */
        public String getJobNoStr() {
            return jobNo;
        }

        public void setJobNo(final String jobNo) {
            this.jobNo = jobNo;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(final boolean completed) {
            this.completed = completed;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(final String userId) {
            this.userId = userId;
        }

        /**
         * Empty unless parseAccountingInfo found an AccountID with a session token appended.
         */
        public Optional<Long> getAccountId() {
            return Optional.ofNullable(accountId);
        }

        public void setAccountId(final Long accountId) {
            this.accountId = accountId;
        }

        public Optional<String> getSessionToken() {
            return Optional.ofNullable(sessionToken);
        }

        public void setSessionToken(final String sessionToken) {
            this.sessionToken = sessionToken;
        }

        public XMLGregorianCalendar getStartTime() {
            return startTime;
        }

        public String getUser() {
            return user;
        }

        public String getSheets() {
            return sheets;
        }

        public void setSheets(String sheets) {
            this.sheets = sheets;
        }
    }

    /**
     * A checked signal used only to carry the already-processed case from parseDeviceJobInfo back
     * to parseJobDetails, which turns it into an empty result.
     */
    static class DataAlreadyProcessedException extends Exception {
        private static final long serialVersionUID = 7962263859095951491L;
    }
}
