package com.brarorex.device.web.fujixerox.job;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.brarorex.device.web.fujixerox.FujiXeroxApeosPortVIExtDevice;
import com.brarorex.device.web.fujixerox.soap.SoapOutbound;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.service.TransactionHelper;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component for resetting and retrieving the log retrieval state.
 */
@Component
public class LogRetrievalStateHandler {
    private static final Logger logger = LoggerFactory.getLogger(LogRetrievalStateHandler.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public LogRetrievalStateHandler(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Reset the log retrieval state to start reading new logs.
     *
     * @param device the initiating device
     * @param soapDevice the device discovery.
     * @param logStatus the last job status to reset the tracking state from.
     */
    public LogRetrievalState resetState(FujiXeroxApeosPortVIExtDevice device,
                                        @Nullable SoapOutbound soapDevice,
                                        @Nullable FujiXeroxJobLogStatus logStatus) {
        // Device info and log status must be given together or both omitted. Supplying only one
        // throws IllegalArgumentException.
        Preconditions.checkArgument(
                (soapDevice == null && logStatus == null) || (soapDevice != null && logStatus != null),
                "dev info or log status must both be provided");

        String deviceUID = null;
        if (soapDevice != null) {
            deviceUID = soapDevice.getDeviceUid();
        }

        logger.debug("Reset log state. Device UID: {}, Log Status: {}", deviceUID, logStatus);

        // Without device info the state stays blank and is saved as empty strings. The next load
        // then finds a blank identifier and resets again.
        LogRetrievalState state = new LogRetrievalState();
        if (deviceUID != null) {
            state.setLastDeviceUniqueIdentifier(deviceUID);
            state.setLastLogNo(logStatus.getLastLogFileNumber());
            state.setLastJobNo(logStatus.getLastJobNo());
            // Active job IDs tracked against an earlier device state are dropped, so tracking
            // restarts from the given log status.
            state.getActiveJobIds().clear();
        }

        // The reset state is persisted immediately so the new starting point is what the next load
        // sees.
        saveState(device, state);
        return state;
    }

    /**
     * Reset the log retrieval state to start reading new logs.
     *
     * @param device the initiating device
     */
    public LogRetrievalState resetState(FujiXeroxApeosPortVIExtDevice device) {
        return resetState(device, null, null);
    }

    /**
     * Retrieves the saved state from the device. If no state was found, a new one is created.
     *
     * @param device the device to get the state for
     * @param api the backing device API
     * @return the saved or new log state.
     */
    public LogRetrievalState getLogRetrievalState(FujiXeroxApeosPortVIExtDevice device, ExtDeviceAPI api) {
        // Fields are read in order: identifier, last log number, last job ID. If any of them is
        // blank, or the log number does not parse, the whole saved state is discarded and replaced
        // by a blank, saved reset. Active job IDs are optional.
        LogRetrievalState state = new LogRetrievalState();
        String s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_DEVICE_IDENTIFIER));
        if (StringUtils.isBlank(s)) {
            logger.debug("No device serial/identifier - no previous log download state");
            return resetState(device);
        }
        state.setLastDeviceUniqueIdentifier(s);

        s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_LAST_LOG_NO));
        if (StringUtils.isBlank(s)) {
            logger.debug("No device last log number - no previous log download state");
            return resetState(device);
        }

        // Ints.tryParse yields null for non-numeric or out-of-range text, such as "abc" or
        // "3000000000", and that forces a reset.
        state.setLastLogNo(Ints.tryParse(s));
        if (!state.getLastLogNo().isPresent()) {
            logger.debug("Invalid log number: {}, reset.", s);
            return resetState(device);
        }

        s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_LAST_JOB_ID));
        if (StringUtils.isBlank(s)) {
            logger.debug("No device last log id - no previous log download state");
            return resetState(device);
        }

        state.setLastJobNo(s);

        s = api.getDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_ACTIVE_JOB_IDS));
        if (StringUtils.isNotBlank(s)) {
            // StringUtils.split drops empty tokens and trimToNull drops whitespace-only ones, so
            // "a, ,b" loads as a and b.
            String[] activeJobIds = StringUtils.split(s, ",");
            for (String activeJobId : activeJobIds) {
                activeJobId = StringUtils.trimToNull(activeJobId);
                if (activeJobId != null) {
                    state.addActiveJobId(activeJobId);
                }
            }
        }

        logger.debug("Loaded log state: {}", state);
        return state;
    }

    /**
     * Retrieves the saved state from the device. If no state was found, a new one is created.
     *
     * @param device the device to get the state for
     * @return the saved or new log state.
     */
    public LogRetrievalState loadState(FujiXeroxApeosPortVIExtDevice device) {
        ExtDeviceAPI api = device.getDeviceAPI();
        TransactionHelper txnHelper = (TransactionHelper) api.getService("transactionHelper");
        // The config reads, and any reset write, run inside one transaction.
        return txnHelper.runInTransaction(() -> getLogRetrievalState(device, api));
    }

    /**
     * Save the log state to the device.
     *
     * @param device the device to save the state to.
     */
    public void saveState(FujiXeroxApeosPortVIExtDevice device, LogRetrievalState state) {
        logger.debug("Save state: {}", state);


        // The four config keys are written in a single transaction so they are stored together.
        TransactionHelper txnHelper = (TransactionHelper) extDeviceAPI.getService("transactionHelper");
        txnHelper.runInTransaction(() -> {
            extDeviceAPI.setDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_DEVICE_IDENTIFIER),
                    StringUtils.trimToEmpty(state.getLastDeviceUniqueIdentifier()));

            // An absent log number is written as "", which loading treats as missing and answers
            // with a reset.
            extDeviceAPI.setDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_LAST_LOG_NO),
                    state.getLastLogNo().map(String::valueOf).orElse(""));

            extDeviceAPI.setDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_LAST_JOB_ID),
                    state.getLastJobNoStr().map(StringUtils::trimToEmpty).orElse(""));

            // IDs are joined with commas to match the split on load. An ID that itself contains a
            // comma would load back as two IDs.
            extDeviceAPI.setDeviceConfig(device.getDeviceId(), device.getConfigKey(FujiXeroxConfigOption.FX_LOGS_ACTIVE_JOB_IDS),
                    StringUtils.join(state.getActiveJobIds(), ","));
        });
    }
}
