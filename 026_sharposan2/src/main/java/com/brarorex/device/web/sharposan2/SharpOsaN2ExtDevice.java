/*
 * Provides the per-device behaviour for the device types that name this class as their device
 * class. Spring creates a new instance per request because of prototype scope. It builds on
 * ExtDeviceCommon by verifying each SharpOsaN2ConfigOption, supplying host, port and timing
 * values, and deriving idle or error status from the session that SharpOsaN2Manager holds for the
 * device. It can also start an auto-setup deployment, recording the outcome in
 * autoSetupDeploymentStatusManager and reporting it through notifyDeploymentStatus. The
 * synchronized methods getAdminDetails and deploy share the instance lock.
 */
package com.brarorex.device.web.sharposan2;

import biz.papercut.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;

import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.deploy.AutoSetupDeploymentStatusManager;
import com.brarorex.server.lang.ext.device.deploy.DeploymentStatusManager;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;

import java.time.Duration;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SharpOsaN2
@Component
@Scope("prototype")
public class SharpOsaN2ExtDevice extends ExtDeviceCommon {
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ExtDevice.class);

    private final SharpOsaN2Manager sharpOsaN2Manager;
    private final ExtDeviceAPI extDeviceAPI;
    private SharpOsaN2AdminDetails adminDetails;
    /**
     * Holds the latest auto-setup task id or creation error written by deploy, and is exposed
     * through getDeploymentStatusManager.
     */
    private AutoSetupDeploymentStatusManager autoSetupDeploymentStatusManager = new AutoSetupDeploymentStatusManager();

    @Autowired
    public SharpOsaN2ExtDevice(ExtDeviceAPI extDeviceAPI, SharpOsaN2Manager sharpOsaN2Manager) {
        this.sharpOsaN2Manager = sharpOsaN2Manager;
        this.extDeviceAPI = extDeviceAPI;
        // Hands the API to the superclass so that getDeviceAPI works; the field copy is still
        // needed by getConfigKey.
        this.setDeviceAPI(extDeviceAPI);
    }

    @PostConstruct
    private void init() {
        // no-op at the moment
    }

    @PreDestroy
    private void destroy() {
        // no-op at the moment
    }

    /**
     * Checks each option against its default, choosing a check by type in the order string,
     * boolean, integer, double. Integer and double options are checked against their min and max
     * bounds as well. An option that fits none of the four types throws IllegalStateException and
     * stops the loop.
     */
    protected void readAndVerifyAdditionalConfiguration() {
        for (SharpOsaN2ConfigOption option : SharpOsaN2ConfigOption.values()) {
            String key = getConfigKey(option);
            if (option.isString()) {
                verifyConfigWithDefault(key, option.getStringDefault());
            } else if (option.isBoolean()) {
                verifyConfigWithDefault(key, option.getBooleanDefault());
            } else if (option.isInteger()) {
                verifyConfigWithDefault(key, option.getMinIntegerValue(), option.getMaxIntegerValue(),
                        option.getIntegerDefault());
            } else if (option.isDouble()) {
                verifyConfigWithDefault(key, option.getMinDoubleValue(), option.getMaxDoubleValue(),
                        option.getDoubleDefault());
            } else {
                throw new IllegalStateException(
                        String.format("Configuration option \"%s\" has an unknown type", option.name()));
            }
        }
    }

    protected void registerDevice() {
        // no-op at the moment
    }

    /**
     * Does extra work only on the first registration after staging: it clears the staged flag,
     * publishes the new deployment status, then signals a configuration change. Clearing the flag
     * first means later registrations run only the superclass logic.
     */
    @Override
    public void deviceRegistered(String ipAddress) {
        super.deviceRegistered(ipAddress);
        if (isDeviceStaged()) {
            setDeviceStaged(false);
            notifyDeploymentStatus();
            logger.debug("Device {} has been deployed.", getDeviceId());
            deviceConfigurationChanged();
        }
    }

    protected boolean isDeviceAdminRequired() {
        return false;
    }

    protected void updateDeviceRegistrationSuccessStatus() {
        // no-op at the moment
    }

    protected String getConfigKey(ExtDeviceConfigOption option) {
        // The key combines the device id with the option, as resolved by ConfigUtil through the
        // API.
        return ConfigUtil.getDeviceConfigKey(getDeviceId(), option, extDeviceAPI);
    }

    protected String getDeviceHostName() {
        return getAdminDetails().getDeviceHostName();
    }

    protected short getDevicePort() {
        // useSsl is evaluated twice, once for the port and once for the log text.
        short port = (short) (useSsl() ? SharpOsaN2ServerConstants.HTTPS_PORT : SharpOsaN2ServerConstants.HTTP_PORT);
        String formatString = useSsl() ? "Using HTTPS port {}" : "Using HTTP port {}";
        logger.debug(formatString, port);
        return port;
    }

    public long getPeriodErrorInMillis() {
        // The config value is in seconds: "30" gives 30000 ms. A value that is not a number makes
        // Long.parseLong throw NumberFormatException.
        return Duration.ofSeconds(Long.parseLong(getConfig(SharpOsaN2ConfigOption.PERIOD_ERROR))).toMillis();
    }

    public long getPeriodPingInMillis() {
        return Duration.ofSeconds(Long.parseLong(getConfig(SharpOsaN2ConfigOption.PERIOD_PING))).toMillis();
    }

    protected DeviceRegistration getRegistration() {
        // Wraps a single cleanup registration that receives this device and the manager.
        return new CompositeDeviceRegistration(Collections.singletonList(
                new SharpOsaN2CleanupRegistration(this, sharpOsaN2Manager)));
    }

    public void setDeviceConfig(String key, @Nullable String value) {
        getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    @Override
    protected void updateDeviceIdleStatus() {
        // An error is set only when the manager has a session for this device id and that session
        // reports an error. When there is no session or no error, the superclass idle logic runs
        // instead.
        sharpOsaN2Manager.getDeviceSessionByPapercutId(getDeviceId())
                .flatMap(sharpOsaN2Manager::getDeviceErrorStatus)
                .ifPresentOrElse(this::setDeviceError, this::defaultUpdateDeviceIdleStatus);
    }

    /**
     * Synchronized to ensure one-shot writing into adminDetails.
     */
    private synchronized SharpOsaN2AdminDetails getAdminDetails() {
        // Built on the first call and never reset here, so a later change to "system.hostname"
        // does not reach getDeviceHostName on this instance.
        if (adminDetails == null) {
            String deviceHostname = getConfig("system.hostname");
            adminDetails = new SharpOsaN2AdminDetails(getDeviceId(), deviceHostname);
        }

        return adminDetails;
    }

    private void setDeviceError(String errorMessage) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), errorMessage);
    }

    private void defaultUpdateDeviceIdleStatus() {
        super.updateDeviceIdleStatus();
    }

    /**
     * Reads the admin credentials from config and starts auto-setup, passing
     * notifyDeploymentStatus so progress updates are pushed back. Because the method is
     * synchronized and getAdminDetails takes the same lock, the nested call through
     * getDeviceHostName re-enters that lock rather than blocking.
     */
    public synchronized void deploy() {
        logger.debug("Deploying device {}.", getDeviceId());
        String adminUser = getConfig("ext-device.admin.username");
        String adminPass = getConfig("ext-device.admin.password");
        try {
            String latestAutoSetupTaskId = getDeviceAPI().deployDeviceByAutoSetup(
                    new SharpAutoSetupParams(
                            getDeviceAPI().getRegisteredDeviceType(getDeviceId()).getDisplayName(),
                            getDeviceName(),
                            getDeviceHostName(),
                            adminUser,
                            adminPass,
                            getDeviceAPI().getDeviceSiteServerUuid(getDeviceId()),
                            true,
                            true,
                            true
                    ),
                    this::notifyDeploymentStatus);
            // Clears any earlier creation error before recording the new task id, so a past
            // failure is not reported next to a running task.
            autoSetupDeploymentStatusManager.setAutoSetupCreationError(null);
            autoSetupDeploymentStatusManager.setLatestAutoSetupTaskId(latestAutoSetupTaskId);
        } catch (Exception e) {
            logger.error("Failed to begin deploying device via autosetup", e);
            // Any exception, including one raised while building the parameters, is stored as its
            // localized message and no task id is recorded.
            autoSetupDeploymentStatusManager.setAutoSetupCreationError(e.getLocalizedMessage());
        } finally {
            // Runs on success and on failure alike, so the status published always reflects this
            // attempt.
            notifyDeploymentStatus();
        }
    }

    public DeploymentStatusManager getDeploymentStatusManager() {
        return this.autoSetupDeploymentStatusManager;
    }
}
