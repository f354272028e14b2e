/*
 * Loads, resets and saves a LogRetrievalState as four device configuration values: device
 * identifier, last log number, last job id and comma-separated active job ids.
 * getLogRetrievalState reads them in that order and falls back to resetState, which also saves, as
 * soon as one of the first three is blank or the log number is not an integer. loadState wraps
 * that read in a transaction. saveState writes all four values inside a transaction from the
 * "transactionHelper" service and uses empty strings for absent values, which the reader then
 * treats as blank.
 */
package com.brarorex.device.web.fujifilm.job;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.brarorex.device.web.fujifilm.FujiFilmExtDevice;
import com.brarorex.device.web.fujifilm.soap.SoapOutbound;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.service.TransactionHelper;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FujiFilmLogRetrievalStateHandler")
public class LogRetrievalStateHandler
{
    private static final Logger logger = LoggerFactory.getLogger(LogRetrievalStateHandler.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public LogRetrievalStateHandler(final ExtDeviceAPI extDeviceAPI)
    {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Initialize the log retrieval state to point to device's log position
     *
     * @return a new state object
     */
    public LogRetrievalState resetState(final FujiFilmExtDevice device, @Nullable final SoapOutbound soapDevice,
        @Nullable final FujiFilmJobLogStatus logStatus)
    {
        // lastLogNo and soapDevice must be specified together - otherwise neither
        Preconditions.checkArgument((soapDevice == null && logStatus == null) ||
            (soapDevice != null && logStatus != null), "dev info or log status must both be provided");

        // Passing only one of soapDevice and logStatus throws IllegalArgumentException. When both
        // are given, the new state takes the device's UID and current log and job numbers. When
        // neither is given, or the device reports no UID, the state stays blank.
        String deviceUID = null;
        if (soapDevice != null)
        {
            deviceUID = soapDevice.getDeviceUid();
        }

        logger.debug("Reset log state. Device UID: {}, Log Status: {}", deviceUID, logStatus);
        LogRetrievalState state = new LogRetrievalState();

        if (deviceUID != null)
        {
            state.setLastDeviceUniqueIdentifier(deviceUID);
            state.setLastLogNo(logStatus.getLastLogFileNumber());
            state.setLastJobNo(logStatus.getLastJobNo());
            state.getActiveJobIds().clear();
        }

        // The reset state is saved before it is returned, so a blank reset overwrites whatever was
        // stored for the device.
        saveState(device, state);

        return state;
    }

    public LogRetrievalState resetState(final FujiFilmExtDevice device)
    {
        return resetState(device, null, null);
    }

    public LogRetrievalState getLogRetrievalState(final FujiFilmExtDevice device, final ExtDeviceAPI api)
    {
        // Reads go through the api argument, while the save inside resetState uses the injected
        // extDeviceAPI.
        LogRetrievalState state = new LogRetrievalState();
        String s;

        // previous device identifier for which state was saved
        s = api.getDeviceConfig(device.getDeviceId(),
            device.getConfigKey(FujiFilmConfigOption.FB_LOGS_DEVICE_IDENTIFIER));

        if (StringUtils.isBlank(s))
        {
            logger.debug("No device serial/identifier - no previous log download state");
            // An incomplete stored position is discarded as a whole and never partly loaded.
            return resetState(device);
        }

        state.setLastDeviceUniqueIdentifier(s);

        // last log retrieved
        s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiFilmConfigOption.FB_LOGS_LAST_LOG_NO));

        if (StringUtils.isBlank(s))
        {
            logger.debug("No device last log number - no previous log download state");
            return resetState(device);
        }

        // tryParse returns null for text such as "abc" or for a number beyond the int range, which
        // leaves lastLogNo empty and triggers the reset below.
        state.setLastLogNo(Ints.tryParse(s));

        if (state.getLastLogNo().isEmpty())
        {
            logger.debug("Invalid log number: {}, reset.", s);
            return resetState(device);
        }

        // last job id within last log processed
        s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiFilmConfigOption.FB_LOGS_LAST_JOB_ID));

        if (StringUtils.isBlank(s))
        {
            logger.debug("No device last log id - no previous log download state");
            return resetState(device);
        }
        else
        {
            state.setLastJobNo(s);
        }

        // Active job ids are optional, and a blank value means none. For example, " 5, ,7" splits
        // into " 5", " " and "7"; after trimming and dropping blanks, only 5 and 7 are added.
        s = api.getDeviceConfig(device.getDeviceId(),
            device.getConfigKey(FujiFilmConfigOption.FB_LOGS_ACTIVE_JOB_IDS));

        if (StringUtils.isNotBlank(s))
        {
            String[] activeJobIds = StringUtils.split(s, ",");

            for (String activeJobId : activeJobIds)
            {
                activeJobId = StringUtils.trimToNull(activeJobId);

                if (activeJobId != null)
                {
                    state.addActiveJobId(activeJobId);
                }
            }
        }

        logger.debug("Loaded log state: {}", state);

        return state;
    }

    /**
     * Resume state from DB of device connection if available
     *
     * @return the loaded state, or a reset state if nothing was previously saved
     */
    public LogRetrievalState loadState(final FujiFilmExtDevice device)
    {
        final ExtDeviceAPI api = device.getDeviceAPI();
        // The transaction helper comes from the device's own API here, not from the injected one
        // that saveState uses.
        final TransactionHelper txnHelper = (TransactionHelper) api.getService("transactionHelper");

        // The cast to InTxnRunnable picks the helper's value-returning overload, and its result is
        // cast back to the loaded state.
        return (LogRetrievalState) txnHelper.runInTransaction(
            (TransactionHelper.InTxnRunnable) () -> getLogRetrievalState(device, api));
    }

    public void saveState(final FujiFilmExtDevice device, final LogRetrievalState state)
    {
        logger.debug("Save state: {}", state);

        final TransactionHelper txnHelper = (TransactionHelper) extDeviceAPI.getService("transactionHelper");

        // All four values are set inside one runInTransaction call. For example, lastLogNo 120 is
        // written as "120", while an absent value is written as "", which getLogRetrievalState
        // then treats as no saved state.
        txnHelper.runInTransaction((Runnable) () -> {
            // previous device identifier for which state was saved
            extDeviceAPI.setDeviceConfig(device.getDeviceId(),
                device.getConfigKey(FujiFilmConfigOption.FB_LOGS_DEVICE_IDENTIFIER),
                StringUtils.trimToEmpty(state.getLastDeviceUniqueIdentifier()));

            // last log retrieved
            extDeviceAPI.setDeviceConfig(device.getDeviceId(),
                device.getConfigKey(FujiFilmConfigOption.FB_LOGS_LAST_LOG_NO),
                state.getLastLogNo().map(String::valueOf).orElse(""));

            // last job id within last log processed
            extDeviceAPI.setDeviceConfig(device.getDeviceId(),
                device.getConfigKey(FujiFilmConfigOption.FB_LOGS_LAST_JOB_ID),
                state.getLastJobNoStr().map(StringUtils::trimToEmpty).orElse(""));

            // active job ids as comma separated values
            extDeviceAPI.setDeviceConfig(device.getDeviceId(),
                device.getConfigKey(FujiFilmConfigOption.FB_LOGS_ACTIVE_JOB_IDS),
                StringUtils.join(state.getActiveJobIds(), ","));
        });
    }
}
