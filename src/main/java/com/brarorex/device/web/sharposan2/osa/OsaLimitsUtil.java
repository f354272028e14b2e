/*
 * Builds and adjusts the page limits sent to the device for an authorize request. getJobLimits
 * picks a limits document: either the one stored with a tracked job, or the one the device session
 * holds after DeviceSessionUtil applies the user's limits. It then returns a copy with the
 * suspended-job action set. applyDeviceLimits first raises every limit to MAXIMUM_LIMIT_VALUE and
 * then lowers colour-mode limits per category from the given page counts, while
 * disableAllDeviceLimits zeroes them all. The clone, setter and limitsToString methods all walk
 * the same three-level nesting of category, property and limit.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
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
     * Value written to mean no limit; it is used when a configured maximum is negative, and it is
     * kept by any limit the colour-mode rules do not match.
     */
    public static final int MAXIMUM_LIMIT_VALUE = 99999999;
    public static final int MINIMUM_LIMIT_VALUE = 0;
    private static final Logger logger = LoggerFactory.getLogger(OsaLimitsUtil.class);
    
    /**
     * getJobLimits writes this onto every limits document it returns, as the action for suspended
     * jobs.
     */
    private static final String SUSPENDED_JOB_ACTION_DELETE = "DELETE";
    
    private OsaLimitsUtil() {
        // static utility class
    }
    
    /**
     * Copies only sysName and value into a new limit, so setting a value on the copy leaves the
     * source limit unchanged.
     */
    public static LIMITTYPE cloneLimit(final LIMITTYPE limit){
        LIMITTYPE clonedLimit = new LIMITTYPE();
        clonedLimit.setSysName(limit.getSysName());
        clonedLimit.setValue(limit.getValue());
        return clonedLimit;
    }
    
    /**
     * Copies the limit list element by element through cloneLimit, so adding to or editing the
     * copy's list does not alter the source property.
     */
    public static PROPERTYLIMITTYPE clonePropertyLimit(final PROPERTYLIMITTYPE propertyLimit){
        PROPERTYLIMITTYPE clonedPropertyLimit = new PROPERTYLIMITTYPE();
        clonedPropertyLimit.setSysName(propertyLimit.getSysName());
        for(LIMITTYPE limit : propertyLimit.getLimit()){
            clonedPropertyLimit.getLimit().add(cloneLimit(limit));
        }
        return clonedPropertyLimit;
    }
    
    public static LIMITSTYPE cloneLimits(final LIMITSTYPE limits){
        LIMITSTYPE clonedLimitsType = new LIMITSTYPE();
        clonedLimitsType.setSysName(limits.getSysName());
        for(PROPERTYLIMITTYPE propertyLimit : limits.getProperty()){
            clonedLimitsType.getProperty().add(clonePropertyLimit(propertyLimit));
        }
        return clonedLimitsType;
    }
    
    /**
     * Only the limits list is copied; getJobLimits sets the suspended-job action on the copy
     * afterwards, which keeps the stored session or job document untouched.
     */
    public static LIMITSDOCTYPE cloneLimitsDoc(final LIMITSDOCTYPE limitsDocType) {
        LIMITSDOCTYPE clonedLimits = new LIMITSDOCTYPE();
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            clonedLimits.getLimits().add(cloneLimits(limits));
        }
        return clonedLimits;
    }
    
    /**
     * Writes MAXIMUM_LIMIT_VALUE into every limit, whatever its category or property.
     */
    public static void setMaxLimits(final LIMITSDOCTYPE limitsDocType){
        for(LIMITSTYPE limits : limitsDocType.getLimits()){
            for(PROPERTYLIMITTYPE propertyLimit : limits.getProperty()){
                for(LIMITTYPE limit : propertyLimit.getLimit()){
                    limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
                }
            }
        }
    }//setMaxLimits
    
    /**
     * Produces one line per limit with category, property, limit name and value, each ended by the
     * platform line separator from %n; a document with no limits yields an empty string.
     */
    public static String limitsToString(final LIMITSDOCTYPE limitsDoc){
        StringBuilder builder = new StringBuilder();
        for(LIMITSTYPE limits : limitsDoc.getLimits()){
            for(PROPERTYLIMITTYPE propertyLimit : limits.getProperty()){
                for(LIMITTYPE limit : propertyLimit.getLimit()){
                    builder.append(String.format("LIMITS: %s, PROPERTY: %s, LIMIT: %s = %s %n", limits.getSysName(), propertyLimit.getSysName(), limit.getSysName(), limit.getValue()));
                }
            }
        }//for
        return builder.toString();
    }
    
    /**
     * A negative maximum means no limit for that kind of job.
     */
    public static void applyDeviceLimits(final LIMITSDOCTYPE limitsDocType, 
                                           final int maxCopyColour, final int maxCopyGrayscale, final int maxScan, final int maxFax) {
        
        // Resetting everything to the maximum first means that limits the per-category rules skip,
        // such as non-colour-mode properties or other categories, end up unlimited rather than
        // keeping earlier values.
        setMaxLimits(limitsDocType);
        for(LIMITSTYPE limits : limitsDocType.getLimits()){
            for(PROPERTYLIMITTYPE propertyLimit : limits.getProperty()){
                for(LIMITTYPE limit : propertyLimit.getLimit()){
                    applyDevicePageLimits(limits, propertyLimit, limit, maxCopyColour, maxCopyGrayscale, maxScan, maxFax);
                }
            }
        }    
    }
    
    /**
     * Only limits under the colour-mode property are changed. Copy and print categories share the
     * copy maxima, with grayscale passed first. Scan and fax use one value for both the colour and
     * non-colour limits, and a limit in any other category keeps the maximum set earlier.
     */
    private static void applyDevicePageLimits(final LIMITSTYPE limits,
                                              final PROPERTYLIMITTYPE propertyLimit, 
                                              final LIMITTYPE limit,
                                               final int maxCopyColour, final int maxCopyGrayscale,
                                               final int maxScan, final int maxFax) {

        if ((OsaLimitCategory.isCopy(limits) || OsaLimitCategory.isPrint(limits)) 
                && OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
            
            applyPageLimits(maxCopyGrayscale, maxCopyColour, limit);
            
        } else if (OsaLimitCategory.isScan(limits) 
                && OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
            
            applyPageLimits(maxScan, maxScan, limit);
            
        } else if (OsaLimitCategory.isFax(limits) 
                && OsaProperty.COLOR_MODE.isNameMatch(propertyLimit.getSysName())) {
            
            applyPageLimits(maxFax, maxFax, limit);
        }
    }

    /**
     * Example: maxGrayscale 50 and maxColour -1 give a non-colour limit of 50 and a colour limit
     * of 99999999. isNotColor is tested before isColor, and a limit name matched by neither is
     * left as it was.
     */
    private static void applyPageLimits(final int maxGrayscale, final int maxColour, final LIMITTYPE limit) {
        
        if (OsaColorSetting.isNotColor(limit.getSysName())) {
            if (maxGrayscale < 0) {
                limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
            } else {
                limit.setValue(BigInteger.valueOf(maxGrayscale));
            }

        } else if (OsaColorSetting.isColor(limit.getSysName())) {
            if (maxColour < 0) {
                limit.setValue(BigInteger.valueOf(MAXIMUM_LIMIT_VALUE));
            } else {
                limit.setValue(BigInteger.valueOf(maxColour));
            }
        }
    }
    /**
     * Set all limits to 0.
     */
    public static void disableAllDeviceLimits(final LIMITSDOCTYPE limitsDocType) {
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    limit.setValue(BigInteger.valueOf(MINIMUM_LIMIT_VALUE));
                }
            }
        }
    }
    
    /**
     * Returns a fresh copy of the limits for the requested job, choosing the source by whether the
     * device session already tracks that job; throws ApplicationException when there is neither a
     * user session nor a tracked job.
     */
    public static LIMITSDOCTYPE getJobLimits(
            final OsaAuthorizeRequest parameters,
            final DeviceSession deviceSession,
            final ExtDeviceAPI extDeviceAPI,
            final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
            final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedScanJobMonitor,
            final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
        final String jobId = OsaUtil.getJobId(parameters.getMfpJobId());
        LIMITSDOCTYPE deviceLimits = null;
        final String accountId = parameters.getUserInfo().getAccountId();

        Optional<Pair<DeviceUserSession, Job>> trackedJob = deviceSession.getTrackedJob(jobId);
        DeviceUserSession userSessionForJob = null;
        if ( trackedJob.isPresent() ) {
            // The configured window is in seconds and is converted to milliseconds, so for example
            // 2.5 becomes 2500.
            long maxDuplicateAllowedMillis = (long) (ConfigUtil.getDeviceConfigDouble(deviceSession, SharpOsaN2ConfigOption.DUPLICATE_AUTHORIZE_SECS, extDeviceAPI) * 1000d);
            long duplicateJobTimeDelta = System.currentTimeMillis() - trackedJob.get().get1().getStartTimeMillis();
            // Example: a job started 1800 ms ago with a 2500 ms window counts as a duplicate, so
            // deviceLimits stays null and the limits are rebuilt below. At 3000 ms the job is
            // treated as restarted and its stored limits are reused.
            boolean isDuplicateAuthorizationRequest = (duplicateJobTimeDelta <= maxDuplicateAllowedMillis);

            logger.debug("Multiple authorize's for jobId: {}, timeDelta: {}, maxTimeMillis: {}", jobId, duplicateJobTimeDelta, maxDuplicateAllowedMillis);
            if (isDuplicateAuthorizationRequest) {
                logger.debug("duplicate authorize. Ignoring previous authorize");
            } else {
              logger.debug("trackedJob: {} is being restarted. Reapply limits.", jobId);
              deviceLimits = trackedJob.get().get1().getLimits();
            }

            // The tracked pair's session is used in both branches, so a duplicate request rebuilds
            // limits against the session that owns the job, not one looked up by account id.
            userSessionForJob = trackedJob.map(Pair::get0).orElse(null);
        } else {
            // An untracked job is matched to a session through the account id in the request.
            userSessionForJob = deviceSession.getUserSession(accountId).orElse(null);
        }

        deviceSession.updateActivity();

        if ( deviceLimits == null ) {
            final EMFPJOBTYPE jobType = OsaUtil.getJobType(parameters.getMfpJobId());
            final String jobMode = OsaUtil.getJobMode(parameters);

            if ( userSessionForJob != null ) {
                // deviceSession.getLimits is read only after this call, which receives the device
                // session to apply the user's limits to.
                DeviceSessionUtil.applyLimitsToDeviceSession(parameters, deviceSession, userSessionForJob, extDeviceAPI, escrowTransactionHandler, integratedScanJobMonitor, nativeJobMonitor);

                deviceLimits = deviceSession.getLimits();
            } else {

                // With no user session, a tracked job's stored limits are the fallback; an
                // untracked job with no session has no source of limits, so the request fails.
                deviceLimits = trackedJob.map(pair -> {
                    logger.debug("duplicate authorize due to no loginSession. ignoring previous authorize");
                    return pair.get1().getLimits();
                }).orElseThrow(() -> new ApplicationException(
                String.format("No login session found for job: %s, type: %s, jobMode: %s, accountId: %s", jobId, jobType, jobMode, accountId)
                        ));


            }


        }

        // The copy, not the stored document, gets the suspended-job action, so neither this setter
        // nor the caller changes the session or job limits.
        final LIMITSDOCTYPE modifiedLimits = OsaLimitsUtil.cloneLimitsDoc(deviceLimits);
        modifiedLimits.setActionForSuspendedJob(SUSPENDED_JOB_ACTION_DELETE);
        return modifiedLimits;
    }
}
