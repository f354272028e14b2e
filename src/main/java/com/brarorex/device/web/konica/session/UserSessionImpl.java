/*
 * Tracks one user's login on a device and the charging of everything done during it. The first
 * counter-ticket request opens an escrow transaction through the device API, and job details
 * reported while it is open are collected. Those details are sent back when the transaction
 * completes at logout, session end or escrow timeout. Copy jobs are checked against the device's
 * page counters before they are recorded. Jobs that arrive after escrow has closed are committed
 * in their own short transaction on a background executor. Two tasks on the shared
 * DeviceSessionImpl.TIMER complete escrow and remove the session from the device's active-session
 * map; most activity restarts them.
 */
package com.brarorex.device.web.konica.session;

import biz.papercut.pcng.util.Messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.math.DoubleMath;
import com.google.common.primitives.Doubles;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity and permission fields are fixed at construction, while escrow, counter, timer and
 * sub-session state changes over time. Most methods that change that state are synchronized on the
 * instance. deleteSession locks this and then, after releasing it, locks the owning
 * DeviceSessionImpl, so the two locks are never held together.
 */
public class UserSessionImpl implements UserSession {
    private static final Logger logger = LoggerFactory.getLogger(UserSessionImpl.class);

    /**
     * Owning device session. It supplies the device API, device id, config values, the
     * active-session map and the current panel user.
     */
    private final DeviceSessionImpl deviceSession;
    /**
     * Key of this session in the device session's active-session map, which deleteSession uses for
     * removal; it also appears in every debug prefix.
     */
    private final int _id;
    private final int _userId;

    private final String _realUsername;
    private final String _externalUsername;
    private final String _emailAddress;
    private final boolean _canCopy;
    private final boolean _canColorCopy;
    @Nullable private final SharedAccount _sharedAccount;
    @Nullable private final Boolean _invoiced;
    @Nullable private final String _comment;
    /**
     * A random UUID string is 36 characters, so abbreviating it to 64 leaves it whole.
     */
    private final String sessionAuthId;
    private final Date _sessionStarted;

    // --- escrow transaction state: null when no transaction is open
    private volatile EscrowTransactionDetails _escrowTxn;
    /**
     * Details collected for the open escrow transaction. It stays null until the first
     * addJobDetails under escrow, and completeEscrow sets it back to null.
     */
    private Vector<JobDetails> _jobDetails;

    /**
     * Replaced by startPullPrintSession and cleared by resetPullPrintSession; getPullPrintSession
     * checks requested ids against it.
     */
    private PullPrintSessionImpl _currentPullPrintSession;
    private ScanSessionImpl currentScanSession;

    // --- timeouts
    private SafeTimerTask _escrowTimeout;
    /**
     * Runs deleteSession when it fires. deleteSession cancels it and sets it to null, and
     * startOrResetSessionTimer replaces it.
     */
    private SafeTimerTask _sessionTimeout;

    // --- log fields
    @Nullable private Integer counterTotal;
    /**
     * Both counters stay null until the first addCopyJobDetails and are always set together, which
     * hasJobData relies on. They accumulate across every copy job in the session.
     */
    @Nullable private Integer counterGrayscale;
    /**
     * Credit the device reports as unused at logout, set by returnCounterTicket and 0 until then.
     * calculateCostFromBorrowedCredit subtracts it from the borrowed credit.
     */
    private double returnedCredit;

    /**
     * May be null; every API call then receives a null shared-account id and works against the
     * user alone.
     */
    @Nullable SharedAccount getSharedAccount() {
        return _sharedAccount;
    }

    /**
     * Catches and logs any Throwable from safeRun. A TimerTask that throws ends the
     * java.util.Timer thread, which would stop every other task on the shared TIMER and make later
     * schedule calls fail.
     */
    private static abstract class SafeTimerTask extends TimerTask {
        abstract void safeRun();

        @Override
        public final void run() {
            try {
                safeRun();
            } catch (Throwable ex) {
                logger.error(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * The timers start here, so even a session with no activity is completed and removed. With the
     * defaults, escrow completes after 20 minutes and the session is deleted after 1440. Escrow
     * completion does nothing but cancel its timer while no transaction is open.
     */
    UserSessionImpl(
            DeviceSessionImpl deviceSession,
            int id,
            int userId,
            String realUsername,
            String externalUsername,
            String emailAddress,
            boolean canCopy,
            boolean canColorCopy,
            @Nullable SharedAccount account,
            @Nullable String comment,
            @Nullable Boolean invoiced) {
        this.deviceSession = deviceSession;
        this._id = id;
        this._userId = userId;
        this._realUsername = realUsername;
        this._externalUsername = externalUsername;
        this._emailAddress = emailAddress;
        this._canCopy = canCopy;
        this._canColorCopy = canColorCopy;
        _sharedAccount = account;
        _comment = comment;
        _invoiced = invoiced;
        sessionAuthId = StringUtils.abbreviate(UUID.randomUUID().toString(), 64);
        _sessionStarted = new Date();
        // Called after every field is assigned, because scheduling reads device config and the
        // debug prefix uses _realUsername and _id.
        startOrResetTimers();
    }

    /**
     * Opens a new escrow transaction for the user and the optional shared account. The caller
     * stores the result in _escrowTxn. A negative escrow amount is what isUnrestricted treats as
     * unrestricted.
     */
    private EscrowTransactionDetails beginTransaction() throws ServiceException {
        logger.debug("{}beginTransaction: user={}, account={}", getDebugPrefix(), _realUsername, getAccountName());
        // Fails with IllegalStateException before any API call if the username is null.
        Preconditions.checkState(_realUsername != null);
        EscrowTransactionDetails txn =
                deviceSession.getExtDeviceApi().beginEscrowTransaction(
                        deviceSession.getDeviceID(),
                        _realUsername,
                        _sharedAccount != null ? _sharedAccount.getAccountId() : null);

        logger.debug("{}available credit: {}", getDebugPrefix(), txn.getEscrowAmount());
        // Only a non-negative escrow amount, together with the allow-multiple-login setting equal
        // to "N" in any letter case, triggers the device session's single-active-session check.
        if (txn.getEscrowAmount() >= 0
                && deviceSession
                    .getExtDeviceApi()
                    .getDeviceConfig(
                            deviceSession.getDeviceID(),
                            "ext-device.konica-minolta.restricted.allow-multiple-login").equalsIgnoreCase("N"))
             deviceSession.ensureUniqueActiveSession(deviceSession.getDeviceConfigLocale(), txn);
        return txn;
    }

    @Override
    public String getSessionAuthId() {
        return sessionAuthId;
    }

    /**
     * Only restarts both timers; escrow state, collected details and counters are left as they
     * are.
     */
    void relogin() {
        logger.debug("{}relogin", getDebugPrefix());
        // restart the timeouts: we're still in session
        startOrResetTimers();
    }

    /**
     * Called from endSession and from the escrow timer. When a transaction is open it is completed
     * with the collected details; either way the escrow timer is cancelled and dropped.
     */
    private synchronized void completeEscrow() {
        if (_escrowTxn != null) {
            logger.debug("{}completeEscrow: {}", getDebugPrefix(), this);
            try {
                // Must run before the synthesized job below, because that job is sized from this
                // cost. It also reads _escrowTxn, which the finally block clears.
                final double costOverride = calculateCostFromBorrowedCredit();

                String commentOverride = _comment;
                // Applies only when partial-job tracking is on, no details arrived and the
                // counters recorded 0 total and 0 grayscale pages. Under those same conditions
                // calculateCostFromBorrowedCredit returns borrowed minus returned credit. One
                // simplex colour A4 copy job sized to that cost is recorded in place of real
                // details.
                if (deviceSession.getDeviceConfig().isLogsTrackPartialJobs() // check config
                        && CollectionUtils.isEmpty(_jobDetails) // no job details were received
                        && isJobDataEqualTo(0, 0)) { // the counters recorded 0 pages
                    // synthesize a job matching the charged cost:
                    _jobDetails = new Vector<>(
                            Collections.singletonList(
                                            createJobDetailsMatchingCost(
                                                    costOverride,
                                                    PaperSizeEnum.A4,
                                                    false,
                                                    false)));

                    // Replaces the session comment with a message carrying the currency symbol and
                    // the formatted override cost.
                    commentOverride = Messages.getString(DeviceSessionImpl.MESSAGES_CLASS,
                            "job-cost-overridden",
                            deviceSession.getExtDeviceApi().getCurrencySettings().getCurrencySymbol(),
                            getFormattedCost(costOverride));
                }

                // An empty Vector is sent when no details were collected, so the API always
                // receives a list.
                deviceSession.getExtDeviceApi().completeEscrowTransaction(
                        _escrowTxn.getEscrowTransactionId(),
                        costOverride,
                        commentOverride,
                        _invoiced,
                        _jobDetails == null ? new Vector<>() : _jobDetails);

            } catch (Throwable t) {
                // Failures are logged and not rethrown, so endSession and the timer thread carry
                // on. The finally block clears the transaction either way, so a later call will
                // not complete it again.
                logger.error("Error completing escrow transaction: {}", t.getMessage(), t);
            } finally {
                _escrowTxn = null;
                _jobDetails = null;
            }
        }

        // Runs even when no transaction was open, so a logout without any counter ticket still
        // stops the escrow timer.
        if (_escrowTimeout != null) {
            _escrowTimeout.cancel();
            _escrowTimeout = null;
        }
        logger.debug("{}completeEscrow: done", getDebugPrefix());
    }

    /**
     * Page count is the cost divided by the per-page cost, rounded, with a minimum of 1; a zero
     * per-page cost also yields 1. For example, cost 0.50 at 0.10 per page gives 5 pages, and cost
     * 0.04 at 0.10 rounds to 0 and is raised to 1.
     */
    private CopyJobDetails createJobDetailsMatchingCost(
            final double cost,
            final PaperSizeEnum pageSize,
            final boolean grayscale,
            final boolean duplex) {
        final double pageCost = calculatePageCost(pageSize, grayscale, duplex);
        final int pages = pageCost > 0 ? Long.valueOf(Math.max(1L, Math.round(cost / pageCost))).intValue() : 1;
        logger.debug(
                "{}createJobDetailsMatchingCost: costOverride={}, pageCost={} ==> pages={}",
                getDebugPrefix(),
                cost,
                pageCost,
                pages);
        return new CopyJobDetails(pageSize.getName(), grayscale, duplex, pages);
    }

    /**
     * Returns -1 except in one case: the counters read 0 and 0 and partial-job tracking is on.
     * Then the result is borrowed minus returned credit, snapped to 0 within 0.000001. For
     * example, escrow 5.00 with 3.75 returned gives 1.25. Unrestricted sessions use a fixed large
     * figure as the borrowed amount. Requires _escrowTxn to be set, as completeEscrow ensures.
     */
    private double calculateCostFromBorrowedCredit() {
        double borrowedCredit = isUnrestricted()
                ? Double.parseDouble("99999999")
                : _escrowTxn.getEscrowAmount();
        logger.debug("{}calculateCostFromBorrowedCredit: borrowedCredit={}, returnedCredit={}", getDebugPrefix(), borrowedCredit, returnedCredit);

        double costOverride = -1;
        if (!hasJobData()) {
            logger.debug("{}-- No usage to charge in this session", getDebugPrefix());
        } else if (isJobDataEqualTo(0, 0)) {
            if (deviceSession.getDeviceConfig().isLogsTrackPartialJobs()) {
                final double cost = (borrowedCredit - returnedCredit);
                costOverride = DoubleMath.fuzzyEquals(cost, 0D, 0.000001D) ? 0D : cost;
                logger.debug("{}-- Apply cost override on session with 0 page jobs: returnedCredit={}, costOverride={}", getDebugPrefix(), returnedCredit, costOverride);
            } else logger.debug("{}-- Skip charging/tracking on session with 0 page jobs due to config", getDebugPrefix());
        } else logger.debug("{}-- Usage to charge in this session: counterTotal={}, counterGrayscale={}", getDebugPrefix(), counterTotal, counterGrayscale);
        return costOverride;
    }

    /**
     * updatePageCounters sets both counters together, so this is true after the first copy job and
     * false before it.
     */
    private boolean hasJobData() {
        return counterTotal != null && counterGrayscale != null;
    }

    /**
     * Integer.equals(null) is false, so this returns false when no counters have been recorded.
     */
    private boolean isJobDataEqualTo(final int pageCountTotal, final int pageCountGrayscale) {
        return Integer.valueOf(pageCountTotal).equals(counterTotal)
                && Integer.valueOf(pageCountGrayscale).equals(counterGrayscale);
    }

    /**
     * The session timeout defaults to 1440 minutes when not configured.
     */
    private void startOrResetTimers() {
        startOrResetEscrowTimer();
        startOrResetSessionTimer(
                deviceSession.getDeviceConfigInt("ext-device.konica-minolta.timeout.session.mins", 1440));
    }

    /**
     * Cancels the old task and creates a new one each time, because a cancelled TimerTask cannot
     * be scheduled again. The default timeout is 20 minutes.
     */
    private synchronized void startOrResetEscrowTimer() {
        if (_escrowTimeout != null) {
            _escrowTimeout.cancel();
        }

        _escrowTimeout =
                new SafeTimerTask() {
                    @Override
                    void safeRun() {
                        completeEscrow();
                    }
                };

        scheduleTimerTimeout(
                _escrowTimeout,
                "escrow",
                deviceSession.getDeviceConfigInt("ext-device.konica-minolta.timeout.escrow.mins", 20));
    }

    /**
     * The minutes come from the caller: the session timeout from startOrResetTimers, or the
     * shorter accept-after-logout window, default 60, from returnCounterTicket.
     */
    private synchronized void startOrResetSessionTimer(int mins) {
        if (_sessionTimeout != null) {
            _sessionTimeout.cancel();
        }

        _sessionTimeout =
                new SafeTimerTask() {
                    @Override
                    void safeRun() {
                        deleteSession();
                    }
                };

        scheduleTimerTimeout(_sessionTimeout, "session", mins);
    }

    /**
     * The delay is computed in long, so 20 minutes becomes 1,200,000 ms without int overflow.
     */
    private void scheduleTimerTimeout(final SafeTimerTask timer, final String name, final long timeoutMins) {
        logger.debug("{}scheduling {} timeout: {} minutes", getDebugPrefix(), name, timeoutMins);
        DeviceSessionImpl.TIMER.schedule(timer, timeoutMins * 60 * 1000);
    }

    /**
     * Runs on the job-logging executor for jobs that arrive with no escrow open. It opens a
     * separate transaction and completes it immediately with cost -1, the session comment and the
     * given details, leaving _escrowTxn untouched. Being synchronized, it waits until the caller
     * holding this lock has finished.
     */
    private synchronized void commitLateJobs(List<JobDetails> jobDetails) {
        logger.debug("{}commitLateJobs: {}", getDebugPrefix(), jobDetails);
        final EscrowTransactionDetails lateJobTxn = deviceSession.getExtDeviceApi().beginEscrowTransaction(
                deviceSession.getDeviceID(),
                _realUsername,
                _sharedAccount != null ? _sharedAccount.getAccountId() : null);

        deviceSession.getExtDeviceApi().completeEscrowTransaction(
                lateJobTxn.getEscrowTransactionId(),
                -1,
                _comment,
                _invoiced,
                jobDetails);
    }

    /**
     * Completes escrow but leaves the session in the device's active-session map. Jobs that arrive
     * later are still accepted until deleteSession runs.
     */
    synchronized void endSession() {
        logger.debug("{}endSession", getDebugPrefix());

        completeEscrow();
        logSessions();
    }

    /**
     * Maps.filterEntries returns a live filtered view of the device's map; here it is only printed
     * by logSessions.
     */
    private Map<Integer, UserSessionImpl> getUserSessionsUnderEscrow() {
        return getUserSessionsByPredicate(
                entry -> entry != null && entry.getValue().isUnderEscrow());
    }

    private Map<Integer, UserSessionImpl> getUserSessionsByPredicate(final Predicate<Map.Entry<Integer, UserSessionImpl>> predicate) {
        // The method reference adapts the java.util.function predicate to the predicate type that
        // Guava's filterEntries takes.
        return Maps.filterEntries(deviceSession.getActiveUserSessions(), predicate::test);
    }

    /**
     * Run by the session timer. It first ends the session and cancels its timer while holding this
     * lock. Then, under the device session's lock only, it clears the panel user if it is this
     * session and removes the map entry.
     */
    private void deleteSession() {
        logger.debug("{}deleteSesssion", getDebugPrefix());

        // Read while holding this lock and used afterwards as the second lock object.
        DeviceSessionImpl deviceSession;
        synchronized (this) {
            deviceSession = this.deviceSession;
            endSession();
            if (_sessionTimeout != null) {
                try {
                    // Cancelling the task that is currently running, as when the timer invoked
                    // this method, only stops future runs; the current run finishes.
                    _sessionTimeout.cancel();
                } catch (IllegalStateException ex) {
                    logger.debug(ex.getLocalizedMessage(), ex);
                }
                _sessionTimeout = null;
            }
        }

        synchronized (deviceSession) {
            if (deviceSession.getCurrentPanelUserSessionNullable() == this) {
                deviceSession.setCurrentPanelUserSession(null);
            }
            // If _id is not mapped, oldSession is null, and the removal below then matches only
            // entries whose value is null.
            final UserSessionImpl oldSession = deviceSession.getActiveUserSessions().get(_id);
            logger.debug("{}removing session: {}", getDebugPrefix(), oldSession);
            // Removing through values() drops every entry whose value equals oldSession, not only
            // the one under _id.
            deviceSession.getActiveUserSessions().values().removeAll(Collections.singletonList(oldSession));
        }
        // Called after the device-session lock is released.
        logSessions();
    }

    private void logSessions() {
        final UserSessionImpl currentSession = deviceSession.getCurrentPanelUserSessionNullable();
        logger.debug("{}-- current panel user: {}", getDebugPrefix(), currentSession == null ? null : currentSession.getRealUsername());
        logger.debug("{}-- {} user sessions active", getDebugPrefix(), deviceSession.getActiveUserSessions().size());
        logger.debug("{}-- sessions under escrow: {}", getDebugPrefix(), getUserSessionsUnderEscrow());
    }

    @Override
    public String getRealUsername() {
        return _realUsername;
    }

    @Override
    public String getEmailAddress() {
        return _emailAddress;
    }

    @Override
    public String getExternalUsername() {
        return _externalUsername;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public int getUserId() {
        return _userId;
    }

    /**
     * True from the first getCounterTicket until completeEscrow clears the transaction.
     */
    boolean isUnderEscrow() {
        return _escrowTxn != null;
    }

    /**
     * Builds the panel's login text. Restricted accounts get a credit line. When print release is
     * enabled, lines about held jobs follow. The text ends with a blank line, the general
     * operating instructions and the configured login instructions, trimmed and shown as empty
     * text when null. For example, 3 held jobs give a "3 jobs pending" line and a
     * release-instructions line naming the configured button title.
     */
    @Override
    public List<String> getLoginMessage() {
        final Locale locale = deviceSession.getDeviceConfigLocale();
        // A fresh balance lookup on every call; nothing is cached.
        final AvailableCreditAndBalance creditAndBalance = getUserBalance();
        final List<String> lines = new LinkedList<>();

        if (creditAndBalance.isRestricted()) {
            lines.add(
                    String.format(
                            "%s: %s",
                            Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "your-credit"),
                            deviceSession
                                    .getExtDeviceApi()
                                    .formatBalance(creditAndBalance.getBalance(), locale)));
        }
        if (deviceSession.getExtDeviceApi().isPrintReleaseEnabled(deviceSession.getDeviceID())) {
            final int pendingJobCount =
                    deviceSession
                            .getExtDeviceApi()
                            .getHeldPrintJobsSummary(deviceSession.getDeviceID(), _realUsername)
                            .getJobCount();

            // A negative count adds neither pending-jobs line.
            if (pendingJobCount == 0) {
                lines.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "jobs-pending-release-none"));
            } else if (pendingJobCount > 0) {
                lines.add(
                        Messages.getString(
                                DeviceSessionImpl.MESSAGES_CLASS,
                                locale,
                                "jobs-pending-release",
                                String.valueOf(pendingJobCount)));
                lines.add(
                        Messages.getString(
                                DeviceSessionImpl.MESSAGES_CLASS,
                                locale,
                                "release-instructions",
                                StringUtils.defaultIfEmpty(
                                        deviceSession.getDeviceConfig().getAppButtonTitle(),
                                        Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "release-button-label"))));
            }
        }
        lines.add("");
        lines.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "general-operating-instructions"));
        lines.add(StringUtils.trimToEmpty(deviceSession.getDeviceConfig().getLoginInstructions()));

        return lines;
    }

    @Override
    public AvailableCreditAndBalance getUserBalance() {
        return deviceSession
                .getExtDeviceApi()
                .getAvailableCreditAndBalance(
                        deviceSession.getDeviceID(),
                        _realUsername,
                        _sharedAccount != null ? _sharedAccount.getAccountId() : null);
    }

    @Override
    public String getAccountName() {
        // Returns an empty string when no shared account is set, which is how the debug log shows
        // personal charging.
        return _sharedAccount == null ? "" : _sharedAccount.getAccountFullName();
    }

    @Override
    public synchronized void addJobDetails(final JobDetails jobDetails) {
        logger.debug("{}addJobDetails: details={}", getDebugPrefix(), jobDetails);

        if (isUnderEscrow()) {
            if (_jobDetails == null) {
                _jobDetails = new Vector<>();
            }
            // collect job details for the open escrow transaction
            _jobDetails.add(jobDetails);
        } else {
            logger.debug("{}Received a job while no active user is present, logging against previous session: {}", getDebugPrefix(), jobDetails);
            // The executor task blocks on this monitor until the current synchronized call
            // returns.
            DeviceSessionImpl.jobLoggingExecutor.submit(() -> commitLateJobs(Collections.singletonList(jobDetails)));
        }
        // Runs for late jobs too. After logout this replaces the shorter accept-after-logout timer
        // with the full session timeout and restarts the escrow timer.
        startOrResetTimers();
    }

    /**
     * Treats a null counter as 0 and adds the job's counts. For example, null/null plus 10/4 gives
     * 10/4, and a further 2/2 gives 12/6. Only addCopyJobDetails calls this, while holding the
     * lock.
     */
    private void updatePageCounters(final int jobCounterTotal, final int jobCounterGrayscale) {
        logger.debug(
                "{}updatePageCounters: jobCounterTotal={}, jobCounterGrayscale={}",
                getDebugPrefix(),
                jobCounterTotal,
                jobCounterGrayscale);
        counterTotal = MoreObjects.firstNonNull(counterTotal, 0) + jobCounterTotal;
        counterGrayscale = MoreObjects.firstNonNull(counterGrayscale, 0) + jobCounterGrayscale;
        logger.debug(
                "{}--> counters: total={}, grayscale={}",
                getDebugPrefix(),
                counterTotal,
                counterGrayscale);
    }

    @Override
    public synchronized void addCopyJobDetails(
            List<CopyJobDetails> preliminaryJobDetails, int counterTotal, int counterGrayscale) {
        logger.debug(
                "{}addCopyJobDetails: details={}, total={}, grayscale={}",
                getDebugPrefix(),
                preliminaryJobDetails,
                counterTotal,
                counterGrayscale);
        // The counterTotal and counterGrayscale parameters hide the fields of the same names, so
        // from here on they are this job's counts, not the session totals.
        updatePageCounters(counterTotal, counterGrayscale);

        int chargeListDuplex = 0;
        int chargeListSimplexGrayscale = 0;
        int chargeListSimplexColor = 0;

        // Duplex pages are counted together whatever their colour; simplex pages are split by
        // grayscale.
        for (CopyJobDetails details : preliminaryJobDetails)
            if (details.isDuplex())
                chargeListDuplex += details.getPages();
            else if (details.isGrayScale()) chargeListSimplexGrayscale += details.getPages();
            else chargeListSimplexColor += details.getPages();

        final int chargeListTotal =
                chargeListDuplex + chargeListSimplexGrayscale + chargeListSimplexColor;

        logger.debug(
                "{}charge list: duplex pages={}, simplex pages grayscale={}, simplex pages color={}, total={}",
                getDebugPrefix(),
                chargeListDuplex,
                chargeListSimplexGrayscale,
                chargeListSimplexColor,
                chargeListTotal);

        // Colour pages for this job come from the parameters: 12 total and 7 grayscale give 5
        // colour.
        final int counterColor = counterTotal - counterGrayscale;
        logger.debug(
                "{}counter: total={}, grayscale={}, color={}",
                getDebugPrefix(),
                counterTotal,
                counterGrayscale,
                counterColor);

        // Duplex pages per colour come from the counter minus the simplex pages charged in that
        // colour.
        final int derivedDuplexGrayscale = counterGrayscale - chargeListSimplexGrayscale;
        final int derivedDuplexColor = counterColor - chargeListSimplexColor;

        // Float share of colour among the derived duplex pages; when both derived counts are 0 it
        // is 0/0, which is NaN.
        final float derivedDuplexColorRatio =
                (float) derivedDuplexColor / (derivedDuplexGrayscale + derivedDuplexColor);

        logger.debug(
                "{}derived duplex: grayscale={}, color={}, ratio={}",
                getDebugPrefix(),
                derivedDuplexGrayscale,
                derivedDuplexColor,
                derivedDuplexColorRatio);

        // For example, a charge list of A4 duplex grayscale 10, A4 duplex colour 0 and A4 simplex
        // colour 2, with counters 12 and 7, gives derived duplex 7 grayscale and 3 colour. That
        // sums to 10 and agrees with the charge list.
        if (derivedDuplexGrayscale + derivedDuplexColor == chargeListDuplex) {
            // counters agree with the charge list: split the duplex pages by the counted ratio
            for (CopyJobDetails details : preliminaryJobDetails)
                if (details.isDuplex() && details.getPages() == 0) {
                    logger.debug(
                            "{}found 0 page duplex charge: paper size={}, grayscale={}",
                            getDebugPrefix(),
                            details.getPaperSize(),
                            details.isGrayScale());

                    // adjusted is true once any partner is found. exactMatchFound makes sure only
                    // the first partner holding all the duplex pages emits a split.
                    boolean adjusted = false;
                    boolean exactMatchFound = false;

                    // A partner is a non-empty duplex entry of the same paper size and the
                    // opposite colour mode.
                    for (CopyJobDetails match : preliminaryJobDetails) {
                        if (match.isDuplex()
                                && match.getPages() > 0
                                && details.getPaperSize().equals(match.getPaperSize())
                                && details.isGrayScale() != match.isGrayScale()) {
                            // The partner holds every duplex page, so the derived counts are used
                            // directly. In the example above this records 7 grayscale and 3 colour
                            // duplex pages.
                            if (match.getPages() == chargeListDuplex) {
                                if (!exactMatchFound) {
                                    logger.debug(
                                            "{}-- exact match, adjusting", getDebugPrefix());
                                    addJobDetails(
                                            new CopyJobDetails(
                                                    details.getPaperSize(),
                                                    true,
                                                    true,
                                                    derivedDuplexGrayscale));
                                    addJobDetails(
                                            new CopyJobDetails(
                                                    details.getPaperSize(),
                                                    false,
                                                    true,
                                                    derivedDuplexColor));
                                    exactMatchFound = true;
                                } else {
                                    logger.debug(
                                            "{}-- 2nd exact match, ignoring", getDebugPrefix());
                                }
                            } else {
                                // The partner holds only part of the duplex pages, so its pages
                                // are split by the ratio. For example, 6 pages at ratio 0.3 give
                                // round(1.8) = 2 colour and 4 grayscale.
                                final int colorPages =
                                        Math.round(match.getPages() * derivedDuplexColorRatio);
                                logger.debug(
                                        "{}-- match found, adjusting by ratio: grayscale={}, color={}",
                                        getDebugPrefix(),
                                        match.getPages() - colorPages,
                                        colorPages);

                                addJobDetails(
                                        new CopyJobDetails(
                                                details.getPaperSize(),
                                                true,
                                                true,
                                                match.getPages() - colorPages));
                                addJobDetails(
                                        new CopyJobDetails(
                                                details.getPaperSize(), false, true, colorPages));
                            }
                            adjusted = true;
                        }
                    }
                    if (!adjusted) logger.debug("{}-- no adjustments!!", getDebugPrefix());
                } else if (details.isDuplex() && details.getPages() > 0) {
                    boolean matchFound = false;
                    for (CopyJobDetails match : preliminaryJobDetails) {
                        if (match.isDuplex()
                                && match.getPages() == 0
                                && details.getPaperSize().equals(match.getPaperSize())
                                && details.isGrayScale() != match.isGrayScale()) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) addJobDetails(details);
                } else addJobDetails(details);
        } else {
            // The counters disagree with the charge list, so every preliminary entry is recorded
            // unchanged.
            warn("duplex consistency check failed");
            // Each entry goes through addJobDetails, which restarts both timers on every call.
            preliminaryJobDetails.forEach(this::addJobDetails);
        }
    }

    @Override
    public void getFunctionLimitation() {
        // Only logs; it returns nothing and changes no state.
        logger.debug("{}getFunctionLimitation", getDebugPrefix());
    }

    @Override
    public boolean canCopy() {
        logger.debug("{}canCopy -> {}", getDebugPrefix(), _canCopy);
        return _canCopy;
    }

    @Override
    public boolean canColorCopy() {
        logger.debug("{}canColorCopy -> {}", getDebugPrefix(), _canColorCopy);
        return _canColorCopy;
    }

    @Override
    public boolean isTracking(JobType jobType) {
        return switch (jobType) {
            case COPY -> deviceSession
                    .getExtDeviceApi()
                    .getDeviceFunctions(deviceSession.getDeviceID())
                    .contains(ExtDeviceFunction.COPIER);
            case SCAN -> deviceSession
                    .getExtDeviceApi()
                    .getDeviceFunctions(deviceSession.getDeviceID())
                    .contains(ExtDeviceFunction.SCANNER);
            case FAX -> deviceSession
                    .getExtDeviceApi()
                    .getDeviceFunctions(deviceSession.getDeviceID())
                    .contains(ExtDeviceFunction.FAX);
        };
    }

    @Override
    public boolean hasJobCost(JobType jobType) {
        return switch (jobType) {
            case COPY -> {
                for (PaperSizeEnum paperSize : PaperSizeEnum.getEnumList()) {
                    if (isPageCostGreaterThanZero(paperSize, false, true)
                            || isPageCostGreaterThanZero(paperSize, false, false)
                            || isPageCostGreaterThanZero(paperSize, true, true)
                            || isPageCostGreaterThanZero(paperSize, true, false)) yield true;
                }
                yield false;
            }
            case SCAN -> isGreaterThanZero(scanPageCost());
            case FAX -> isGreaterThanZero(faxPageCost());
        };
    }

    private boolean isPageCostGreaterThanZero(final PaperSizeEnum paperSize, final boolean grayscale, final boolean duplex) {
        return isGreaterThanZero(calculatePageCost(paperSize, grayscale, duplex));
    }

    /**
     * Uses a tolerance of 0.0001: a cost of 0.00005 counts as zero, while 0.0002 counts as
     * positive.
     */
    private boolean isGreaterThanZero(double cost) {
        return DoubleMath.fuzzyCompare(cost, 0D, 0.0001D) > 0;
    }

    @Override
    public String calculateCopyPageCost(PaperSizeEnum[] paperSizes, boolean grayscale, boolean duplex) {
        final double cost = calculatePageCostMultipleSizes(paperSizes, grayscale, duplex);
        return getFormattedCost(cost);
    }

    /**
     * With one size, that size's cost is used. Otherwise the cheapest cost that differs from the
     * CUSTOM size's cost is chosen, falling back to the CUSTOM cost when none differs or the array
     * is empty. For example, A4 0.10, A3 0.20 and CUSTOM 0.10 give 0.20, because A4 matches CUSTOM
     * and is skipped.
     */
    private double calculatePageCostMultipleSizes(final PaperSizeEnum[] paperSizes, final boolean grayscale, final boolean duplex) {
        if (paperSizes.length == 1) return calculatePageCost(paperSizes[0], grayscale, duplex);
        final double defaultCost = calculatePageCost(PaperSizeEnum.CUSTOM, grayscale, duplex);
        double costToUse = Double.POSITIVE_INFINITY;
        for (PaperSizeEnum paperSize : paperSizes) {
            final double cost = calculatePageCost(paperSize, grayscale, duplex);
            if (cost != defaultCost && cost < costToUse) costToUse = cost;
        }
        if (costToUse == Double.POSITIVE_INFINITY) costToUse = defaultCost;
        return costToUse;
    }

    /**
     * Negative costs from the API are clamped to 0.
     */
    private double calculatePageCost(final PaperSizeEnum paperSize, final boolean grayscale, final boolean duplex) {
        final Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
        return Math.max(0, deviceSession.getExtDeviceApi().calculatePageCost(deviceSession.getDeviceID(), _realUsername, sharedAccountId, paperSize, grayscale, duplex));
    }

    @Override
    public String calculateScanPageCost() {
        return getFormattedCost(scanPageCost());
    }

    /**
     * Returns the higher of the standard and volume per-page scan costs. Guava's checkNotNull
     * throws NullPointerException with the device name when no model is set.
     */
    private double scanPageCost() {
        final Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
        final PerPageCostModel scanCostModel = deviceSession.getExtDeviceApi()
                .getJobCostModel(deviceSession.getDeviceID(), _realUsername, sharedAccountId, JobType.SCAN);

        Preconditions.checkNotNull(scanCostModel, "Cannot calculate cost model: none set for device: %s", deviceSession.getDeviceName());

        return Math.max(scanCostModel.getCostPerPage(), scanCostModel.getVolumeCostPerPage());
    }

    @Override
    public String calculateFaxPageCost() {
        return getFormattedCost(faxPageCost());
    }

    /**
     * Returns the higher of the standard and volume per-page fax costs. Guava's checkState throws
     * IllegalStateException with the device name when no model is set.
     */
    private double faxPageCost() {
        final Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
        final PerPageCostModel faxCostModel = deviceSession.getExtDeviceApi()
                .getJobCostModel(deviceSession.getDeviceID(), _realUsername, sharedAccountId, JobType.FAX);

        Preconditions.checkState(faxCostModel != null, "Cannot calculate cost model: none set for device: %s", deviceSession.getDeviceName());

        return Math.max(faxCostModel.getCostPerPage(), faxCostModel.getVolumeCostPerPage());
    }

    @Override
    @Nullable
    public synchronized String getCounterTicket() throws ServiceException {
        // Only the first call opens an escrow transaction; later calls do not report the limit again
        logger.debug("{}getCounterTicket: transaction started={}", getDebugPrefix(), _escrowTxn != null);

        String escrowAmount;
        final AvailableCreditAndBalance creditAndBalance = getUserBalance();
        final boolean unrestricted = creditAndBalance.isUnrestricted();

        logger.debug(
                "{}-- account type={}: {}",
                getDebugPrefix(),
                unrestricted ? "unrestricted" : "restricted",
                creditAndBalance);

        // On later calls no new transaction is opened. The limit reported is null for unrestricted
        // accounts or in compatibility mode, and the zero-credit constant otherwise.
        if (_escrowTxn != null) {
            logger.debug("{}--> already got counter ticket", getDebugPrefix());
            if (unrestricted) escrowAmount = null;
            else if (deviceSession.getDeviceConfigBoolean("ext-device.konica-minolta.compatibility-mode", false)) {
                logger.debug("{}--> compatibility mode override", getDebugPrefix());
                escrowAmount = null;
            } else {
                escrowAmount = Constants.ZERO_CREDIT.toString();
            }
        } else {
            // If beginTransaction throws, _escrowTxn stays null and the next call tries again.
            _escrowTxn = beginTransaction(); // Ensure the user begins a new transaction

            if (unrestricted) {
                // no limit for unrestricted accounts
                escrowAmount = null;
            } else {
                escrowAmount = getFormattedCost(_escrowTxn.getEscrowAmount());
                // BigDecimal parses the formatted text, so any text equal to zero, such as 0.00,
                // is replaced by the zero-credit constant. Formatted text that BigDecimal cannot
                // parse would throw NumberFormatException.
                final boolean amountIsZero = new BigDecimal(escrowAmount).compareTo(BigDecimal.ZERO) == 0;
                escrowAmount = amountIsZero ? Constants.ZERO_CREDIT.toPlainString() : escrowAmount;
            }
        }
        logger.debug("{}--> limit={}", getDebugPrefix(), escrowAmount == null ? "unlimited" : escrowAmount);
        return escrowAmount;
    }

    @Override
    public boolean isUnrestricted() {
        return _escrowTxn != null && _escrowTxn.getEscrowAmount() < 0;
    }

    @Override
    public void returnCounterTicket(final String returnedCredit) {
        logger.debug("{}returnCounterTicket: returnedCredit={}", getDebugPrefix(), returnedCredit);
        this.returnedCredit = Optional.ofNullable(Doubles.tryParse(returnedCredit)).orElseGet(() -> {
            logger.debug("{}Credit value returned could not be parsed: {}, defaulting to 0", getDebugPrefix(), returnedCredit);
            return 0D;
        });

        // we logged-out, so timeout session sooner than usual!
        endSession();
        startOrResetSessionTimer(
                deviceSession.getDeviceConfigInt(
                        "ext-device.konica-minolta.logs.accept-after-logout.mins", 60));
    }

    /**
     * The display name already ends with the id and a colon, so the prefix looks like
     * "<device>7:(user/<name>/7): ".
     */
    String getDebugPrefix() {
        return this.getDisplayName() + "(user/" + _realUsername + "/" + _id + "): ";
    }

    private void warn(String message) {
        logger.warn("{} (user/{}/{}): {}", getDisplayName(), _realUsername, _id, message);
    }

    /**
     * omitNullValues drops fields that are null, such as the shared account or the counters before
     * the first copy job.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("id", _id)
                .add("realUsername", _realUsername)
                .add("externalUsername", _externalUsername)
                .add("emailAddress", _emailAddress)
                .add("canCopy", _canCopy)
                .add("canColorCopy", _canColorCopy)
                .add("sharedAccount", _sharedAccount)
                .add("sessionAuthId", sessionAuthId)
                .add("started", _sessionStarted)
                .add("deviceId", deviceSession.getDeviceID())
                .add("counterTotal", counterTotal)
                .add("counterGrayscale", counterGrayscale)
                .omitNullValues()
                .toString();
    }

    @Override
    public synchronized PullPrintSession startPullPrintSession() {
        _currentPullPrintSession = null;
        _currentPullPrintSession = new PullPrintSessionImpl(deviceSession, this);
        return _currentPullPrintSession;
    }

    /**
     * Throws ServiceException when no pull-print session has been started or it was reset.
     */
    synchronized PullPrintSessionImpl getCurrentPullPrintSession() throws ServiceException {
        if (_currentPullPrintSession == null)
            throw new ServiceException(deviceSession.getDisplayName() + "no current pull print session");

        return _currentPullPrintSession;
    }

    @Override
    public synchronized PullPrintSessionImpl getPullPrintSession(String sessionID)
            throws ServiceException {
        if (!getCurrentPullPrintSession().getSessionID().equals(sessionID))
            throw new ServiceException(deviceSession.getDisplayName() + "no current pull print session with ID=" + sessionID);

        return _currentPullPrintSession;
    }

    @Override
    public synchronized void resetPullPrintSession() {
        _currentPullPrintSession = null;
    }

    @Override
    public synchronized ScanSession startScanSession() {
        currentScanSession = new ScanSessionImpl(deviceSession, this);
        return currentScanSession;
    }

    @Override
    public synchronized ScanSession getCurrentScanSession() throws ServiceException {
        if (currentScanSession == null)
            throw new ServiceException(deviceSession.getDisplayName() + "no current scan session");

        return currentScanSession;
    }

    @Override
    public synchronized ScanSessionImpl getScanSession(String sessionID) throws ServiceException {
        if (!getCurrentScanSession().getSessionID().equals(sessionID))
            throw new ServiceException(deviceSession.getDisplayName() + "no current scan session with ID=" + sessionID);

        return currentScanSession;
    }

    @Override
    public synchronized void resetScanSession() {
        currentScanSession = null;
    }

    @Override
    public String getDisplayName() {
        return deviceSession.getDisplayName() + _id + ":";
    }

    @Override
    public DeviceSession getDeviceSession() {
        return deviceSession;
    }
}
