/*
 * Works out, for one user on one device, which copy, scan and fax functions are allowed and how
 * many pages each may use, and returns them as a ServiceLimits. generateServiceLimits first
 * fetches the user's available credit and the device's tracked functions. It then decides each
 * function by comparing that credit against the cost of one page, using the cost helpers below.
 * Only when the account is restricted and the device's job-limit option is on are the fixed -1/0
 * values replaced by page counts computed from the balance. Untracked copy, scan and fax functions
 * are always allowed, and their own limits stay -1.
 */
package com.brarorex.device.web.fujifilm.util;

import com.brarorex.device.web.fujifilm.model.ServiceLimits;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("FujiFilmServiceLimitsFactory")
public class ServiceLimitsFactory
{
    private static final Logger logger = LoggerFactory.getLogger(ServiceLimitsFactory.class);
    
    //added to the available credit before comparing it against page costs
    static final double TOLERANCE = 0.00001;
    
    private final ExtDeviceAPI extDeviceAPI;
    private final FujiFilmUtils fujiFilmUtils;
    
    @Autowired 
    public ServiceLimitsFactory (final ExtDeviceAPI extDeviceAPI, final FujiFilmUtils fujiFilmUtils)
    {
        this.extDeviceAPI = extDeviceAPI;
        this.fujiFilmUtils = fujiFilmUtils;
    }

    @Transactional
    public ServiceLimits generateServiceLimits (final long deviceId , final String username, @Nullable final Long accountId )
    {
        // accountId may be null and is passed through unchanged to every credit and cost lookup.
        AvailableCreditAndBalance creditAndBalance = extDeviceAPI.getAvailableCreditAndBalance (deviceId, username, accountId);
        double availableCredit = creditAndBalance.getAvailableCredit ();
        Set<ExtDeviceFunction> deviceFunctions = extDeviceAPI.getDeviceFunctions (deviceId);
        boolean isCopier = deviceFunctions.contains(ExtDeviceFunction.COPIER);
        boolean isScanner = deviceFunctions.contains(ExtDeviceFunction.SCANNER);
        boolean isFax = deviceFunctions.contains(ExtDeviceFunction.FAX);       
        boolean isUnrestricted = creditAndBalance.isUnrestricted ();
        // The tolerance stops rounding from blocking an exact fit: a credit of 0.30 against a page
        // cost of 0.30 gives 0.30001 > 0.30, so the strict > checks still allow the job.
        double limit = availableCredit + TOLERANCE;
              
        // Each is*Allowed call returns true for an untracked function. It never looks up a cost
        // for an unrestricted account, because the || short-circuits.
        boolean enableCopy = isCopyAllowed (isCopier, isUnrestricted, limit, deviceId, username, accountId);
        if(!isCopier)
        {
            logger.debug ("Tracking for Copy is disabled, so Copy is allowed for User '{}' with account '{}'",
                          username, accountId);
        }
        boolean enableScan = isScanAllowed(isScanner, isUnrestricted, limit, deviceId, username, accountId);
        if(!isScanner)
        {
            logger.debug ("Tracking for Scan is disabled, so Scan is allowed for User '{}' with account '{}'",
                          username, accountId);
        }
        boolean enableFax = isFaxAllowed (isFax, isUnrestricted, limit, deviceId, username, accountId);
        if(!isFax)
        {
            logger.debug ("Tracking for Fax is disabled, so Fax is allowed for User '{}' with account '{}'",
                          username, accountId);
        }
        if(!isUnrestricted)
        {
            logger.debug ("Account '{}' is restricted with balance: {}, allowed functions: Copy: {}, Scan: {}, Fax: {}", 
                          accountId , availableCredit, enableCopy, enableScan, enableFax);
        }
                
        // Print limits follow the copy decision, not a print function of their own. An enabled
        // function gets -1, the same value getJobPageLimit keeps when a page is free, and a
        // disabled one gets 0.
        int maxPrintColorPages = enableCopy ? -1 : 0;
        int maxPrintGrayScalePages = enableCopy ? -1 : 0;
        int maxCopyColorPages = enableCopy ? -1 : 0;
        int maxCopyGrayScalePages = enableCopy ? -1 : 0;
        int maxScanPages = enableScan ? -1 : 0;
        int maxFaxPages = enableFax ? -1 : 0;
        
        // Without zero-stop the -1/0 values above are returned as they are.
        if (isZeroStopEnabled (deviceId, creditAndBalance))
        {
            // A negative credit is clamped to zero, so dividing by a positive page cost can never
            // give a negative page count.
            double userBalance = Math.max (availableCredit , 0.0) ;
            logger.debug("Setting per function job limits for user '{}' with effective balance of {}",username, userBalance);

            if (enableCopy){
                maxPrintColorPages = getCopyPageLimit (userBalance, deviceId, username, false, accountId);
                maxPrintGrayScalePages = getCopyPageLimit (userBalance, deviceId, username, true, accountId);
                // Copy limits reuse the print figures only when copying is tracked; an untracked
                // copier keeps -1.
                if(isCopier) {
                    maxCopyColorPages = maxPrintColorPages;
                    maxCopyGrayScalePages = maxPrintGrayScalePages;
                }
            }
            // The isScanner and isFax checks mean getJobPageCost, which throws when no cost model
            // exists, is only reached for tracked functions.
            if (enableScan && isScanner)
                maxScanPages = getJobPageLimit (userBalance, deviceId, JobType.SCAN, username, accountId);
            if (enableFax && isFax)
                maxFaxPages = getJobPageLimit (userBalance, deviceId, JobType.FAX, username, accountId);
        }
                 
        logger.debug ("Setting copy limits on user '{}': {} color pages, {} greyscale pages",
                      username, maxCopyColorPages, maxCopyGrayScalePages );
        logger.debug ("Setting media-print limits on user '{}': {} color pages, {} greyscale pages",
                      username, maxPrintColorPages, maxPrintGrayScalePages);
        logger.debug ("Setting scan limits on user '{}': {} pages",username, maxScanPages);
        logger.debug ("Setting fax limits on user '{}': {} pages",username, maxFaxPages);
     
        return new ServiceLimits (maxCopyColorPages, maxCopyGrayScalePages, maxScanPages, maxFaxPages, maxPrintColorPages, maxPrintGrayScalePages);
    }
    
    /**
     * Prices a single page at the device's configured reference paper size and duplex setting. An
     * unset size is passed to findMatchingSize as an empty string.
     */
    double getCopierLimitReferenceCost (final long deviceId, final String username, final boolean greyscale, @Nullable final Long accountId)
    {
        PaperSizeEnum limitRefPaperSize = PaperSizeEnum.findMatchingSize (fujiFilmUtils.getDeviceConfig (deviceId , CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE).orElse (""));
        boolean limitRefDuplex = fujiFilmUtils.getDeviceConfigBoolean (deviceId , CommonConfigOption.LIMIT_REFERENCE_DUPLEX);

        logger.debug("Limit reference paper size is: '{}', duplex: {}", limitRefPaperSize, limitRefDuplex);

        return extDeviceAPI.calculatePageCost(deviceId, username, accountId, limitRefPaperSize , greyscale, limitRefDuplex);
    }
    
    /**
     * Takes the higher of the standard and volume per-page rates, so limits rest on the dearer
     * rate; for example, 0.05 and 0.04 give 0.05. Throws IllegalStateException when the API
     * returns no cost model for the job type.
     */
    double getJobPageCost (final long deviceId , final JobType jobType , final String username, @Nullable final Long accountId)
    {
        PerPageCostModel jobCostModel = extDeviceAPI.getJobCostModel(deviceId, username, accountId, jobType);
        
        return Optional.ofNullable(jobCostModel)
            .map(m -> Math.max(m.getCostPerPage() , m.getVolumeCostPerPage()))
            .orElseThrow(() -> new IllegalStateException 
                (String.format("Cannot calculate page cost for device %d - %s not tracked",deviceId, jobType)));
    }
    
    int getCopyPageLimit (double balance, final long deviceId, final String username, final boolean greyscale, @Nullable final Long accountId)
    {

        // This count is kept when a reference page costs nothing, since there is nothing to divide
        // by.
        int maxPages = 999999;
        
        double pageCost = getCopierLimitReferenceCost (deviceId, username, greyscale, accountId);

        if(pageCost > 0) {
            // The cast truncates: a balance of 2.50 at 0.30 per page gives 8.33, so 8 pages.
            maxPages = (int) (balance / pageCost);
        }

        // Colour pages drop to 0 when the user may not copy in colour, whatever the balance.
        if (!greyscale)
            maxPages = extDeviceAPI.allowColorCopying(deviceId , username) ? maxPages : 0;

        return maxPages;
    }
    
    int getJobPageLimit (double balance, final long deviceId, final JobType jobType, final String username, @Nullable final Long accountId)
    {
        // -1 is returned unchanged when a page of this job type costs nothing.
        int maxPages = -1;
        
        double pageCost = getJobPageCost (deviceId, jobType , username, accountId);
        
        if(pageCost > 0)
            maxPages = (int) (balance / pageCost);

        return maxPages;
    }
    
    /**
     * True only when the account is restricted and the FB_LOGIN_JOB_LIMITS device option is on.
     */
    boolean isZeroStopEnabled (final long deviceId , final AvailableCreditAndBalance creditAndBalance)
    {
        boolean jobLimitsEnabled = fujiFilmUtils.getDeviceConfigBoolean (deviceId, FujiFilmConfigOption.FB_LOGIN_JOB_LIMITS);

        return creditAndBalance.isRestricted() && jobLimitsEnabled;
    }
    
    private boolean isCopyAllowed (final boolean isCopier, final boolean isUnrestricted, final double limit, final long deviceId, final String username, @Nullable final Long accountId)
    {
        if(!isCopier)
            return true;
        // The copy permission is checked before any cost, so a refused user is blocked even on an
        // unrestricted account.
        if (!extDeviceAPI.allowCopying(deviceId , username))
            return false;
        // Copying is judged against the greyscale reference cost, so a user who can afford one
        // greyscale page is allowed even if colour costs more.
        return isUnrestricted || limit > getCopierLimitReferenceCost(deviceId, username, true, accountId);
    }
    
    private boolean isScanAllowed(final boolean isScanner, final boolean isUnrestricted,  final double limit, final long deviceId, final String username, @Nullable final Long accountId)
    {
        if (!isScanner)
            return true;
        
        // Same rule as for copying, but using the scan job's per-page cost.
        return isUnrestricted || limit > getJobPageCost(deviceId, JobType.SCAN, username, accountId);
    }
    
    private boolean isFaxAllowed(boolean isFax, boolean isUnrestricted,  double limit, final long deviceId, final String username, @Nullable final Long accountId)
    {
        if (!isFax)
            return true;
        
        // Same rule again, using the fax job's per-page cost.
        return isUnrestricted || limit > getJobPageCost(deviceId, JobType.FAX, username, accountId);
    }
}
