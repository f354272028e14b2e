/*
 * Turns one HP job statistics record into a list of common JobDetails, the authenticated user
 * name, the completion date and, for stored print jobs, a document-name override. All parsing runs
 * once in the constructor, and the getters only return its results; null input leaves an empty
 * list and a null user name and date. Print jobs yield one CopyJobDetails per printed side of each
 * non-empty sheet set. Digital-send and stored jobs yield a ScanJobDetails, and fax jobs a
 * FaxJobDetails, only when the job did not fail or get canceled; service jobs yield nothing.
 */
package com.brarorex.device.web.hp.jobs;

import com.hp.www.schemas.imaging.OXPd.common.Timestamp;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDataSource;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDestination;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDoneStatus;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.ExtendedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.EmailInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.File;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.FolderInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.HTTPInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.ImpressionClassification;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobStatisticsData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.Plex;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetSet;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.ScanInfo;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses HP jobs statistics data to create common Papercut job details.
 */
public final class HpJobStatisticsDataParser {

    private static final Logger logger = LoggerFactory.getLogger(HpJobStatisticsDataParser.class);

    private final JobStatisticsData jobStatisticsData;
    private final List<JobDetails> jobDetails;
    /**
     * userName and date are set once, during construction, and are not changed afterwards.
     */
    private String userName;
    private Date date;

    /**
     * Set only for print jobs whose data source is INTERNAL_STORAGE; null otherwise.
     */
    private String documentNameOverride;

    /**
     * @param jobStatisticsData the job statistics data to parse.
     */
    public HpJobStatisticsDataParser(final JobStatisticsData jobStatisticsData) {
        this.jobStatisticsData = jobStatisticsData;
        this.jobDetails = new ArrayList<>();

        // parse the job statistics data and create job details
        if (jobStatisticsData != null) {
            // parseDate dereferences the job info and its done timestamp without null checks, so a
            // record lacking them makes the constructor throw after the job details are built.
            parseJobStatisticsData();
            parseUserName();
            parseDate();
            logger.debug("Job details: {}", jobDetails);
        }
    }

    public String getUserName() {
        return userName;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the list this parser filled, not a copy, so changes made by a caller show up in it.
     */
    public List<JobDetails> getJobDetails() {
        return jobDetails;
    }

    private void parseUserName() {
        // If any link in the chain is missing, the user name becomes "" rather than null.
        userName = Optional.ofNullable(jobStatisticsData).map(JobStatisticsData::getExtendedUserInfo)
                .map(ExtendedUserInfo::getAuthenticatedUserInfo).map(AuthenticatedUserInfo::getUserName).orElse("");
    }

    private void parseDate() {
        final Timestamp timestamp = jobStatisticsData.getJobInfo().getJobDoneTimestamp();
        // The device timestamp is converted through a GregorianCalendar into a java.util.Date.
        date = timestamp.getTime().toGregorianCalendar().getTime();
    }

    /**
     * Parses the job statistics data passed into this class, according to its job category.
     */
    private void parseJobStatisticsData() {
        JobCategory jobCategory = jobStatisticsData.getJobInfo().getJobCategory();

        switch (jobCategory) {
            case PRINT:
                parsePrintInfo(jobStatisticsData.getPrintInfo(), jobStatisticsData.getJobInfo());
                break;
            case DIGITAL_SEND:
            case STORED:
                // Failed or canceled scans produce no job details, so they are never counted.
                if (isSuccessful()) {
                    parseScanData(jobStatisticsData.getScanInfo(), getJobDestinations());
                }
                break;
            case FAX:
                if (isSuccessful()) {
                    parseFaxData(jobStatisticsData.getScanInfo(), getJobDestinations());
                }
                break;
            case SERVICE:
                // Service jobs are not tracked
                break;
            // Unknown categories are only logged and leave the job details empty.
            default:
                logger.error("Untracked job category found: {}", jobCategory);
        }
    }

    /**
     * Collects delivered file names from email, folder and HTTP infos, plus the device job name
     * for internal storage. The names are joined with no separator, so "a.pdf" and "b.pdf" give
     * "a.pdfb.pdf"; the method returns null when nothing is found.
     */
    private String getJobDestinations() {
        final List<File> allDestinations = new ArrayList<>();
        final List<JobDestination> jobDestinations = jobStatisticsData.getJobInfo().getJobDestinations().getDestination();
        if (jobDestinations.contains(JobDestination.EMAIL)) {
            final EmailInfo emailInfo = jobStatisticsData.getEmailInfo();
            if (emailInfo != null) {
                allDestinations.addAll(emailInfo.getDigitalSendInfo().getDeliveredFiles().getFiles().getFile());
            }
        }

        // Network folder and removable storage both report through the folder infos, so one pass
        // covers either destination.
        if (jobDestinations.contains(JobDestination.NETWORK_FOLDER) || jobDestinations.contains(JobDestination.REMOVABLE_STORAGE)) {
            final List<FolderInfo> folderInfoList = jobStatisticsData.getFolderInfos().getFolderInfo();
            for (final FolderInfo folderInfo : folderInfoList) {
                allDestinations.addAll(folderInfo.getDigitalSendInfo().getDeliveredFiles().getFiles().getFile());
            }
        }

        if (jobDestinations.contains(JobDestination.HTTP)) {
            final List<HTTPInfo> httpInfoList = jobStatisticsData.getHttpInfos().getHTTPInfo();
            for (final HTTPInfo httpInfo : httpInfoList) {
                allDestinations.addAll(httpInfo.getDigitalSendInfo().getDeliveredFiles().getFiles().getFile());
            }
        }

        // Internal storage has no delivered file list, so the device job name is wrapped in a File
        // to join like the others.
        if (jobDestinations.contains(JobDestination.INTERNAL_STORAGE)) {
            final String destinationName = jobStatisticsData.getJobInfo().getDeviceJobName();
            if (destinationName != null) {
                final File file = new File();
                file.setFileName(destinationName);
                allDestinations.add(file);
            }
        }

        if (allDestinations.isEmpty()) {
            return null;
        }

        return allDestinations.stream().map(File::getFileName).collect(Collectors.joining());
    }

    private void parseFaxData(final ScanInfo scanInfo, final String destination) {
        if (scanInfo == null) {
            return;
        }

        // Converts sheets to pages, with each duplex sheet counting twice: 3 duplex and 2 simplex
        // sheets give 8. The long is then narrowed to int.
        final long count = (scanInfo.getDuplexSheets() * 2L) + (scanInfo.getSimplexSheets());
        addFaxJob((int) count, destination);
    }

    private void addFaxJob(final int count, final String destination) {
        // A fax with zero pages adds no entry.
        if (count > 0) {
            final JobDetails faxJob = new FaxJobDetails(destination, count);
            jobDetails.add(faxJob);
        }
    }

    private void parseScanData(final ScanInfo scanInfo, final String destination) {
        if (scanInfo == null) {
            return;
        }

        final long count = (scanInfo.getDuplexSheets() * 2L) + (scanInfo.getSimplexSheets());
        addScanJob((int) count, destination);
    }

    private void addScanJob(final int count, final String destination) {
        if (count > 0) {
            // The same page count fills both count arguments of the scan entry.
            final JobDetails scanJob = new ScanJobDetails(destination, count, count);
            jobDetails.add(scanJob);
        }
    }

    private void parsePrintInfo(final PrintInfo printInfo, final JobInfo jobInfo) {
        if (printInfo == null) {
            return;
        }

        if (jobInfo.getJobDataSource().equals(JobDataSource.INTERNAL_STORAGE)) {
            documentNameOverride = jobInfo.getDeviceJobName();
        }

        final List<PrintedSheetSet> printedSheetSets = printInfo.getPrintedSheetInfo().getPrintedSheetSets().getPrintedSheetSet();

        // Each sheet set can add up to two entries, one for its front side and one for its back.
        for (final PrintedSheetSet printedSheetSet : printedSheetSets) {
            // get number of sheets (not impressions)
            final long count = printedSheetSet.getCount();

            // only include sheet sets with a count greater than 0
            if (count > 0) {
                final PaperSizeEnum paperSize = HpPaperSizeMapping.paperSize(printedSheetSet.getMediaSizeId());
                final Plex plex = printedSheetSet.getPlex();

                final ImpressionClassification frontImpression = printedSheetSet.getFrontImpressionClassification();
                // Front and back are recorded as separate entries with the same sheet count. For
                // example, 10 duplex sheets with a color front and a monochrome back give a
                // 10-count color entry and a 10-count non-color entry.
                addCopyJob(paperSize, count, plex, frontImpression);

                final ImpressionClassification backImpression = printedSheetSet.getBackImpressionClassification();
                addCopyJob(paperSize, count, plex, backImpression);
            }
        }
    }

    private boolean isSuccessful() {
        final JobDoneStatus jobDoneStatus = jobStatisticsData.getJobInfo().getJobDoneStatus();
        // Any status other than FAILED or CANCELED counts as success.
        return (!jobDoneStatus.equals(JobDoneStatus.FAILED) && !jobDoneStatus.equals(JobDoneStatus.CANCELED));
    }

    private void addCopyJob(final PaperSizeEnum paperSize, final long count, final Plex plex, final ImpressionClassification impressionClassification) {
        // A NONE side, such as the blank back of a simplex sheet, adds nothing. The second
        // argument to CopyJobDetails is true for every classification except COLOR.
        if (!impressionClassification.equals(ImpressionClassification.NONE)) {
            final JobDetails jobDetails = new CopyJobDetails(paperSize.getName(), !impressionClassification.equals(ImpressionClassification.COLOR),
                    plex.equals(Plex.DUPLEX), (int) count);

            this.jobDetails.add(jobDetails);
        }
    }

    /**
     * Package-private accessor; it returns null unless a print job came from internal storage.
     */
    String getDocumentNameOverride() {
        return documentNameOverride;
    }
}
