/*
 * Turns one device job-log entry (a JobInfo) into an optional FujiXeroxJob for copy, scan and fax
 * work, and returns empty when the entry should not be tracked. parseJobInfo drives the flow.
 * parseJobDetails walks the entry's mixed detail sections into a ParsedJobDetails holder,
 * getJobType maps the reported type strings to a PrintJobType, and processJobMediumAndCopies fills
 * per-paper-size medium details and a document name from ExtDeviceAPI. Entries whose job number is
 * not above the caller's last seen number are dropped through DataAlreadyProcessedException. The
 * instance keeps one piece of state across calls, the metadata of the last cancelled internal
 * job-flow job. A later scan entry that matches it within a few log positions is suppressed, which
 * only works when the cancelled entry is parsed before the scan entry on the same instance.
 */
package com.brarorex.device.web.fujixerox.job;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brarorex.server.lang.PrintJobType;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBElement;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fujixerox._2003._12.ssm.management.job.JobInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Prototype scope gives each injection point or bean lookup its own parser, so the remembered
 * cancelled-scan metadata is held per instance rather than shared across the application.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class JobInfoParser {

    private static final Logger logger = LoggerFactory.getLogger(JobInfoParser.class);

    /**
     * Account ID separator. If PaperCut has appended the current SID to the Account Id a ':' will be present.
     */
    public static final String ACC_ID_SEPARATOR = ":";

    /**
     * Account ID prefix for which no session is appended.
     */
    public static final String PERSONAL_ACCOUNT_IDENTIFIER = "PERSONAL";

    /**
     * Detail type that, paired with the Print job type, makes getJobType treat the job as a copy
     * instead of an untracked network print.
     */
    public static final String MEDIA_DOCUMENT_PRINT = "media document print";
    /**
     * Copy job type as reported by FujiXerox MFD.
     */
    public static final String JOB_TYPE_COPY = "Copy";

    /**
     * Print job type as reported by FujiXerox MFD. Used to indicate network print jobs.
     */
    public static final String JOB_TYPE_PRINT = "Print";

    /**
     * Scan as reported by FujiXerox MFD.
     */
    public static final String JOB_TYPE_SCAN = "Scan";

    /**
     * Fax as reported by FujiXerox.
     */
    public static final String JOB_TYPE_FAX = "FAX";

    /**
     * Job type as reported by FujiXerox MFD for internal jobs.
     */
    public static final String JOB_TYPE_INTERNAL = "Internal";

    /**
     * Service type as reported by FujiXerox MFD for scan jobs.
     */
    public static final String JOB_DETAIL_TYPE_FLOW = "job flow service";

    /**
     * Element names looked up inside DeviceJobInformation by parseDeviceJobInfo; the String switch
     * there matches them case-sensitively.
     */
    public static final String NODE_NAME_JOB_ID = "JobID";
    public static final String NODE_NAME_STATUS = "Status";
    public static final String NODE_NAME_JOB_TYPE = "JobType";
    public static final String NODE_NAME_JOB_DETAIL_TYPE = "JobDetailType";
    public static final String NODE_NAME_STATE_REASON = "StateReason";
    public static final String NODE_NAME_FAULT_CODE = "FaultCode";

    /**
     * Accounting element names; parseAccountingInfo reads UserName into the job's user id and
     * splits AccountID into account and session token.
     */
    public static final String NODE_NAME_USER_ID = "UserID";
    public static final String NODE_NAME_USER_NAME = "UserName";
    public static final String NODE_NAME_ACCOUNT_ID = "AccountID";

    /**
     * Element names read from the print medium, net destination and scan image sections; for each,
     * only the first element that has text is taken.
     */
    public static final String NODE_NAME_COPIES = "Copies";
    public static final String NODE_NAME_DESTINATION = "Destination";
    public static final String NODE_NAME_SHEETS = "Sheets";

    /**
     * A prefix, not a full value, of a state reason that marks a job as cancelled; it is matched
     * with StringUtils.startsWith, which is false for a null reason.
     */
    public static final String CANCELLED = "cancelled";

    /**
     * Amount of items BEFORE we found the referenced job number.
     */

    public static final int JOB_LOG_RANGE = -5;

    /**
     * Supplies the document names given to copy, scan and fax jobs.
     */
    private final ExtDeviceAPI extDeviceAPI;

    /**
     * Job number, start time and user of the most recent cancelled internal job-flow job. It is
     * set in parseJobInfo, and read and cleared in processJobMediumAndCopies when a scan job
     * matches it. Each new cancelled entry overwrites the previous one.
     */
    private FujiXeroxJobMetaData lastCancelledScanningJobData;

    @Autowired
    public JobInfoParser(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Parses with a last job number of -1, so any JobID of 0 or more passes the already-processed
     * check.
     */
    public Optional<FujiXeroxJob> parseJobInfo(JobInfo jobInfo) {

        return parseJobInfo(jobInfo, -1);
    }

    /**
     * Returns empty in five cases: the entry has no detail sections, its JobID is not above
     * lastJobNo, its type is untracked, it is a cancelled scan or fax, or its required medium
     * details are missing. For example, with lastJobNo 41 a JobID of 41 is dropped and 42
     * continues.
     */
    public Optional<FujiXeroxJob> parseJobInfo(JobInfo jobInfo, long lastJobNo) {

        logger.trace("Examine job: id={}, user={}, startTime={}, endTime={}, status={}, fault={}", jobInfo.getJobID(),
            jobInfo.getUser(),
            jobInfo.getStartTime(),
            jobInfo.getCompleteTime(),
            jobInfo.getStatus(),
            jobInfo.getFaultReason());

        // The job is keyed by the entry's JobID attribute; the device job number from the detail
        // section is set separately below.
        FujiXeroxJob job = new FujiXeroxJob(jobInfo.getJobID());

        // A missing completion time falls back to the current time. A time that is present but
        // unparsable leaves the value null, because parseFxJobDate returns null on failure.
        if (jobInfo.getCompleteTime() != null) {
            job.setCompleteTime(parseFxJobDate(jobInfo.getCompleteTime()));
        } else {
            logger.trace("JobID: '{}' has no completion time set - defaulting to now", job.getJobId());
            job.setCompleteTime(new Date());
        }
        return parseJobDetails(jobInfo, lastJobNo)
            .flatMap(parsedJobDetails -> {
                // Cancelled internal job-flow jobs are remembered before type mapping, because
                // getJobType returns empty for Internal and the entry is dropped right after. The
                // next matching scan entry is then suppressed.
                if (JOB_TYPE_INTERNAL.equalsIgnoreCase(parsedJobDetails.getJobTypeStr()) &&
                    JOB_DETAIL_TYPE_FLOW.equalsIgnoreCase(parsedJobDetails.getJobDetailTypeStr()) &&
                    StringUtils.startsWith(parsedJobDetails.getStateReason(), CANCELLED)) {
                    lastCancelledScanningJobData = new FujiXeroxJobMetaData(parsedJobDetails.getJobNo(),
                        parsedJobDetails.getStartTime(),
                        parsedJobDetails.getUser());
                }

                job.setJobNo(parsedJobDetails.getJobNoStr());
                job.setCompleted(parsedJobDetails.isCompleted());

                job.setUserId(parsedJobDetails.getUserId());
                // Account id and session token are set only when parseAccountingInfo found a
                // session-suffixed AccountID; otherwise the job keeps its own values for them.
                parsedJobDetails.getAccountId().ifPresent(job::setAccountId);
                parsedJobDetails.getSessionToken().ifPresent(job::setSessionToken);

                return getJobType(parsedJobDetails.getJobTypeStr(), parsedJobDetails.getJobDetailTypeStr(),
                    job.getJobId())
                    .flatMap(type -> {
                        job.setJobType(type);

                        // Cancelled copy jobs still continue to medium processing; only cancelled
                        // scan and fax jobs are discarded here.
                        if (StringUtils.startsWith(parsedJobDetails.getStateReason(), CANCELLED)) {
                            logger.trace("Job ID {}: '{}' did not complete successfully - state: {}, fault: {}.",
                                job.getJobId(),
                                job.getJobType(),
                                parsedJobDetails.getStateReason(),
                                parsedJobDetails.getFaultCode());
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
     * Reads every JAXBElement wrapper in the entry's mixed list and dispatches on its value type,
     * filling one ParsedJobDetails seeded with the entry's start time and user. Non-JAXBElement
     * entries and unrecognised value types are skipped. A later section overwrites a single-valued
     * field that an earlier one set, while print and scan detail sections accumulate into lists.
     */
    Optional<ParsedJobDetails> parseJobDetails(JobInfo jobInfo, long lastJobNo) {

        // An entry with no sections at all yields empty, and parseJobInfo turns that into no job.
        if (jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().isEmpty()) {
            logger.trace("No job details included with the job information...");
            return Optional.empty();
        }
        ParsedJobDetails parsedJobData = new ParsedJobDetails(
            jobInfo.getStartTime(), jobInfo.getUser());

        for (Object object : jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()) {
            if (object instanceof JAXBElement) {
                Object value = ((JAXBElement<?>) object).getValue();
                if (value instanceof JobInfo.DeviceJobInformation) {
                    // An already-processed job number abandons the whole entry, discarding
                    // anything parsed from sections that came before it.
                    try {
                        parseDeviceJobInfo((JobInfo.DeviceJobInformation) value, parsedJobData,
                            lastJobNo);
                    } catch (DataAlreadyProcessedException e) {
                        // Job was already processed - ignore it
                        return Optional.empty();
                    }
                } else if (value instanceof JobInfo.AccountingInformation) {
                    parseAccountingInfo((JobInfo.AccountingInformation) value, parsedJobData);
                } else if (value instanceof JobInfo.PrintMediumInformation) {
                    parsePrintMediumInfo((JobInfo.PrintMediumInformation) value, parsedJobData);
                } else if (value instanceof JobInfo.NetDestinationInformation) {
                    parseNetDestinationInfo((JobInfo.NetDestinationInformation) value, parsedJobData);
                } else if (value instanceof JobInfo.ScanImageInformation) {
                    parseScanImageInfo((JobInfo.ScanImageInformation) value, parsedJobData);
                } else if (value instanceof JobInfo.PrintMediumDetailInformation) {
                    parsedJobData.getPrintDetails().add((JobInfo.PrintMediumDetailInformation) value);
                } else if (value instanceof JobInfo.ScanImageDetailInformation) {
                    parsedJobData.getScanDetails().add((JobInfo.ScanImageDetailInformation) value);
                }
            }
        }
        return Optional.of(parsedJobData);
    }

    /**
     * Takes the text of the first Destination element that has a text child. Later ones are
     * ignored, and nothing is set if none has text.
     */
    void parseNetDestinationInfo(JobInfo.NetDestinationInformation netDestinationInfo,
        ParsedJobDetails parsedJobDetails) {
        netDestinationInfo.getAnies().stream()
            .filter(element -> NODE_NAME_DESTINATION.equals(element.getNodeName()))
            .map(this::getElementTextContent)
            .flatMap(Optional::stream)
            .findFirst()
            .ifPresent(parsedJobDetails::setScanDestination);
    }

    /**
     * Copies is kept as text and is parsed only for copy jobs, in processJobMediumAndCopies.
     */
    void parsePrintMediumInfo(JobInfo.PrintMediumInformation printMediumInfo,
        ParsedJobDetails parsedJobDetails) {
        printMediumInfo.getAnies().stream()
            .filter(element -> NODE_NAME_COPIES.equals(element.getNodeName()))
            .map(this::getElementTextContent)
            .flatMap(Optional::stream)
            .findFirst()
            .ifPresent(parsedJobDetails::setPrintCopies);
    }

    /**
     * UserName text becomes the user id. AccountID text is split only when isSessionAppended
     * holds: for example, "1234:abc:d" splits at the first colon into account 1234 and token
     * "abc:d". Values without a colon, or starting with PERSONAL, leave both fields unset. A
     * non-numeric part before the colon makes Long.valueOf throw NumberFormatException out of this
     * method.
     */
    void parseAccountingInfo(JobInfo.AccountingInformation accountingInfo,
        ParsedJobDetails parsedJobDetails) {
        for (Element element : accountingInfo.getAnies()) {
            if (NODE_NAME_USER_NAME.equals(element.getNodeName())) {
                getElementTextContent(element).ifPresent(parsedJobDetails::setUserId);
            } else if (NODE_NAME_ACCOUNT_ID.equals(element.getNodeName())) {
                getElementTextContent(element)
                    .ifPresent(text -> {
                        if (isSessionAppended(text)) {
                            String[] strings = text.split(ACC_ID_SEPARATOR, 2);
                            parsedJobDetails.setAccountId(strings[0] != null ? Long.valueOf(strings[0]) : null);
                            parsedJobDetails.setSessionToken(strings[1]);
                        }
                    });
            }
        }
    }

    /**
     * The Sheets text is stored once for the job and later applied to every scan detail section by
     * getJobMediumDetails.
     */
    void parseScanImageInfo(JobInfo.ScanImageInformation scanImageInfo,
        ParsedJobDetails parsedJobDetails) {
        scanImageInfo.getAnies().stream()
            .filter(element -> NODE_NAME_SHEETS.equals(element.getNodeName()))
            .map(this::getElementTextContent)
            .flatMap(Optional::stream)
            .findFirst()
            .ifPresent(parsedJobDetails::setSheets);
    }

    /**
     * Reads the known DeviceJobInformation elements into the holder and ignores the rest. The
     * JobID check runs as soon as that element is read, comparing the parsed job number with
     * lastJobNo.
     */
    void parseDeviceJobInfo(JobInfo.DeviceJobInformation deviceJobInformation,
        ParsedJobDetails parsedJobDetails, long lastJobNo)
        throws DataAlreadyProcessedException {
        for (Element element : deviceJobInformation.getAnies()) {
            switch (element.getNodeName()) {
                case NODE_NAME_JOB_ID:
                    getElementTextContent(element).ifPresent(parsedJobDetails::setJobNo);
                    if (parsedJobDetails.getJobNo() <= lastJobNo) {
                        throw new DataAlreadyProcessedException();
                    }
                    break;
                case NODE_NAME_STATUS:
                    // Only a Status of "completed", in any case, marks the job complete. Any other
                    // text sets false, and a Status element without text leaves the flag
                    // unchanged.
                    getElementTextContent(element)
                        .ifPresent(status -> parsedJobDetails.setCompleted("completed".equalsIgnoreCase(status)));
                    break;
                case NODE_NAME_JOB_TYPE:
                    getElementTextContent(element).ifPresent(parsedJobDetails::setJobTypeStr);
                    break;
                case NODE_NAME_JOB_DETAIL_TYPE:
                    getElementTextContent(element).ifPresent(parsedJobDetails::setJobDetailTypeStr);
                    break;
                case NODE_NAME_STATE_REASON:
                    getElementTextContent(element).ifPresent(parsedJobDetails::setStateReason);
                    break;
                case NODE_NAME_FAULT_CODE:
                    getElementTextContent(element).ifPresent(parsedJobDetails::setFaultCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the job's medium details and document name for copy, scan and fax, returning empty for
     * any other type or when the required detail list is empty. Copy uses print detail sections;
     * scan and fax use scan image detail sections.
     */
    Optional<FujiXeroxJob> processJobMediumAndCopies(FujiXeroxJob job,
        ParsedJobDetails parsedJobDetails) {

        if (job.getJobType() == PrintJobType.COPY) {
            if (parsedJobDetails.getPrintDetails().isEmpty()) {
                logger.trace("No PrintMediumDetailInformation in copy log, ignoring.");
                return Optional.empty();
            }
            job.setMediumDetails(fetchPrintMediumDetails(parsedJobDetails.getPrintDetails()));
            job.setDocumentName(extDeviceAPI.getCopyDocumentName());
            // A missing or non-numeric Copies value is only logged: the copy count is left unset
            // and the job is still returned.
            try {
                job.setCopies(Integer.parseInt(parsedJobDetails.getPrintCopies()));
            } catch (Exception e) {
                logger.trace("Error parsing copy count: {}", e.getMessage());
            }

        } else if (job.getJobType() == PrintJobType.SCAN) {
            if (parsedJobDetails.getScanDetails().isEmpty()) {
                logger.trace("No ScanImageDetailInformation in scan log, ignoring.");
                return Optional.empty();
            }

            // A scan that matches the remembered cancelled job is dropped and the memory cleared,
            // so one cancelled job suppresses at most one scan entry.
            if (lastCancelledScanningJobData != null &&isScanJobCancelled(parsedJobDetails, lastCancelledScanningJobData)) {
                logger.trace("Completed Scan job of a cancelled integrated scanning job, ignoring.");

                lastCancelledScanningJobData = null;
                return Optional.empty();
            }

            job.setMediumDetails(fetchScanDetails(parsedJobDetails));
            job.setScanDestination(parsedJobDetails.getScanDestination());
            job.setDocumentName(extDeviceAPI.getScanDocumentName(parsedJobDetails.getScanDestination()));
        } else if (job.getJobType() == PrintJobType.FAX) {
            if (parsedJobDetails.getScanDetails().isEmpty()) {
                logger.trace("No ScanImageDetailInformation in fax log, ignoring.");
                return Optional.empty();
            }
            job.setMediumDetails(fetchScanDetails(parsedJobDetails));
            // Fax document names are requested with an empty string, because no fax destination is
            // parsed.
            job.setDocumentName(extDeviceAPI.getFaxDocumentName(""));
        } else {
            logger.trace("Could not get job detail info for type: {}", job.getJobType());
            return Optional.empty();
        }

        logger.trace("Process job: {} ({}) as {} {}",
            parsedJobDetails.getJobTypeStr(),
            parsedJobDetails.getJobDetailTypeStr(),
            job.getJobType(),
            job.getMediumDetails());

        return Optional.of(job);
    }


    /**
     * Determines whether this job belongs to the last cancelled scan session by comparing its metadata, shifted by
     * each offset within JOB_LOG_RANGE, with the metadata of that session.
     *
     * @param parsedJobDetails the details of this job
     * @param lastCancelled the metadata of the last cancelled scan session
     * @return true if this job matches the cancelled scan session
     */
    protected boolean isScanJobCancelled(ParsedJobDetails parsedJobDetails,
        FujiXeroxJobMetaData lastCancelled) {

        // Built from the same job number, start time and user fields that parseJobInfo stores for
        // cancelled jobs, so equals compares like with like.
        FujiXeroxJobMetaData jobMetaData = new FujiXeroxJobMetaData(parsedJobDetails.getJobNo(),
            parsedJobDetails.getStartTime(),
            parsedJobDetails.getUser());

        boolean isCancelled = false;

        // Tries offsets -5, -4, -3, -2 and -1, five candidates in all, and stops at the first that
        // equals the cancelled metadata; offset 0 is never tried.
        for (int offset = JOB_LOG_RANGE; offset < 0; offset++) {
            FujiXeroxJobMetaData copy = new FujiXeroxJobMetaData(jobMetaData, offset);
            isCancelled = lastCancelled.equals(copy);
            if (isCancelled) {
                break;
            }
        }

        return isCancelled;
    }



    /**
     * Get job type from job detail info.
     *
     * @param jobTypeStr the log type
     * @param jobDetailTypeStr the detail log type
     * @return the job type
     */
    Optional<PrintJobType> getJobType(String jobTypeStr, String jobDetailTypeStr, String jobId) {

        // Both type strings must be present; if either is null, the type stays null and empty is
        // returned. Matching is case-insensitive: for example, "print" with "Media Document Print"
        // becomes COPY, while "Print" with any other detail type is an untracked network print.
        PrintJobType jobType = null;

        if (jobTypeStr != null && jobDetailTypeStr != null) {
            if (JOB_TYPE_COPY.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.COPY;
            } else if (JOB_TYPE_PRINT.equalsIgnoreCase(jobTypeStr)) {
                if (MEDIA_DOCUMENT_PRINT.equalsIgnoreCase(jobDetailTypeStr)) {
                    jobType = PrintJobType.COPY;
                } else {
                    logger.trace("Job ID {}: Network print, do not track. JobDetailType: {}", jobId, jobDetailTypeStr);
                    jobType = null; // Network print jobs are not tracked.
                }
            } else if (JOB_TYPE_SCAN.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.SCAN;
            } else if (JOB_TYPE_FAX.equalsIgnoreCase(jobTypeStr)) {
                jobType = PrintJobType.FAX;
            } else if (JOB_TYPE_INTERNAL.equalsIgnoreCase(jobTypeStr)) {
                logger.trace("Job ID {}: Internal job ignored.", jobId);
                jobType = null; // Device internal jobs are ignored
            } else {
                logger.trace("Job ID {}: Unknown job type log type: {}, detail type: {}. Ignoring job.",
                    jobId,
                    jobTypeStr,
                    jobDetailTypeStr);
                jobType = null; // Unknown job. Ignore.
            }
        } else {
            logger.trace("Missing job type information: jobType={}, jobDetailType={}", jobTypeStr, jobDetailTypeStr);

        }
        return Optional.ofNullable(jobType);
    }


    /**
     * Reads only the first child node: for example, <Copies>3</Copies> gives "3", and an element
     * with no children gives empty. If the first child is itself an element, getTextContent
     * returns all text beneath it.
     */
    protected Optional<String> getElementTextContent(Element element) {

        return element.getFirstChild() != null ? Optional.ofNullable(element.getFirstChild().getTextContent())
            : Optional.empty();
    }


    /**
     * Parse fuji xerox job date.
     *
     * @param dateStr the date string
     * @return the date
     */
    @Nullable
    protected Date parseFxJobDate(String dateStr) {

        // Stays null when parsing fails. DatatypeConverter.parseDateTime expects the XML Schema
        // dateTime form, and any exception it throws is logged rather than rethrown.
        Date jobDate = null;
        try {
            jobDate = DatatypeConverter.parseDateTime(dateStr).getTime();
        } catch (Exception e) {
            logger.trace("Error parsing FX log date: {}. {}", dateStr, e.getMessage(), e);
        }
        return jobDate;
    }

    /**
     * Merges print detail sections by paper size, keeping first-seen order through the
     * LinkedHashMap. A later section with the same size is folded into the first through
     * FujiXeroxJobMediumDetail.add. Sections without a Size all group under the null key.
     */
    protected List<FujiXeroxJobMediumDetail> fetchPrintMediumDetails(
        List<JobInfo.PrintMediumDetailInformation> printDetails) {
        // We track based on paper size (ignoring color mode for those sizes.)

        Map<String, FujiXeroxJobMediumDetail> tmp = Maps.newLinkedHashMap();

        for (JobInfo.PrintMediumDetailInformation printDetail : printDetails) {
            FujiXeroxJobMediumDetail pm = getJobMediumDetails(printDetail);
            FujiXeroxJobMediumDetail existing = tmp.get(pm.getPaperSize());
            if (existing == null) {
                tmp.put(pm.getPaperSize(), pm);
            } else {
                existing.add(pm);
            }
        }
        return Lists.newArrayList(tmp.values());
    }

    /**
     * Process the PrintMediumDetailInformation elements, which describe the paper size, color mode, etc. of the job.
     *
     * @param printDetail the print details
     * @return the job medium details
     */
    protected FujiXeroxJobMediumDetail getJobMediumDetails(JobInfo.PrintMediumDetailInformation printDetail) {

        // Each field may appear once per section: a second occurrence fails checkState with
        // IllegalStateException, and a non-numeric count fails Integer.parseInt. Nodes without a
        // child are skipped.
        String paperSize = null;
        Boolean grayscale = null;
        Integer sheets = null;
        Integer impressions = null;

        for (Element printDetailNode : printDetail.getAnies()) {

            if (printDetailNode.getFirstChild() != null) {
                switch (printDetailNode.getNodeName()) {
                    case "Size":
                        checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                        paperSize = printDetailNode.getFirstChild().getTextContent();
                        break;
                    case "Sheets":
                        checkState(sheets == null, "Unexpected job state - multiple sheet counts reported");
                        sheets = Integer.parseInt(printDetailNode.getFirstChild().getTextContent());
                        break;
                    case "Impressions":
                        checkState(impressions == null,
                            "Unexpected job state - multiple impression counts reported");
                        impressions = Integer.parseInt(printDetailNode.getFirstChild().getTextContent());
                        break;
                    case "ColorMode":
                        checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                        grayscale = "monochrome".equalsIgnoreCase(printDetailNode.getFirstChild().getTextContent());
                        break;
                    default:
                        break;
                }
            }
        }

        // Missing values default to non-monochrome, zero sheets and zero impressions.
        grayscale = firstNonNull(grayscale, false);
        sheets = firstNonNull(sheets, 0);
        impressions = firstNonNull(impressions, 0);

        // Impressions go into the second argument for non-monochrome and into the third for
        // monochrome. For example, ColorMode monochrome with Impressions 7 and Sheets 4 gives
        // (size, 0, 7, 4).
        return new FujiXeroxJobMediumDetail(paperSize,
            grayscale ? 0 : impressions,
            grayscale ? impressions : 0,
            sheets);
    }

    /**
     * Groups scan detail sections by paper size, as fetchPrintMediumDetails does, and passes the
     * job-level Sheets text to every section.
     */
    protected List<FujiXeroxJobMediumDetail> fetchScanDetails(ParsedJobDetails parsedJobDetails) {
        Map<String, FujiXeroxJobMediumDetail> tmp = Maps.newLinkedHashMap();

        for (JobInfo.ScanImageDetailInformation scanDetail : parsedJobDetails.getScanDetails()) {
            FujiXeroxJobMediumDetail pm = getJobMediumDetails(scanDetail, parsedJobDetails.getSheets());
            FujiXeroxJobMediumDetail existing = tmp.get(pm.getPaperSize());
            if (existing == null) {
                tmp.put(pm.getPaperSize(), pm);
            } else {
                existing.add(pm);
            }
        }
        return Lists.newArrayList(tmp.values());
    }

    /**
     * Mirrors the print version but reads no Sheets node. The sheet count comes from the job-level
     * text, so every section of the job gets the same value: "3" gives 3, and null or empty gives
     * -1.
     */
    protected FujiXeroxJobMediumDetail getJobMediumDetails(JobInfo.ScanImageDetailInformation scanDetail,
        String sheets) {

        String paperSize = null;
        Boolean grayscale = null;
        Integer impressions = null;

        for (Element scanDetailNode : scanDetail.getAnies()) {
            if (scanDetailNode.getFirstChild() != null) {
                switch (scanDetailNode.getNodeName()) {
                    case "Size":
                        checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                        paperSize = scanDetailNode.getFirstChild().getTextContent();
                        break;
                    case "Impressions":
                        checkState(impressions == null,
                            "Unexpected job state - multiple impression counts reported");
                        impressions = Integer.parseInt(scanDetailNode.getFirstChild().getTextContent());
                        break;
                    case "ColorMode":
                        checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                        grayscale = "monochrome".equalsIgnoreCase(scanDetailNode.getFirstChild().getTextContent());
                        break;
                    default:
                        break;
                }
            }
        }

        grayscale = firstNonNull(grayscale, false);
        impressions = firstNonNull(impressions, 0);

        return new FujiXeroxJobMediumDetail(paperSize,
            grayscale ? 0 : impressions,
            grayscale ? impressions : 0,
            StringUtils.isNotEmpty(sheets) ? Integer.parseInt(sheets) : -1);
    }

    /**
     * True only for text that contains a colon and does not start with PERSONAL: "12:ab" is true,
     * while "PERSONAL:ab" and "12" are false.
     */
    private boolean isSessionAppended(String accountIdWithSession) {

        return accountIdWithSession != null &&
            accountIdWithSession.contains(ACC_ID_SEPARATOR) &&
            !accountIdWithSession.startsWith(PERSONAL_ACCOUNT_IDENTIFIER);
    }


    /**
     * Internal data transfer object used for job details.
     *
     */
    static class ParsedJobDetails {

        // Job details

        private String jobNo;
        // Status (success)
        private boolean completed;
        // Accounting
        private String userId;
        /**
         * Set only from a session-suffixed AccountID, so null means none was found.
         */
        private Long accountId;
        private String sessionToken;
        // Service
        private String jobTypeStr;
        private String jobDetailTypeStr;
        // Scan
        private String scanDestination;
        // Print medium
        private String printCopies;
        /**
         * Compared by prefix against CANCELLED in parseJobInfo; faultCode is only logged.
         */
        private String stateReason;
        private String faultCode;
        // Print medium / scan image
        private String sheets;
        /**
         * Both lists start empty and collect every detail section of their kind across the entry.
         */
        private List<JobInfo.PrintMediumDetailInformation> printDetails;
        private List<JobInfo.ScanImageDetailInformation> scanDetails;
        /**
         * Entry-level start time and user, fixed at construction and used only to build the
         * metadata compared for cancelled scans.
         */
        private final XMLGregorianCalendar startTime;
        private final String user;

        /**
         * Leaves start time and user null; parseJobDetails uses the other constructor.
         */
        public ParsedJobDetails() {
            this.printDetails = Lists.newArrayList();
            this.scanDetails = Lists.newArrayList();
            this.startTime = null;
            this.user = null;
        }

        public ParsedJobDetails(XMLGregorianCalendar startTime, String user) {
            this.printDetails = Lists.newArrayList();
            this.scanDetails = Lists.newArrayList();
            this.startTime = startTime;
            this.user = user;
        }

        public String getJobTypeStr() {

            return jobTypeStr;
        }

        public void setJobTypeStr(String jobTypeStr) {

            this.jobTypeStr = jobTypeStr;
        }

        public String getJobDetailTypeStr() {

            return jobDetailTypeStr;
        }

        public void setJobDetailTypeStr(String jobDetailTypeStr) {

            this.jobDetailTypeStr = jobDetailTypeStr;
        }

        public String getPrintCopies() {

            return printCopies;
        }

        public void setPrintCopies(String printCopies) {

            this.printCopies = printCopies;
        }

        public String getScanDestination() {

            return scanDestination;
        }

        public void setScanDestination(String scanDestination) {

            this.scanDestination = scanDestination;
        }

        public String getStateReason() {

            return stateReason;
        }

        public void setStateReason(String stateReason) {

            this.stateReason = stateReason;
        }

        public String getFaultCode() {

            return faultCode;
        }

        public void setFaultCode(String faultCode) {

            this.faultCode = faultCode;
        }

        public List<JobInfo.PrintMediumDetailInformation> getPrintDetails() {

            return printDetails;
        }

        public void setPrintDetails(List<JobInfo.PrintMediumDetailInformation> printDetails) {

            this.printDetails = printDetails;
        }

        public List<JobInfo.ScanImageDetailInformation> getScanDetails() {

            return scanDetails;
        }

        public void setScanDetails(List<JobInfo.ScanImageDetailInformation> scanDetails) {

            this.scanDetails = scanDetails;
        }

        /**
         * Parses the stored text on every call, so a null or non-numeric value throws
         * NumberFormatException from Long.parseLong.
         */
        public Long getJobNo() {

            return Long.parseLong(jobNo);
        }

        /**
         * Raw job number text, copied to the job as given.
         */
        public String getJobNoStr() {
            return jobNo;
        }
        public void setJobNo(String jobNo) {

            this.jobNo = jobNo;
        }

        public boolean isCompleted() {

            return completed;
        }

        public void setCompleted(boolean completed) {

            this.completed = completed;
        }

        public String getUserId() {

            return userId;
        }

        public void setUserId(String userId) {

            this.userId = userId;
        }

        public Optional<Long> getAccountId() {

            return Optional.ofNullable(accountId);
        }

        public void setAccountId(Long accountId) {

            this.accountId = accountId;
        }

        public Optional<String> getSessionToken() {

            return Optional.ofNullable(sessionToken);
        }

        public void setSessionToken(String sessionToken) {

            this.sessionToken = sessionToken;
        }

        public XMLGregorianCalendar getStartTime() {
            return startTime;
        }

        public String getUser() {
            return user;
        }

        /**
         * Sheets text from ScanImageInformation; it is parsed per scan detail section, not here.
         */
        public String getSheets() {
            return sheets;
        }

        public void setSheets(String sheets) {
            this.sheets = sheets;
        }
    }


    /**
     * Checked exception used only to signal, from parseDeviceJobInfo to parseJobDetails, that the
     * entry's job number is not above lastJobNo; it carries no message.
     */
    static class DataAlreadyProcessedException extends Exception {

        private static final long serialVersionUID = 6820141064205504361L;
    }
}
