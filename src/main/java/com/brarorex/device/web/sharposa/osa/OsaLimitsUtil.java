/*
 * Builds and edits the OSA limits documents that tell a device how many pages each job may use.
 * Helpers copy a document level by level, fill every limit with one fixed value, or write copy,
 * print, scan and fax page quotas into colour-mode limits. getJobLimits decides whether an
 * authorize request reuses a tracked job's stored limits or works out fresh ones through the
 * device session. It then returns a copy marked so the device deletes suspended jobs, leaving the
 * stored document unchanged.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.escrow.SharpOsaEscrowTransactionHandler;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposa.session.DeviceUserSession;
import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.device.web.sharposa.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.math.BigInteger;
import java.util.Optional;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsaLimitsUtil {

    /**
     * Value written to a limit to mean no limit; applyPageLimits uses it whenever a quota is
     * negative, and setMaxLimits fills every limit with it.
     */
    public static final int MAXIMUM_LIMIT_VALUE = 99999999;

    /**
     * Zero serves twice: quotas below it mean unlimited, and disableAllDeviceLimits writes it to
     * every limit as an allowance of no pages.
     */
    public static final int MINIMUM_LIMIT_VALUE = 0;
    private static final Logger logger = LoggerFactory.getLogger(OsaLimitsUtil.class);

    private static final String SUSPENDED_JOB_ACTION_DELETE = "DELETE";

    private OsaLimitsUtil() {
    }

    /**
     * Copies only the system name and value; BigInteger is immutable, so sharing the value object
     * does not tie the two limits together.
     */
    public static LIMITTYPE cloneLimit(LIMITTYPE limit) {
        LIMITTYPE clonedLimit = new LIMITTYPE();
        clonedLimit.setSysName(limit.getSysName());
        clonedLimit.setValue(limit.getValue());
        return clonedLimit;
    }

    /**
     * Rebuilds the property with a fresh clone of each limit, so edits to the copy's limits do not
     * reach the source.
     */
    public static PROPERTYLIMITTYPE clonePropertyLimit(PROPERTYLIMITTYPE propertyLimit) {
        PROPERTYLIMITTYPE clonedPropertyLimit = new PROPERTYLIMITTYPE();
        clonedPropertyLimit.setSysName(propertyLimit.getSysName());
        for (LIMITTYPE limit : propertyLimit.getLimit()) {
            clonedPropertyLimit.getLimit().add(cloneLimit(limit));
        }
        return clonedPropertyLimit;
    }

    /**
     * Same pattern one level up, cloning each property in turn.
     */
    public static LIMITSTYPE cloneLimits(LIMITSTYPE limits) {
        LIMITSTYPE clonedLimitsType = new LIMITSTYPE();
        clonedLimitsType.setSysName(limits.getSysName());
        for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
            clonedLimitsType.getProperty().add(clonePropertyLimit(propertyLimit));
        }
        return clonedLimitsType;
    }

    /**
     * Only the limits list is carried over; the new document starts without the source's other
     * settings, which is why getJobLimits sets the suspended-job action after cloning.
     */
    public static LIMITSDOCTYPE cloneLimitsDoc(LIMITSDOCTYPE limitsDocType) {
        LIMITSDOCTYPE clonedLimits = new LIMITSDOCTYPE();
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            clonedLimits.getLimits().add(cloneLimits(limits));
        }
        return clonedLimits;
    }

    /**
     * Overwrites every limit in place; a document with no limits is left as it is.
     */
    public static void setMaxLimits(LIMITSDOCTYPE limitsDocType) {
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
                }
            }
        }
    }

    /**
     * Gives one line per limit, each ended by the platform line separator from %n; a document with
     * no limits gives an empty string.
     */
    public static String limitsToString(LIMITSDOCTYPE limitsDoc) {
        StringBuilder builder = new StringBuilder();
        for (LIMITSTYPE limits : limitsDoc.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    builder.append(String.format("LIMITS: %s, PROPERTY: %s, LIMIT: %s = %s %n",
                            limits.getSysName(),
                            propertyLimit.getSysName(),
                            limit.getSysName(),
                            limit.getValue()));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Resets every limit to the maximum first, so only colour-mode limits under copy, print, scan
     * or fax end up capped and all others stay unlimited. For example, maxCopyColour -1 and
     * maxCopyGrayscale 50 leave copy and print colour limits at 99999999 and their non-colour
     * limits at 50.
     */
    public static void applyDeviceLimits(
            LIMITSDOCTYPE limitsDocType,
            int maxCopyColour,
            int maxCopyGrayscale,
            int maxScan,
            int maxFax) {
        setMaxLimits(limitsDocType);
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    applyDevicePageLimits(limits, propertyLimit, limit,
                            maxCopyColour, maxCopyGrayscale,
                            maxScan,
                            maxFax);
                }
            }
        }
    }

    private static void applyDevicePageLimits(
            LIMITSTYPE limits, PROPERTYLIMITTYPE propertyLimit, LIMITTYPE limit,
            int maxCopyColour, int maxCopyGrayscale,
            int maxScan,
            int maxFax) {
        // Copy and print share the copy quotas; the return stops the scan and fax checks from also
        // being tried for the same limit.
        if (OsaLimitCategory.isCopy(limits) || OsaLimitCategory.isPrint(limits)) {
            if (OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
                applyPageLimits(maxCopyGrayscale, maxCopyColour, limit);
                return;
            }
        }
        // Scan and fax each have a single quota, used for both colour and non-colour limits.
        if (OsaLimitCategory.isScan(limits) && OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
            applyPageLimits(maxScan, maxScan, limit);
        } else if (OsaLimitCategory.isFax(limits) && OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
            applyPageLimits(maxFax, maxFax, limit);
        }
    }

    /**
     * Picks the grayscale quota for limits named as non-colour and the colour quota for colour
     * ones; a limit matching neither keeps its value, which after setMaxLimits is the maximum.
     * Zero is a real quota of no pages, not unlimited.
     */
    private static void applyPageLimits(int maxGrayscale, int maxColour, LIMITTYPE limit) {
        if (OsaColorSetting.isNotColor(limit.getSysName())) {
            if (maxGrayscale < MINIMUM_LIMIT_VALUE) {
                // Non: No limited
                limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
            } else {
                // Num: Limited number of pages
                limit.setValue(BigInteger.valueOf(maxGrayscale));
            }
        } else if (OsaColorSetting.isColor(limit.getSysName())) {
            if (maxColour < MINIMUM_LIMIT_VALUE) {
                // Non: No limited
                limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
            } else {
                // Num: Limited number of pages
                limit.setValue(BigInteger.valueOf(maxColour));
            }
        }
    }

    /**
     * Sets every limit to zero in place, leaving the structure of the document untouched.
     */
    public static void disableAllDeviceLimits(LIMITSDOCTYPE limitsDocType) {
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    limit.setValue(BigInteger.valueOf(MINIMUM_LIMIT_VALUE));
                }
            }
        }
    }

    /**
     * Throws ApplicationException when the job is neither tracked nor linked to a user session for
     * the request's account.
     */
    public static LIMITSDOCTYPE getJobLimits(
            OsaAuthorizeRequest parameters,
            DeviceSession deviceSession,
            ExtDeviceAPI extDeviceAPI,
            SharpOsaEscrowTransactionHandler escrowTransactionHandler,
            SharpOsaAuthorizedIntegratedScanJobMonitor integratedScanJobMonitor,
            SharpOsaAuthorizedNativeJobMonitor nativeJobMonitor) {

        String jobId = OsaUtil.getJobId(parameters.getMfpJobId());
        LIMITSDOCTYPE deviceLimits = null;
        String accountId = parameters.getUserInfo().getAccountId();

        // A tracked job pairs the user session that owns it with the job itself.
        Optional<Pair<DeviceUserSession, Job>> trackedJob = deviceSession.getTrackedJob(jobId);
        final DeviceUserSession userSessionForJob;

        if (trackedJob.isPresent()) {
            // Config seconds become milliseconds, e.g. 2.5 gives 2500; a repeat authorize within
            // that long of the tracked job's start counts as a duplicate.
            long maxTimeMillis = (long) (1000 *
                    ConfigUtil.getDeviceConfigDouble(deviceSession,
                            SharpOsaConfigOption.DUPLICATE_AUTHORIZE_SECS, extDeviceAPI));
            long timeDelta = System.currentTimeMillis() - trackedJob.get().get1().getStartTimeMillis();
            boolean duplicateAuthorize = timeDelta <= maxTimeMillis;
            logger.debug("Multiple authorize's for jobId: {}, timeDelta: {}, maxTimeMillis: {}", jobId, timeDelta, maxTimeMillis);
            // A duplicate leaves deviceLimits null so limits are worked out again below; a later
            // authorize is a restart and reuses the limits stored on the job.
            if (duplicateAuthorize) {
                logger.debug("duplicate authorize. Ignoring previous authorize");
            } else {
                logger.debug("trackedJob: {} is being restarted. Reapply limits.", jobId);
                deviceLimits = trackedJob.get().get1().getLimits();
            }
            // The owner comes from the tracked job even on a restart, so the request's account id
            // is only used to find a session for jobs not yet tracked.
            userSessionForJob = trackedJob.map(Pair::get0).orElse(null);
        } else {
            userSessionForJob = deviceSession.getUserSession(accountId).orElse(null);
        }

        deviceSession.updateActivity();

        if (deviceLimits == null) {
            // jobType and jobMode feed only the exception message.
            EMFPJOBTYPE jobType = OsaUtil.getJobType(parameters.getMfpJobId());
            String jobMode = OsaUtil.getJobMode(parameters);
            if (userSessionForJob != null) {
                // Writes limits onto the device session, which then holds the document read on the
                // next line.
                DeviceSessionUtil.applyLimitsToDeviceSession(parameters, deviceSession, userSessionForJob,
                        extDeviceAPI, escrowTransactionHandler, integratedScanJobMonitor, nativeJobMonitor);
                deviceLimits = deviceSession.getLimits();
            } else {
                // Without a user session, a tracked job's stored limits are the fallback; an
                // untracked job has nothing to fall back on and fails.
                deviceLimits =
                        trackedJob.map(pair -> {
                            logger.debug("duplicate authorize due to no loginSession. ignoring previous authorize");
                            return pair.get1().getLimits();
                        })
                                .orElseThrow(() -> new ApplicationException(
                                        String.format("No login session found for job: %s, type: %s, jobMode: %s, accountId: %s",
                                                jobId, jobType, jobMode, accountId))
                                );
            }
        }

        // Working on a copy keeps the suspended-job action out of the document held by the session
        // or job.
        LIMITSDOCTYPE modifiedLimits = cloneLimitsDoc(deviceLimits);

        // Have the device delete suspended jobs
        modifiedLimits.setActionForSuspendedJob(SUSPENDED_JOB_ACTION_DELETE);

        return modifiedLimits;
    }
}
