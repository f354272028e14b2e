/*
 * Decides whether a device may start a copy, scan or fax job, and under what credit limits, and
 * settles the charge when the job ends. newJob stores the job's account details in HpJobStore and
 * begins an escrow transaction through ExtDeviceAPI. It records the escrow id in caches keyed by
 * job, and for restricted accounts also by user or account. A restricted account then passes a
 * reference-cost check and gets JobProcessingLimits built from scaled per-page or per-image costs.
 * jobComplete or cancelJob must follow for the same job id and device id; both clear the stored
 * details and cache entries, then complete or cancel the escrow.
 */
package com.brarorex.device.web.hp.jobs;

import biz.papercut.pcng.util.Messages;

import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.hp.www.schemas.imaging.OXPd.common.DialogMessage;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDataSource;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobStatisticsData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintInfo;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.ImageCosts;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.ImpressionCosts;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.JobData;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.JobProcessingLimits;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.LimitReachedAction;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.ScanJobDetails;
import com.brarorex.server.lang.service.ConfigManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.togglz.core.util.Strings;

@Service
public class HpTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(HpTransactionManager.class);

    /**
     * Message-bundle keys resolved per request language by getMessage; each title and message pair
     * forms one DialogMessage shown on the device.
     */
    private static final String RESTRICTED_MULTIPLE_TITLE = "restricted-multiple-txns.title";
    private static final String RESTRICTED_MULTIPLE_MESSAGE = "restricted-multiple-txns.msg";

    private static final String INSUFFICIENT_BALANCE_TITLE = "insufficient-balance.title";
    private static final String INSUFFICIENT_BALANCE_MESSAGE = "insufficient-balance.msg";

    private static final String NO_ACCOUNT_SELECTED_TITLE = "no-account-selected.title";
    private static final String NO_ACCOUNT_SELECTED_MESSAGE = "no-account-selected.msg";

    /**
     * Compared with the device's RESTRICTED_MULTIPLE_TXNS setting; only when the setting equals
     * this value is a restricted escrow recorded per user or account, which makes that user's or
     * account's next restricted job stop.
     */
    private static final String CONFIG_FALSE_STRING = "N";
    /**
     * Account id that the session details use for the personal account; newJob and jobComplete
     * turn it into a null account id before calling ExtDeviceAPI and cleanTransaction.
     */
    private static final long PERSONAL_ACCOUNT_NUMBER = -1L;
    /**
     * Passed as the cost to completeEscrowTransaction in jobComplete, with the job details list
     * sent alongside it.
     */
    private static final double COST_OVERRIDE = -1L;

    /**
     * Maps a username to the escrow id of its open restricted personal-account job; filled only by
     * getRestrictedAccountResponse and cleared by cleanTransaction.
     */
    final Cache<String, String> userTransaction;
    /**
     * Same role as userTransaction, but keyed by the selected shared account id.
     */
    final Cache<Long, String> accountTransaction;
    /**
     * Maps each started job, keyed by job id and device id, to its escrow id, for both restricted
     * and unrestricted accounts; cleanTransaction reads it to find what to complete or cancel.
     */
    final Cache<HpJobAccountingKey, String> jobEscrowTransaction;

    private final ExtDeviceAPI extDeviceAPI;
    private final HpAccountCache accountCache;
    private final HpJobStore jobStore;

    @Autowired
    public HpTransactionManager(
            final ExtDeviceAPI extDeviceAPI,
            final HpAccountCache accountCache,
            final ConfigManager configManager,
            final HpJobStore jobStore
    ) {

        this.extDeviceAPI = extDeviceAPI;
        this.accountCache = accountCache;
        this.jobStore = jobStore;

        // Escrow timeout in minutes, 20 when unset; all three caches are built with it, so job,
        // user and account records share one setting.
        final int escrowTimeoutMins = configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);

        this.userTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
        this.accountTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
        this.jobEscrowTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
    }

    /**
     * True while a restricted personal-account job of this user still has a cached escrow id.
     */
    private boolean containsUserTransactions(final String username) {
        return this.userTransaction.getIfPresent(username) != null;
    }

    private boolean containsAccountTransactions(final long accountId) {
        return this.accountTransaction.getIfPresent(accountId) != null;
    }

    private void addTransactionForUser(final String username, final String transactionId) {
        this.userTransaction.put(username, transactionId);
    }

    private void addTransactionForAccount(final long accountId, final String transactionId) {
        this.accountTransaction.put(accountId, transactionId);
    }

    private void addJobTransaction(
            final String jobId,
            final long deviceId,
            final EscrowTransactionDetails transactionDetails
    ) {
        this.jobEscrowTransaction
                .put(
                        new HpJobAccountingKey(jobId, deviceId),
                        transactionDetails.getEscrowTransactionId()
                );
    }

    /**
     * Removes the job's escrow record and returns its id, or null when none is cached, in which
     * case the other caches are left alone. accountId picks the second cache: null means the
     * personal account and thus the user cache.
     */
    String cleanTransaction(
            final String username,
            @Nullable final Long accountId,
            final String jobId,
            final long deviceId
    ) {
        final HpJobAccountingKey key = new HpJobAccountingKey(jobId, deviceId);
        final String transactionId = this.jobEscrowTransaction.getIfPresent(key);

        if (transactionId != null) {
            this.jobEscrowTransaction.invalidate(key);
            if (accountId != null) {
                this.invalidateMatchingTransactionId(this.accountTransaction, accountId, transactionId);
            } else {
                this.invalidateMatchingTransactionId(this.userTransaction, username, transactionId);
            }
        }

        return transactionId;
    }

    private <K> void invalidateMatchingTransactionId(
            final Cache<K, String> cache,
            final K key,
            final String transactionId
    ) {
        // The user or account entry is dropped only when it holds this job's id; for example, if
        // the user maps to t2 and this job's id is t1, the user's entry stays.
        final String value = cache.getIfPresent(key);
        if (transactionId.equals(value)) {
            cache.invalidate(key);
        }
    }

    /**
     * Answers a device's new-job request in a fixed order. Untracked jobs continue at once. With
     * no session account, the user is prompted or the job stops. Otherwise the job details are
     * stored and an escrow begins; unrestricted accounts then continue with no limits. Restricted
     * accounts pass the multiple-transaction check and the reference-cost check, then get limits,
     * except USB print jobs.
     */
    public HpNewJobResponse newJob(
            final JobData jobData,
            final String languageCode,
            final long deviceId,
            final String username,
            final JobType jobType,
            final JobDataSource jobDataSource,
            final boolean promptAccountSelection
    ) {
        HpNewJobResponse response;
        final String jobId = jobData.getJobId();
        validateInputs(username, jobId);

        // An unknown device id ends the request with IllegalArgumentException before anything is
        // stored or begun.
        final HpOxpExtDevice device = (HpOxpExtDevice) extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        response = getResponseForUnsupportedAndUnbracedJobs(jobId, jobType, jobData.getJobCategory(), jobDataSource, device);
        if (response != null) {
            return response;
        }

        // Session account chosen on this device; null means none is selected yet.
        final HpJobAccountingDetails userSessionAccount = accountCache.getUserSessionAccountPerDevice(deviceId);

        if (userSessionAccount == null) {
            return getResponseForNullSelectedAccount(promptAccountSelection, jobId, languageCode);
        }

        // For example, a session account id of -1 becomes null, so the escrow and cost calls
        // charge the personal account.
        final Long selectedAccountId = userSessionAccount.getAccountId() == PERSONAL_ACCOUNT_NUMBER
                ? null
                : userSessionAccount.getAccountId();

        //Put the jobInfo in the job store
        this.jobStore.storeJobAccountingDetails(jobData.getJobId(), deviceId, new HpJobAccountingDetails(userSessionAccount));

        // Each early return after this point either cancels this escrow or has recorded it in
        // jobEscrowTransaction, so that jobComplete or cancelJob can find it.
        EscrowTransactionDetails transaction = this.extDeviceAPI.beginEscrowTransaction(deviceId, username, selectedAccountId);
        // A non-negative escrow amount is treated as the spendable credit of a restricted account;
        // a negative amount, for example -1, takes the unrestricted branch.
        final boolean accountIsRestricted = transaction.getEscrowAmount() >= 0d;

        if (accountIsRestricted) {
            response = getRestrictedAccountResponse(jobId, deviceId, selectedAccountId, username, device, transaction, languageCode);
        } else {
            // No credit restriction, so the job continues without processing limits.
            response = getUnrestrictedAccountResponse(jobId, deviceId, transaction);
        }

        // The unrestricted path always returns a CONTINUE response here, and the restricted path
        // returns one only when blocked, so the steps below run only for restricted accounts that
        // passed the multiple-transaction check.
        if (response != null) {
            return response;
        }

        // Both values are in scaled units. With 2 decimals, an escrow of 0.50 gives a balance of
        // 50, and a reference copy page of 0.10 gives 10; 10 > 50 is false, so the job goes on. A
        // balance of 0.05 (5) would stop it.
        final long minimumCost = this.calculateReferenceJobCost(jobType, deviceId, username, selectedAccountId, device);

        final long balance = this.getScaledCost(transaction.getEscrowAmount());

        if (minimumCost > balance) {

            logger.debug("User {} doesn't have enough balance to proceed with the job  {}", username, jobId);
            // cancelJob removes the stored job details and the cache entries just recorded, and
            // cancels the escrow, before the STOP reply is sent.
            this.cancelJob(jobId, deviceId, username, selectedAccountId);

            response = new HpNewJobResponse();
            response.setMessage(createDialogMessage(languageCode, INSUFFICIENT_BALANCE_TITLE, INSUFFICIENT_BALANCE_MESSAGE));
            response.setPromptAction(HpPromptAction.STOP);
            return response;
        }

        //USB print jobs are started without processing limits.
        if (jobData.getJobCategory().equals(JobCategory.PRINT) &&
                jobData.getDataSource().equals(JobDataSource.REMOVABLE_STORAGE)) {
            logger.debug("Successfully started the USB printing job {}", jobId);
            // This reply sets neither a prompt action nor limits, and the escrow stays recorded
            // for jobComplete.
            response = new HpNewJobResponse();
            return response;
        }

        // The balance passed here is the scaled escrow amount, so the credits sent to the device
        // use the same units as the cost fields.
        final JobProcessingLimits limits = this.calculateJobLimits(jobType, deviceId, username, selectedAccountId, device, balance, languageCode);

        response = new HpNewJobResponse();
        response.setJobProcessingLimits(limits);
        logger.debug("Successfully started the job {}", jobId);

        return response;
    }

    private DialogMessage createDialogMessage(final String languageCode,
                                              final String titleKey,
                                              final String messageKey) {
        final DialogMessage dialog = new DialogMessage();
        dialog.setHeader(getMessage(languageCode, titleKey));
        dialog.setBody(getMessage(languageCode, messageKey));
        return dialog;
    }

    /**
     * Looks up the key in the HpMessagesPackage bundle for the locale built from the device's
     * language tag, with no format arguments.
     */
    private String getMessage(final String languageCode, final String key) {
        return Messages.getString(
                HpMessagesPackage.class,
                Locale.forLanguageTag(languageCode),
                key,
                new String[0]);
    }

    /**
     * Aborts a started job; when nothing is recorded it only logs. accountId must be mapped the
     * same way as in newJob (null for the personal account), or cleanTransaction checks the wrong
     * cache and the user or account entry stays.
     */
    void cancelJob(
            final String jobId,
            final long deviceId,
            final String username,
            @Nullable final Long accountId
    ) {
        final String transactionId = cleanTransaction(username, accountId, jobId, deviceId);
        this.jobStore.getAndCleanJobAccountingDetails(jobId, deviceId);

        if (transactionId != null) {
            this.extDeviceAPI.cancelEscrowTransaction(transactionId);
            logger.debug("Canceled the escrow transaction created for the job {}", jobId);

        } else {
            logger.debug("No transaction found to cancel for the job {}", jobId);
        }
    }

    /**
     * Settles a finished job from device statistics. The branches are tested in order, so
     * internal-source jobs and network print jobs are never charged here, even with a username. A
     * charge needs a non-blank username and tracking enabled for the job type.
     */
    public void jobComplete(
            final String username,
            final String jobId,
            final long deviceId,
            final List<JobDetails> jobDetails,
            final JobCategory jobCategory,
            final JobStatisticsData jobStatisticsData
    ) {

        final HpOxpExtDevice device = (HpOxpExtDevice) extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // PRINT maps to COPY here, so walk-up print statistics are checked against the copy
        // tracking setting.
        final JobType jobType = jobTypeOf(jobCategory);

        final boolean jobTrackingEnabled = device.isJobTrackingEnabled(jobType);
        final JobDataSource jobDataSource = jobStatisticsData.getJobInfo().getJobDataSource();

        if (JobDataSource.INTERNAL == jobDataSource) {
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}. Data received from internal sources such as administration, calibration or service functions. We don't track those data",
                    device.getDeviceId(), jobId, jobCategory);
        } else if (JobDataSource.NETWORK_IO.equals(jobDataSource) && JobCategory.PRINT.equals(jobCategory)) {
            // PaperCut tracks network print jobs but we record them here so we can
            // perform Hardware Page Count checks
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}, JobDataSource: {}. Network Print jobs are already tracked by PaperCut print analysis but we may use the information here for Hardware Page Count checks",
                    device.getDeviceId(), jobId, jobCategory, jobDataSource);

            // When print info is absent, nothing is sent. Impression counts are cast to int, and a
            // single duplex sheet marks the whole job as duplex.
            final PrintInfo printInfo = jobStatisticsData.getPrintInfo();
            if (printInfo != null) {
                final long totalPages = printInfo.getTotalImpressions();
                final long colorPages = printInfo.getColorImpressions();
                final boolean isDuplex = printInfo.getDuplexSheets() > 0;
                final String jobName = jobStatisticsData.getJobInfo().getDeviceJobName();

                this.extDeviceAPI.processHardwareCheck(jobName, (int) totalPages, (int) colorPages, isDuplex);
                logger.debug("Processed hardware page count for job {}", jobStatisticsData.getJobInfo().getDeviceJobName());
            }
        } else if (Strings.isBlank(username)) {
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}, JobDataSource: {}. Job was probably send directly to the device e.g. Print to Fax. We don't know the userName of the job to process it.",
                    device.getDeviceId(), jobId, jobCategory, jobDataSource);
        } else if (jobTrackingEnabled) {
            // Reading also removes the stored details, so a second completion report for the same
            // job finds none and logs an error.
            final Optional<HpJobAccountingDetails> jobInfoOptional = this.jobStore.getAndCleanJobAccountingDetails(jobId, deviceId);

            if (jobInfoOptional.isPresent()) {
                final HpJobAccountingDetails jobInfo = jobInfoOptional.get();
                //-1 for accountNumber is for the personal account
                final Long accountId = jobInfo.getAccountId() == PERSONAL_ACCOUNT_NUMBER ? null : jobInfo.getAccountId();
                // Uses the same account id mapping as newJob, so cleanTransaction checks the cache
                // the escrow was recorded in.
                final String transactionId = this.cleanTransaction(username, accountId, jobId, deviceId);

                if (transactionId != null) {
                    extDeviceAPI.completeEscrowTransaction(transactionId, COST_OVERRIDE, jobInfo.getComment(), jobInfo.isInvoiced(), jobDetails);
                } else {
                    //creating, completing the escrow job if no transaction is found
                    logger.debug("Could not find the escrow transaction created for the job {}", jobId);
                    // When no cached escrow id is found, a new escrow is begun and completed at
                    // once, so the job is still charged with its job details.
                    final EscrowTransactionDetails escrow = extDeviceAPI.beginEscrowTransaction(deviceId, username, accountId);
                    extDeviceAPI.completeEscrowTransaction(escrow.getEscrowTransactionId(), COST_OVERRIDE, jobInfo.getComment(), jobInfo.isInvoiced(), jobDetails);
                }
            } else {
                logger.error("No job info found for {}", jobId);
            }
        } else {
            logger.debug("Job {} is not tracked", jobId);
        }
    }

    /**
     * Returns the scaled cost of one reference unit. For COPY it is one page at the configured
     * reference paper size, with the grayscale and duplex flags each true only when the device
     * setting equals "Y". For SCAN and FAX it is a one-page job with an empty name. Any other type
     * throws IllegalArgumentException.
     */
    long calculateReferenceJobCost(
            final JobType jobType,
            final long deviceId,
            final String username,
            @Nullable final Long accountId,
            final HpOxpExtDevice device) throws IllegalArgumentException {
        switch (jobType) {
            case COPY:
                final PaperSizeEnum paperSize = getReferencePaperSize(deviceId, device);
                final boolean grayScale = extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE))
                        .equals("Y");
                final boolean duplex = extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX))
                        .equals("Y");
                final double pageCost = extDeviceAPI.calculatePageCost(deviceId, username, accountId, paperSize, grayScale, duplex);

                return this.getScaledCost(pageCost);
            case SCAN:
                final double scanCost = extDeviceAPI.calculateJobCost(deviceId, username, accountId, Lists.newArrayList(new ScanJobDetails("", 1)));
                return this.getScaledCost(scanCost);

            case FAX:
                final double faxCost = extDeviceAPI.calculateJobCost(deviceId, username, accountId, Lists.newArrayList(new FaxJobDetails("", 1)));
                return this.getScaledCost(faxCost);

            default:
                throw new IllegalArgumentException("Unknown job type " + jobType.name());
        }
    }

    /**
     * Builds the limits the device enforces while the job runs. Each job type sets only its own
     * cost block: impression costs for COPY, image costs for SCAN and FAX. On reaching the limit
     * the device stops and shows the insufficient-balance dialog. Any other type throws before the
     * message or credits are set.
     */
    JobProcessingLimits calculateJobLimits(
            final JobType jobType,
            final long deviceId,
            final String username,
            @Nullable final Long accountId,
            final HpOxpExtDevice device,
            long balance,
            final String languageCode) {
        final JobProcessingLimits limits = new JobProcessingLimits();

        long scanCostSimplex;

        switch (jobType) {
            case COPY:
                final PaperSizeEnum referencePaperSize = getReferencePaperSize(deviceId, device);

                // The fifth argument of calculatePageCost is the grayscale flag, so true yields
                // the mono costs and false the colour costs; the sixth is duplex.
                final long monoSimplexCost = getScaledCost(extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, true, false));
                final long monoDuplexCost = getScaledCost(extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, true, true));
                final long colourSimplexCost = getScaledCost(extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, false, false));
                final long colourDuplexCost = getScaledCost(extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, false, true));

                final ImpressionCosts impressionCosts = new ImpressionCosts();
                // Blank sides are priced the same as mono impressions of the same plex.
                impressionCosts.setDefaultBlankSimplexSideCost(monoSimplexCost);
                impressionCosts.setDefaultBlankDuplexSideCost(monoDuplexCost);
                impressionCosts.setDefaultMonoSimplexImpressionCost(monoSimplexCost);
                impressionCosts.setDefaultMonoDuplexImpressionCost(monoDuplexCost);
                impressionCosts.setDefaultColorSimplexImpressionCost(colourSimplexCost);
                impressionCosts.setDefaultColorDuplexImpressionCost(colourDuplexCost);

                limits.setImpressionCosts(impressionCosts);
                break;

            case SCAN:

                scanCostSimplex = getScaledCost(extDeviceAPI.calculateJobCost(deviceId, username, accountId, Arrays.asList(new ScanJobDetails("", 1))));
                // The duplex image cost is twice the simplex cost; for example, a scaled scan cost
                // of 5 gives 10.
                final long scanCostDuplex = scanCostSimplex * 2;

                final ImageCosts imageCosts = new ImageCosts(scanCostSimplex, scanCostDuplex, false);
                limits.setImageCosts(imageCosts);
                break;

            case FAX:
                scanCostSimplex = getScaledCost(extDeviceAPI.calculateJobCost(deviceId, username, accountId, Arrays.asList(new FaxJobDetails("", 1))));
                final long faxCostDuplex = scanCostSimplex * 2;

                limits.setImageCosts(new ImageCosts(scanCostSimplex, faxCostDuplex, false));
                break;
            default: {
                throw new IllegalArgumentException("Unknown job type " + jobType.name());
            }
        }

        final DialogMessage zeroStopMessage = createDialogMessage(languageCode,
                INSUFFICIENT_BALANCE_TITLE,
                INSUFFICIENT_BALANCE_MESSAGE);
        limits.setLimitReachedAction(LimitReachedAction.STOP);
        limits.setLimitReachedMessage(zeroStopMessage);

        //A balance of 0 is sent to the device as 1.
        if (balance == 0) {
            balance = 1;
        }

        // All three credit limits get the same scaled balance.
        limits.setTotalCredits(balance);
        limits.setMonoImpressionCredits(balance);
        limits.setColorImpressionCredits(balance);

        return limits;
    }

    /**
     * Reads the device's LIMIT_REFERENCE_PAPER_SIZE setting and matches it with
     * PaperSizeEnum.findMatchingSize; used for the COPY reference cost and the copy limits.
     */
    private PaperSizeEnum getReferencePaperSize(final long deviceId, final HpOxpExtDevice device) {
        return PaperSizeEnum.findMatchingSize(
                this.extDeviceAPI.getDeviceConfig(deviceId,
                        device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE)));

    }

    /**
     * Runs before the device lookup, so a null username or job id fails with
     * IllegalArgumentException before anything is stored or begun.
     */
    private void validateInputs(final String username, final String jobId) throws IllegalArgumentException {
        if (username == null) {
            throw new IllegalArgumentException("Null username in job " + jobId);
        }

        if (jobId == null) {
            throw new IllegalArgumentException("Null job ID");
        }
    }

    /**
     * PROMPT asks the user to choose an account when allowed; otherwise the job gets STOP with the
     * no-account dialog. Called before any escrow begins, so there is nothing to undo.
     */
    private HpNewJobResponse getResponseForNullSelectedAccount(final boolean promptAccountSelection,
                                                               final String jobId,
                                                               final String languageCode) {
        HpNewJobResponse response = new HpNewJobResponse();
        if (promptAccountSelection) {
            logger.debug("Account selection is prompted for job {}", jobId);
            response.setPromptAction(HpPromptAction.PROMPT);
        } else {
            logger.debug("No account selected for the job {}", jobId);
            response.setPromptAction(HpPromptAction.STOP);
            response.setMessage(createDialogMessage(languageCode, NO_ACCOUNT_SELECTED_TITLE, NO_ACCOUNT_SELECTED_MESSAGE));
        }
        return response;
    }

    /**
     * Returns CONTINUE for jobs that are not charged: internal-source jobs, categories for which
     * jobTypeOf gives null, and types whose tracking is disabled on the device. The null check
     * comes before isJobTrackingEnabled. A null return means the job needs accounting.
     */
    private HpNewJobResponse getResponseForUnsupportedAndUnbracedJobs(
            final String jobId,
            final JobType jobType,
            final JobCategory jobCategory,
            final JobDataSource jobDataSource,
            final HpOxpExtDevice device
    ) {
        if (JobDataSource.INTERNAL == jobDataSource) {
            logger.debug("DeviceId {} JobId {} JobCategory {}. Data received from internal sources such as administration, calibration or service functions. We don't track those data", device.getDeviceId(), jobId, jobCategory);

            HpNewJobResponse response = new HpNewJobResponse();
            response.setPromptAction(HpPromptAction.CONTINUE);
            return response;
        }

        if (jobType == null || !device.isJobTrackingEnabled(jobType)) {
            logger.debug("job category {} is not tracked/supported, jobId:{}", jobCategory, jobId);
            HpNewJobResponse response = new HpNewJobResponse();
            response.setPromptAction(HpPromptAction.CONTINUE);
            return response;
        }

        return null;
    }

    /**
     * Returns STOP when the user (personal account) or the selected account already has a recorded
     * open escrow, cancelling the new escrow first. Otherwise it records the escrow and returns
     * null so newJob goes on.
     */
    private HpNewJobResponse getRestrictedAccountResponse(
            final String jobId,
            final long deviceId,
            @Nullable final Long selectedAccountId,
            final String username,
            final HpOxpExtDevice device,
            final EscrowTransactionDetails escrowTransactionDetails,
            final String languageCode
    ) {
        if (selectedAccountId == null) {

            if (this.containsUserTransactions(username)) {

                logger.debug("User {} has a job in progress therefore cannot proceed with the current job  {}", username, jobId);
                this.extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());

                HpNewJobResponse response = new HpNewJobResponse();
                response.setMessage(createDialogMessage(languageCode, RESTRICTED_MULTIPLE_TITLE, RESTRICTED_MULTIPLE_MESSAGE));
                response.setPromptAction(HpPromptAction.STOP);
                return response;
            }

            // The per-user record is made only when the device's RESTRICTED_MULTIPLE_TXNS setting
            // equals "N"; under any other value the check above can find no entry for this user.
            if (this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS))
                    .equals(CONFIG_FALSE_STRING)) {

                this.addTransactionForUser(username, escrowTransactionDetails.getEscrowTransactionId());
            }

        } else {
            if (this.containsAccountTransactions(selectedAccountId)) {

                logger.debug("Account {} has a job in progress therefore cannot proceed with the current job  {}", selectedAccountId, jobId);
                extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());

                final HpNewJobResponse response = new HpNewJobResponse();
                response.setMessage(createDialogMessage(languageCode, RESTRICTED_MULTIPLE_TITLE, RESTRICTED_MULTIPLE_MESSAGE));
                response.setPromptAction(HpPromptAction.STOP);
                return response;
            }

            if (this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS))
                    .equals(CONFIG_FALSE_STRING)) {
                this.addTransactionForAccount(selectedAccountId, escrowTransactionDetails.getEscrowTransactionId());
            }
        }

        // Recorded for every restricted job that is not blocked, so cleanTransaction can later
        // find the escrow.
        this.addJobTransaction(jobId, deviceId, escrowTransactionDetails);

        return null;
    }

    /**
     * Records the escrow for jobComplete and tells the device to continue. No limits are sent, and
     * newJob returns this reply before the balance check.
     */
    private HpNewJobResponse getUnrestrictedAccountResponse(
            final String jobId,
            final long deviceId,
            final EscrowTransactionDetails escrowTransactionDetails
    ) {
        logger.debug("Continue unrestricted job {} in device {}", jobId, deviceId);

        this.addJobTransaction(jobId, deviceId, escrowTransactionDetails);

        HpNewJobResponse response = new HpNewJobResponse();
        response.setPromptAction(HpPromptAction.CONTINUE);
        return response;
    }

    /**
     * Converts a currency amount to whole smallest units by multiplying by 10 to the power of the
     * configured decimals and rounding HALF_UP. With 2 decimals, 1.235 becomes 123.500 and then
     * 124, and -1 becomes -100. BigDecimal.valueOf uses the double's shortest decimal form, so
     * 1.235 is not read as 1.23499.
     */
    private long getScaledCost(final double amount) {
        int decimals = this.extDeviceAPI.getCurrencySettings().getCostSettingDecimals();
        BigDecimal escrowAmount = BigDecimal.valueOf(amount);
        BigDecimal escrowAmountScaled = escrowAmount
                .multiply(new BigDecimal(10).pow(decimals))
                .setScale(0, RoundingMode.HALF_UP);

        return escrowAmountScaled.longValue();
    }

    /**
     * FAX maps to FAX, PRINT to COPY, and DIGITAL_SEND and STORED to SCAN; any other category
     * gives null, and newJob then lets the job continue without a charge.
     */
    public JobType jobTypeOf(final JobCategory jobCategory) {
        final JobType type;

        switch (jobCategory) {
            case FAX: {
                type = JobType.FAX;
                break;
            }
            case PRINT: {
                type = JobType.COPY;
                break;
            }
            case DIGITAL_SEND:
            case STORED: {
                type = JobType.SCAN;
                break;
            }
            default: {
                type = null;
            }
        }
        return type;
    }
}
