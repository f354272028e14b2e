/*
 * Runs escrow accounting for HP OXPd device jobs through ExtDeviceAPI. newJob decides whether a
 * job is prompted for an account, continues without accounting, stops, or starts with an escrow
 * transaction; for restricted accounts that pass the checks it returns per-impression or per-image
 * costs scaled to integer credits. jobComplete later settles that escrow with the reported job
 * details, or opens and settles a new one if none is cached. Three expiring caches, shared by both
 * paths, map a user, a shared account and a job/device pair to escrow transaction ids, and
 * cleanTransaction removes the entries a job created. The account chosen for a job is held in
 * HpJobStore between newJob and jobComplete.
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

/**
 * Spring-managed bean, so one instance and its three caches are shared by every device and request
 * that calls it.
 */
@Service
public class HpTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(HpTransactionManager.class);
    private static final String RESTRICTED_MULTIPLE_TITLE = "restricted-multiple-txns.title";
    private static final String RESTRICTED_MULTIPLE_MESSAGE = "restricted-multiple-txns.msg";
    private static final String INSUFFICIENT_BALANCE_TITLE = "insufficient-balance.title";
    private static final String INSUFFICIENT_BALANCE_MESSAGE = "insufficient-balance.msg";
    private static final String NO_ACCOUNT_SELECTED_TITLE = "no-account-selected.title";
    private static final String NO_ACCOUNT_SELECTED_MESSAGE = "no-account-selected.msg";

    private static final String CONFIG_FALSE_STRING = "N";
    /**
     * Account id the session uses for the user's personal account; newJob and jobComplete both
     * turn it into a null account id before calling ExtDeviceAPI or the caches.
     */
    private static final long PERSONAL_ACCOUNT_NUMBER = -1L;
    /**
     * Passed as the cost argument to completeEscrowTransaction together with the job details on
     * both settlement paths in jobComplete.
     */
    private static final double COST_OVERRIDE = -1.0;

    /**
     * Username to the escrow id of a personal-account job in progress. It is filled only for
     * restricted accounts whose device option RESTRICTED_MULTIPLE_TXNS reads "N", and it is used
     * to refuse a second such job for the same user.
     */
    final Cache<String, String> userTransaction;
    /**
     * Shared account id to the escrow id of its job in progress. It follows the same rules as
     * userTransaction, but the lock is per account rather than per user.
     */
    final Cache<Long, String> accountTransaction;
    /**
     * Job id plus device id to escrow id. It is filled for every job that reaches an escrow,
     * restricted or not, so that jobComplete and cancelJob can find the transaction to settle or
     * cancel.
     */
    final Cache<HpJobAccountingKey, String> jobEscrowTransaction;
    private final ExtDeviceAPI extDeviceAPI;
    private final HpAccountCache accountCache;
    private final HpJobStore jobStore;

    //---------------------------------------------------------------------------
    //Constructor called by Spring
    @Autowired
    public HpTransactionManager(final ExtDeviceAPI extDeviceAPI,
                                final HpAccountCache accountCache,
                                final ConfigManager configManager,
                                final HpJobStore jobStore) {
        this.extDeviceAPI = extDeviceAPI;
        this.accountCache = accountCache;
        this.jobStore = jobStore;

        // All three caches get the same expiry in minutes, read once at construction with a
        // default of 20. If a job outlives it, its cached escrow id is lost and jobComplete opens
        // a fresh escrow instead.
        final int escrowTimeoutMins = configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);
        this.userTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
        this.accountTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
        this.jobEscrowTransaction = Caches.createCache(escrowTimeoutMins, TimeUnit.MINUTES, true);
    }

    //---------------------------------------------------------------------------
    private boolean containsUserTransactions(final String username) {
        return this.userTransaction.getIfPresent(username) != null;
    }

    //---------------------------------------------------------------------------
    private boolean containsAccountTransactions(final long accountId) {
        return this.accountTransaction.getIfPresent(accountId) != null;
    }

    //---------------------------------------------------------------------------
    private void addTransactionForUser(final String username, final String transactionId) {
        this.userTransaction.put(username, transactionId);
    }

    //---------------------------------------------------------------------------
    private void addTransactionForAccount(final long accountId, final String transactionId) {
        this.accountTransaction.put(accountId, transactionId);
    }

    //---------------------------------------------------------------------------
    private void addJobTransaction(final String jobId, final long deviceId, final EscrowTransactionDetails transactionDetails) {
        this.jobEscrowTransaction.put(new HpJobAccountingKey(jobId, deviceId), transactionDetails.getEscrowTransactionId());
    }

    //---------------------------------------------------------------------------
    String cleanTransaction(final String username, @Nullable final Long accountId, final String jobId, final long deviceId) {
        // Returns the job's escrow id, or null if none is cached because it was never opened, was
        // already cleaned, or expired. A null accountId selects the user lock and a non-null one
        // the account lock, matching how getRestrictedAccountResponse stored them.
        final HpJobAccountingKey key = new HpJobAccountingKey(jobId, deviceId);
        String transactionId = this.jobEscrowTransaction.getIfPresent(key);
        if (transactionId != null) {
            this.jobEscrowTransaction.invalidate(key);
            if (accountId != null) {
                invalidateMatchingTransactionId(accountTransaction, accountId, transactionId);
            } else {
                invalidateMatchingTransactionId(userTransaction, username, transactionId);
            }
        }
        return transactionId;
    }

    //---------------------------------------------------------------------------
    private <K> void invalidateMatchingTransactionId(final Cache<K, String> cache, final K key, final String transactionId) {
        // The lock is dropped only while it still holds this job's transaction id, so a lock owned
        // by another transaction under the same user or account survives. A missing entry gives
        // null, and then nothing is removed.
        final String value = cache.getIfPresent(key);
        if (transactionId.equals(value)) {
            cache.invalidate(key);
        }
    }

    //---------------------------------------------------------------------------
    public HpNewJobResponse newJob(final JobData jobData,
                                   final String languageCode,
                                   final long deviceId,
                                   final String username,
                                   final JobType jobType,
                                   final JobDataSource jobDataSource,
                                   final boolean promptAccountSelection) {


        final String jobId = jobData.getJobId();
        //validate inputs
        validateInputs(username, jobId);

        // Throws IllegalArgumentException if no HpOxpExtDevice with this id is found; this happens
        // before any escrow is opened or any details are stored.
        final HpOxpExtDevice device = this.extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                                                       .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        //Internal and untracked job categories continue without accounting
        HpNewJobResponse response = getResponseForUnsupportedAndUnbracedJobs(jobId, jobType, jobData.getJobCategory(), jobDataSource, device);
        
        // A non-null response here always carries CONTINUE, for an internal data source, a
        // category with no JobType, or tracking turned off for the type. No escrow is opened and
        // nothing is stored.
        if (response != null) {
            return response;
        }

        //Account type restrictions
        final HpJobAccountingDetails userSessionAccount = this.accountCache.getUserSessionAccountPerDevice(deviceId);
        // With no account in the session for this device, the job is either prompted for an
        // account or stopped with a localized message, depending on promptAccountSelection.
        if (userSessionAccount == null) {
            return getResponseForNullSelectedAccount(promptAccountSelection, jobId, languageCode);
        }
        // The personal account id -1 becomes null, which makes ExtDeviceAPI and the caches charge
        // and lock by username instead of by account.
        final Long selectedAccountId = userSessionAccount.getAccountId() == PERSONAL_ACCOUNT_NUMBER
                                       ? null
                                       : userSessionAccount.getAccountId();
        //Store account info in cache
        this.jobStore.storeJobAccountingDetails(jobData.getJobId(), deviceId, new HpJobAccountingDetails(userSessionAccount));

        //Begin escrow transaction
        final EscrowTransactionDetails transaction = this.extDeviceAPI.beginEscrowTransaction(deviceId, username, selectedAccountId);
        // A negative escrow amount marks an unrestricted account; zero or more is the available
        // balance. For example, an escrow of 0.00 counts as restricted with no funds.
        final boolean accountIsRestricted = transaction.getEscrowAmount() >= 0;

        if (accountIsRestricted) {
            response = getRestrictedAccountResponse(jobId, deviceId, selectedAccountId, username, device, transaction, languageCode);
        } else {
            response = getUnrestrictedAccountResponse(jobId, deviceId, transaction);
        }
        // The unrestricted path always returns CONTINUE here. The balance check and the limits
        // below are therefore reached only for restricted accounts that passed the concurrency
        // check.
        if (response != null) {
            return response;
        }

        //Minimal amount of credit check
        //how much the fixed sized is
        final long minimumCost = calculateReferenceJobCost(jobType, deviceId, username, selectedAccountId, device); //could throw IllegalArgumentException if job type is unknown
        // Worked example with 2 cost decimals: an escrow of 0.50 becomes 50, and a copy reference
        // page of 0.10 becomes 10. Since 10 > 50 is false, the job goes on; equal values also
        // pass.
        final long balance = getScaledCost(transaction.getEscrowAmount());
        if (minimumCost > balance) {
            logger.debug("User {} doesn't have enough balance to proceed with the job  {}", username, jobId);
            // cancelJob removes the cache entries and stored accounting details created above and
            // cancels the escrow, so a refused job leaves no lock on the user or account.
            cancelJob(jobId, deviceId, username, selectedAccountId);
            response = new HpNewJobResponse();
            response.setMessage(createDialogMessage(languageCode, INSUFFICIENT_BALANCE_TITLE, INSUFFICIENT_BALANCE_MESSAGE));
            response.setPromptAction(HpPromptAction.STOP);
            return response;
        }
        //Process USB-storage print job
        if (jobData.getJobCategory() == JobCategory.PRINT && jobData.getDataSource() == JobDataSource.REMOVABLE_STORAGE) {
            logger.debug("Successfully started the USB printing job {}", jobId);
            return new HpNewJobResponse();
        }

        //-----calculate the cost as the unit in job limit for each ImpressionCosts / ImageCosts
        final JobProcessingLimits limits = calculateJobLimits(jobType, deviceId, username, selectedAccountId, device, balance, languageCode);

        //---------------------------------------------------------------------------------
        response = new HpNewJobResponse();
        // The device receives the scaled credit balance and the per-unit costs. Charging still
        // happens only when jobComplete settles the escrow.
        response.setJobProcessingLimits(limits);
        logger.debug("Successfully started the job {}", jobId);
        return response;
    }

    //---------------------------------------------------------------------------
    private DialogMessage createDialogMessage(final String languageCode, final String titleKey, final String messageKey) {
        final DialogMessage dialog = new DialogMessage();
        dialog.setHeader(getMessage(languageCode, titleKey));
        dialog.setBody(getMessage(languageCode, messageKey));
        return dialog;
    }

    //---------------------------------------------------------------------------
    private String getMessage(final String languageCode, final String key) {
        // languageCode is parsed as a BCP 47 language tag, such as "en-US", and the key is looked
        // up in the HpMessagesPackage messages.
        return Messages.getString(HpMessagesPackage.class, Locale.forLanguageTag(languageCode), key);
    }

    //---------------------------------------------------------------------------
    void cancelJob(final String jobId, final long deviceId, final String username, @Nullable final Long accountId) {
        // Cleaning runs first so the escrow id is still available for the cancel call. The
        // accounting details stored by newJob are discarded whether or not an escrow was found.
        final String transactionId = cleanTransaction(username, accountId, jobId, deviceId);//clear cache
        this.jobStore.getAndCleanJobAccountingDetails(jobId, deviceId);
        if (transactionId != null) {
            this.extDeviceAPI.cancelEscrowTransaction(transactionId);
            logger.debug("Canceled the escrow transaction created for the job {}", jobId);
        } else {
            logger.debug("No transaction found to cancel for the job {}", jobId);
        }
    }

    //---------------------------------------------------------------------------

    public void jobComplete(final String username, final String jobId, final long deviceId, final List<JobDetails> jobDetails, final JobCategory jobCategory
            , final JobStatisticsData jobStatisticsData) {

        final HpOxpExtDevice device = this.extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // jobTypeOf returns null for any category other than FAX, PRINT, DIGITAL_SEND and STORED.
        final JobType jobType = jobTypeOf(jobCategory);
        final boolean jobTrackingEnabled = device.isJobTrackingEnabled(jobType);
        final JobDataSource jobDataSource = jobStatisticsData.getJobInfo().getJobDataSource();

        // The branches are tested in this order: internal source, network print, blank username,
        // then tracking. Only the tracking branch settles an escrow.
        if (jobDataSource == JobDataSource.INTERNAL) {
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}. Data received from internal sources such as administration, calibration or service functions. We don't track those data", device.getDeviceId(), jobId, jobCategory);
        }
        else if (jobDataSource == JobDataSource.NETWORK_IO && (jobCategory == JobCategory.PRINT)) {
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}, JobDataSource: {}. Network Print jobs are already tracked by PaperCut print analysis but we may use the information here for Hardware Page Count checks", device.getDeviceId(), jobId, jobCategory, jobDataSource);
            // A network print is not charged here. When print statistics are present, their
            // impression counts feed ExtDeviceAPI's hardware page count check, and any duplex
            // sheet at all marks the whole job as duplex.
            final PrintInfo printInfo = jobStatisticsData.getPrintInfo();
            if (printInfo != null) {
                final long totalPages = printInfo.getTotalImpressions();
                final long colorPages = printInfo.getColorImpressions();
                final boolean isDuplex = printInfo.getDuplexSheets() > 0L;
                final String jobName = jobStatisticsData.getJobInfo().getDeviceJobName();
                // The impression counts are narrowed from long to int for this call.
                this.extDeviceAPI.processHardwareCheck(jobName, (int) totalPages, (int) colorPages, isDuplex);
                logger.debug("Processed hardware page count for job {}", jobStatisticsData.getJobInfo()
                             .getDeviceJobName());
            }
        }
        else if (Strings.isBlank(username)) {
            logger.debug("DeviceId: {}, JobId: {}, JobCategory: {}, JobDataSource: {}. Job was probably send directly to the device e.g. Print to Fax. We don't know the userName of the job to process it.", device.getDeviceId(), jobId, jobCategory, jobDataSource);
        }
        else if (jobTrackingEnabled) {
            // These are the details newJob stored for this job and device. When none are found,
            // nothing is charged and only an error is logged.
            final Optional<HpJobAccountingDetails> jobInfoOptional = this.jobStore.getAndCleanJobAccountingDetails(jobId, deviceId);
            if (jobInfoOptional.isPresent()) {
                final HpJobAccountingDetails jobInfo = jobInfoOptional.get();
                // The -1 personal account maps to null, as in newJob, so cleanTransaction looks in
                // the user cache rather than the account cache.
                final Long accountId = (jobInfo.getAccountId() == PERSONAL_ACCOUNT_NUMBER) ?
                                       null :
                                       jobInfo.getAccountId();
                final String transactionId = cleanTransaction(username, accountId, jobId, deviceId);
                if (transactionId != null) {
                    this.extDeviceAPI.completeEscrowTransaction(transactionId, COST_OVERRIDE, jobInfo.getComment(), jobInfo.isInvoiced(), jobDetails);
                } else {
                    logger.debug("Could not find the escrow transaction created for the job {}", jobId);
                    // With no cached escrow, because it expired or was never begun, a new escrow
                    // is opened and completed at once. The job's usage is still recorded with the
                    // stored comment and invoice flag.
                    final EscrowTransactionDetails escrow = this.extDeviceAPI.beginEscrowTransaction(deviceId, username, accountId);
                    this.extDeviceAPI.completeEscrowTransaction(escrow.getEscrowTransactionId(), COST_OVERRIDE, jobInfo.getComment(), jobInfo.isInvoiced(), jobDetails);
                }
            } else {
                logger.error("No job info found for {}", jobId);
            }
        } else {
            logger.debug("Job {} is not tracked", jobId);
        }
    }

    //---------------------------------------------------------------------------
    long calculateReferenceJobCost(final JobType jobType, final long deviceId, final String username,
                                   @Nullable final Long accountId, final HpOxpExtDevice device) throws IllegalArgumentException {

        final long minimumCost;
        // Cost of one reference unit in integer credits: for COPY, one page at the configured
        // reference size, colour and duplex; for SCAN and FAX, a one-item sample job. Only an
        // option of exactly "Y" counts as grayscale or duplex, so anything else, including null,
        // gives colour simplex.
        switch (jobType) {
            case COPY:
                final PaperSizeEnum paperSize = getReferencePaperSize(deviceId, device);
                final boolean grayScale = "Y".equals(this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE)));
                final boolean duplex = "Y".equals(this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX)));
                final double pageCost = this.extDeviceAPI.calculatePageCost(deviceId, username, accountId, paperSize, grayScale, duplex);
                minimumCost = getScaledCost(pageCost);
                break;

            case SCAN:
                final double scanCost = this.extDeviceAPI.calculateJobCost(deviceId, username, accountId, Lists.newArrayList(new ScanJobDetails("", 1)));
                minimumCost = getScaledCost(scanCost);
                break;

            case FAX:
                final double faxCost = this.extDeviceAPI.calculateJobCost(deviceId, username, accountId, Lists.newArrayList(new FaxJobDetails("", 1)));
                minimumCost = getScaledCost(faxCost);
                break;

            default:
                // newJob returns before this point for a null type, so only a JobType value with
                // no case above reaches here.
                throw new IllegalArgumentException("Unknown job type " + jobType.name());
        }
        return minimumCost;
    }

    //---------------------------------------------------------------------------
    JobProcessingLimits calculateJobLimits(final JobType jobType, final long deviceId, final String username,
                                           @Nullable final Long accountId, final HpOxpExtDevice device, final long balance, final String languageCode) {
        final JobProcessingLimits limits = new JobProcessingLimits();

        switch (jobType) {
            case COPY:
                final PaperSizeEnum referencePaperSize = getReferencePaperSize(deviceId, device);
                // Four page prices at one reference size, with the boolean pair in the order
                // (grayscale, duplex) as in calculateReferenceJobCost. Blank sides below are
                // priced the same as mono sides.
                final long monoSimplexCost = getScaledCost(this.extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, true, false));
                final long monoDuplexCost = getScaledCost(this.extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, true, true));
                final long colourSimplexCost = getScaledCost(this.extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, false, false));
                final long colourDuplexCost = getScaledCost(this.extDeviceAPI.calculatePageCost(deviceId, username, accountId, referencePaperSize, false, true));
                final ImpressionCosts impressionCosts = new ImpressionCosts();
                impressionCosts.setDefaultBlankSimplexSideCost(monoSimplexCost);
                impressionCosts.setDefaultBlankDuplexSideCost(monoDuplexCost);
                impressionCosts.setDefaultMonoSimplexImpressionCost(monoSimplexCost);
                impressionCosts.setDefaultMonoDuplexImpressionCost(monoDuplexCost);
                impressionCosts.setDefaultColorSimplexImpressionCost(colourSimplexCost);
                impressionCosts.setDefaultColorDuplexImpressionCost(colourDuplexCost);
                limits.setImpressionCosts(impressionCosts);
                break;

            case SCAN:
                final long scanCostSimplex = getScaledCost(this.extDeviceAPI.calculateJobCost(deviceId, username, accountId, Arrays.asList(new ScanJobDetails("", 1))));
                // The duplex image cost is twice the simplex cost; for example, a simplex cost of
                // 5 credits gives a duplex cost of 10.
                final long scanCostDuplex = 2 * scanCostSimplex;
                final ImageCosts imageCosts = new ImageCosts(scanCostSimplex, scanCostDuplex, false);
                limits.setImageCosts(imageCosts);
                break;

            case FAX:
                final long faxCostSimplex = getScaledCost(this.extDeviceAPI.calculateJobCost(deviceId, username, accountId, Arrays.asList(new FaxJobDetails("", 1))));
                final long faxCostDuplex = 2 * faxCostSimplex;
                limits.setImageCosts(new ImageCosts(faxCostSimplex, faxCostDuplex, false));
                break;

            default:
                throw new IllegalArgumentException("Unknown job type " + jobType.name());
        }

        final DialogMessage zeroStopMessage = createDialogMessage(languageCode, INSUFFICIENT_BALANCE_TITLE, INSUFFICIENT_BALANCE_MESSAGE);
        // When the credits run out, the device is told to stop the job and show the
        // insufficient-balance dialog.
        limits.setLimitReachedAction(LimitReachedAction.STOP);
        limits.setLimitReachedMessage(zeroStopMessage);

        //a zero balance is passed to the device as 1
        final long hpSafeBalance = balance == 0 ? 1 : balance;

        // The same value is set as total, mono and colour credits, so neither the mono nor the
        // colour pool is lower than the overall balance.
        limits.setTotalCredits(hpSafeBalance);
        limits.setMonoImpressionCredits(hpSafeBalance);
        limits.setColorImpressionCredits(hpSafeBalance);
        return limits;
    }
    //---------------------------------------------------------------------------

    private PaperSizeEnum getReferencePaperSize(final long deviceId, final HpOxpExtDevice device) {
        // The configured value is matched to a paper size by PaperSizeEnum. Both the reference
        // cost and the job limits call this, so they price the same size.
        return PaperSizeEnum.findMatchingSize(this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE)));
    }

    //---------------------------------------------------------------------------

    private void validateInputs(final String username, final String jobId) throws IllegalArgumentException {
        // These checks run before the device lookup and the escrow, so a request with a missing
        // username or job id opens nothing.
        if (username == null) {
            throw new IllegalArgumentException("Null username in job " + jobId);
        }
        if (jobId == null) {
            throw new IllegalArgumentException("Null job ID");
        }
    }

    //---------------------------------------------------------------------------
    private HpNewJobResponse getResponseForNullSelectedAccount(final boolean promptAccountSelection, final String jobId, final String languageCode) {
        final HpNewJobResponse response = new HpNewJobResponse();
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

    //---------------------------------------------------------------------------
    private HpNewJobResponse getResponseForUnsupportedAndUnbracedJobs
            (final String jobId, final JobType jobType, final JobCategory jobCategory, final JobDataSource jobDataSource, final HpOxpExtDevice device) {

        // The internal source is checked before the type, so internal data continues even when its
        // category has no JobType.
        if (jobDataSource == JobDataSource.INTERNAL) {
            logger.debug("DeviceId {} JobId {} JobCategory {}. Data received from internal sources such as administration, calibration or service functions. We don't track those data",
                         device.getDeviceId(),
                         jobId,
                         jobCategory);
            final HpNewJobResponse response = new HpNewJobResponse();
            response.setPromptAction(HpPromptAction.CONTINUE);
            return response;
        }
        // A null JobType, from an unmapped category, is treated like a type with tracking turned
        // off.
        if (jobType == null || !device.isJobTrackingEnabled(jobType)) {
            logger.debug("job category {} is not tracked/supported, jobId:{}", jobCategory, jobId);
            final HpNewJobResponse response = new HpNewJobResponse();
            response.setPromptAction(HpPromptAction.CONTINUE);
            return response;
        }
        return null;
    }

    //---------------------------------------------------------------------------
    private HpNewJobResponse getRestrictedAccountResponse(final String jobId, final long deviceId, @Nullable final Long selectedAccountId
            , final String username, final HpOxpExtDevice device, final EscrowTransactionDetails escrowTransactionDetails, final String languageCode) {
        // For a personal account the lock is per username; for a shared account it is per account
        // id. A job refused here has its just-begun escrow cancelled at once, and it is never
        // entered in any cache.
        if (selectedAccountId == null) {
            if (containsUserTransactions(username)) {
                logger.debug("User {} has a job in progress therefore cannot proceed with the current job  {}", username, jobId);
                this.extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
                final HpNewJobResponse response = new HpNewJobResponse();
                response.setMessage(createDialogMessage(languageCode, RESTRICTED_MULTIPLE_TITLE, RESTRICTED_MULTIPLE_MESSAGE));
                response.setPromptAction(HpPromptAction.STOP);
                return response;
            }
            // The user lock is recorded only when RESTRICTED_MULTIPLE_TXNS reads "N". With any
            // other value no lock is added, so this job does not cause later jobs by the same user
            // to be refused.
            if (this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS)).equals("N")) {
                addTransactionForUser(username, escrowTransactionDetails.getEscrowTransactionId());
            }

        } else {
            if (containsAccountTransactions(selectedAccountId)) {
                logger.debug("Account {} has a job in progress therefore cannot proceed with the current job  {}", selectedAccountId, jobId);
                this.extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
                final HpNewJobResponse response = new HpNewJobResponse();
                response.setMessage(createDialogMessage(languageCode, RESTRICTED_MULTIPLE_TITLE, RESTRICTED_MULTIPLE_MESSAGE));
                response.setPromptAction(HpPromptAction.STOP);
                return response;
            }
            if (this.extDeviceAPI.getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS))
                    .equals("N")) {
                addTransactionForAccount(selectedAccountId, escrowTransactionDetails.getEscrowTransactionId());
            }
        }
        // Each accepted restricted job is keyed by job and device so that its escrow can be found
        // later. Returning null lets newJob go on to the balance check.
        addJobTransaction(jobId, deviceId, escrowTransactionDetails);
        return null;
    }

    //---------------------------------------------------------------------------
    private HpNewJobResponse getUnrestrictedAccountResponse(final String jobId, final long deviceId, final EscrowTransactionDetails escrowTransactionDetails) {
        logger.debug("Continue unrestricted job {} in device {}", jobId, deviceId);
        // An unrestricted job still has its escrow recorded for settlement, but it takes no user
        // or account lock, so such jobs can run in parallel.
        addJobTransaction(jobId, deviceId, escrowTransactionDetails);
        final HpNewJobResponse response = new HpNewJobResponse();
        response.setPromptAction(HpPromptAction.CONTINUE);
        return response;
    }

    //---------------------------------------------------------------------------
    private long getScaledCost(final double amount) {
        // Converts a currency amount to integer credits by shifting it by the configured cost
        // decimals and rounding half up. For example, with 2 decimals 1.235 gives 123.5, which
        // rounds to 124, and 0.004 gives 0.4, which rounds to 0.
        final int decimals = this.extDeviceAPI.getCurrencySettings().getCostSettingDecimals();
        final BigDecimal escrowAmount = BigDecimal.valueOf(amount);
        final BigDecimal escrowAmountScaled = escrowAmount.multiply(new BigDecimal(10).pow(decimals)).setScale(0, RoundingMode.HALF_UP);
        return escrowAmountScaled.longValue();
    }

    //---------------------------------------------------------------------------
    public JobType jobTypeOf(final JobCategory jobCategory) {
        final JobType type;
        // Switching on a null category would throw NullPointerException before any case is
        // matched.
        switch (jobCategory) {
            case FAX:
                type = JobType.FAX;
                break;

            case PRINT:
                // PRINT jobs are priced and tracked as COPY, using page costs and impression
                // limits.
                type = JobType.COPY;
                break;

            case DIGITAL_SEND:
            case STORED:
                type = JobType.SCAN;
                break;

            default:
                // Any other category yields null, which newJob treats as untracked and lets
                // continue.
                type = null;
        }
        return type;
    }

}
