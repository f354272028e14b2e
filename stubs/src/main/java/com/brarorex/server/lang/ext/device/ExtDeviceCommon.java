/*
 * Stands in for the host application server: helpers for device configuration values, and the
 * base of the devices the host drives through registration, a periodic task and a status check
 * (see the lifecycle section).
 */
package com.brarorex.server.lang.ext.device;

import biz.papercut.pcng.util.ApplicationException;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExtDeviceCommon extends DeployableExtDevice {

    /** The value a configuration option holds while it is left at its default. */
    public static final String DEFAULT_VALUE = "DEFAULT";

    protected ExtDeviceCommon() {
    }

    public static boolean isNotBlankOrDefault(@Nullable String value) {
        return value != null && !value.isBlank() && !DEFAULT_VALUE.equalsIgnoreCase(value.trim());
    }

    // --- lifecycle ---
    // The host runs execute() on the device's thread: registration onto the printer
    // (registerDevice), then the periodic task at the delay it returns and the status check
    // (verifyDeviceStatus) at the ping period, each failure reported as the device's status and
    // retried after the error period; a device that is being removed unregisters (unregisterDevice).

    private static final Logger lifecycleLogger = LoggerFactory.getLogger(ExtDeviceCommon.class);

    /** Device config key: "Y" when the host talks to the printer over SSL. */
    public static final String USE_SSL_KEY = "system.use-ssl";

    private static final int STATUS_CHECK_TIMEOUT_MILLIS = 5000;

    private volatile boolean registered;
    private volatile boolean registrationError;
    private volatile boolean reregistrationRequested;
    private volatile boolean beingDeleted;

    public static boolean isBlankOrDefault(@Nullable String value) {
        return !isNotBlankOrDefault(value);
    }

    /** The time in the pattern, e.g. "hh:mm:ss a" gives "01:06:00 PM". */
    protected static String formatTime(LocalDateTime time, String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    // ----- configuration -----

    /** The device config key of an option (each module has its own namespace). */
    protected abstract String getConfigKey(ExtDeviceConfigOption option);

    /** Checks the configuration every device needs, then the module's own (readAndVerifyAdditionalConfiguration). */
    @Override
    public void readAndVerifyConfiguration() {
        if (getConfig("system.hostname").isBlank()) {
            throw new ApplicationException("No network address (system.hostname) set for device " + getFullDeviceName());
        }
        if (isDeviceAdminRequired() && getConfig("ext-device.admin.username").isBlank()) {
            throw new ApplicationException("No device administrator (ext-device.admin.username) set for device "
                    + getFullDeviceName());
        }
        readAndVerifyAdditionalConfiguration();
    }

    protected void readAndVerifyAdditionalConfiguration() {
    }

    /** Whether the host needs the printer's administrator login to set it up. */
    protected boolean isDeviceAdminRequired() {
        return true;
    }

    protected String getConfig(String key) {
        return getDeviceAPI().getDeviceConfig(getDeviceId(), key);
    }

    protected String getConfig(ExtDeviceConfigOption option) {
        return getConfig(getConfigKey(option));
    }

    protected int getConfigInt(ExtDeviceConfigOption option) {
        String value = getConfig(option);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApplicationException("Config " + getConfigKey(option) + " of device " + getFullDeviceName()
                    + " is not a number: " + value);
        }
    }

    protected boolean getConfigBoolean(String key) {
        return isTrue(getConfig(key));
    }

    protected boolean getConfigBoolean(ExtDeviceConfigOption option) {
        return getConfigBoolean(getConfigKey(option));
    }

    /** The option as a flag; the default while it is blank or "DEFAULT". */
    protected boolean getConfigBoolean(ExtDeviceConfigOption option, boolean defaultValue) {
        String value = getConfig(option);
        return isBlankOrDefault(value) ? defaultValue : isTrue(value);
    }

    /** The option's value when it is the default or one of the allowed values; else the default. */
    protected String getConfigWithDefault(ExtDeviceConfigOption option, String defaultValue, String... allowedValues) {
        String value = getConfig(option).trim();
        if (value.equalsIgnoreCase(defaultValue)) {
            return value;
        }
        for (String allowed : allowedValues) {
            if (value.equalsIgnoreCase(allowed)) {
                return value;
            }
        }
        return defaultValue;
    }

    private static boolean isTrue(@Nullable String value) {
        return value != null && ("Y".equalsIgnoreCase(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    /** Sets the key to the default while it is blank; returns the value it has then. */
    protected String verifyConfigWithDefault(String key, String defaultValue) {
        String value = getConfig(key);
        if (value.isBlank()) {
            setConfig(key, defaultValue);
            return defaultValue;
        }
        return value;
    }

    /** A flag is stored as "Y" or "N". */
    protected boolean verifyConfigWithDefault(String key, boolean defaultValue) {
        return isTrue(verifyConfigWithDefault(key, defaultValue ? "Y" : "N"));
    }

    /** A whole number between minimum and maximum; throws when the value set is not one. */
    protected int verifyConfigWithDefault(String key, int minimum, int maximum, int defaultValue) {
        String value = verifyConfigWithDefault(key, String.valueOf(defaultValue));
        int number;
        try {
            number = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApplicationException("Config " + key + " of device " + getFullDeviceName() + " is not a number: " + value);
        }
        checkRange(key, number, minimum, maximum);
        return number;
    }

    protected double verifyConfigWithDefault(String key, double minimum, double maximum, double defaultValue) {
        String value = verifyConfigWithDefault(key, String.valueOf(defaultValue));
        double number;
        try {
            number = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new ApplicationException("Config " + key + " of device " + getFullDeviceName() + " is not a number: " + value);
        }
        checkRange(key, number, minimum, maximum);
        return number;
    }

    private void checkRange(String key, double number, double minimum, double maximum) {
        if (number < minimum || number > maximum) {
            throw new ApplicationException("Config " + key + " of device " + getFullDeviceName() + " must be between "
                    + minimum + " and " + maximum + ", is " + number);
        }
    }

    private void setConfig(String key, String value) {
        getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    // ----- the printer -----

    protected abstract String getDeviceHostName();

    protected abstract short getDevicePort();

    protected boolean useSsl() {
        return getConfigBoolean(USE_SSL_KEY);
    }

    /** The server as the printer reaches it: https on the SSL port when asked for and one is set, else http. */
    protected String serverBaseUrl(boolean secure) {
        String address = getDeviceAPI().getServerNetworkAddress();
        int sslPort = getDeviceAPI().getServerSslPort();
        if (secure && sslPort > 0) {
            return "https://" + address + ":" + sslPort;
        }
        return "http://" + address + ":" + getDeviceAPI().getServerConfig("server.port",
                String.valueOf(Integer.getInteger("backend.port", 8080)));
    }

    public String serverBaseUrl() {
        return serverBaseUrl(useSsl());
    }

    // ----- periods -----

    /** How often the status is checked (and, by default, the periodic task runs). */
    public long getPeriodPingInMillis() {
        return getConfigInt(CommonConfigOption.PERIOD_PING) * 1000L;
    }

    /** How long to wait before trying again after a failure. */
    public long getPeriodErrorInMillis() {
        return getConfigInt(CommonConfigOption.PERIOD_ERROR) * 1000L;
    }

    // ----- registration, periodic task, status check -----

    /** What registers the integration on the printer (and removes it). */
    protected abstract DeviceRegistration getRegistration();

    protected void registerDevice() throws Exception {
        getRegistration().setup();
    }

    protected void unregisterDevice() throws Exception {
        DeviceRegistration registration = getRegistration();
        if (registration != null) {
            registration.cleanup();
        }
    }

    /** Whether a registration that is due is to wait (e.g. while a user is at the device). */
    protected boolean isSkipRegisterDevice() {
        return false;
    }

    /** The device's periodic work; returns the time until it is to run again. */
    protected long executePeriodicTask() {
        return getPeriodPingInMillis();
    }

    /**
     * Checks that the printer answers: a connection to its address and port (a port the system
     * property "printer.port-map", e.g. "443=20443,80=20080", maps is replaced, as on all the
     * host's connections to printers).
     */
    protected void verifyDeviceStatus() throws Exception {
        String host = getDeviceHostName();
        int port = Short.toUnsignedInt(getDevicePort());
        for (String pair : System.getProperty("printer.port-map", "").split(",")) {
            String[] ports = pair.split("=");
            if (ports.length == 2 && ports[0].trim().equals(String.valueOf(port))) {
                port = Integer.parseInt(ports[1].trim());
                break;
            }
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), STATUS_CHECK_TIMEOUT_MILLIS);
        } catch (IOException e) {
            ConnectException failure = new ConnectException("Device " + host + ":" + port + " does not answer: "
                    + e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    /** Whether the host charges jobs of the type done at the device (the device function is tracked). */
    public boolean isJobTrackingEnabled(JobType jobType) {
        ExtDeviceFunction function = switch (jobType) {
            case COPY -> ExtDeviceFunction.COPIER;
            case SCAN -> ExtDeviceFunction.SCANNER;
            case FAX -> ExtDeviceFunction.FAX;
        };
        return getDeviceAPI().getDeviceFunctions(getDeviceId()).contains(function);
    }

    public boolean hasRegistrationError() {
        return registrationError;
    }

    public boolean isDeviceEnabled() {
        return getDeviceAPI().isDeviceEnabled(getDeviceId());
    }

    /** Has the device register again at once. */
    public void forceDeviceReregistration() {
        reregistrationRequested = true;
        interruptSleep();
    }

    /** Stops the device for good: records the status and error, and ends its run. */
    protected void forceRequestStop(String statusMessage, String errorMessage) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), errorMessage);
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, statusMessage);
        setStopRequested(true);
        throw new ExtDeviceStopRequestedException(errorMessage);
    }

    /** Called when the printer registered itself with the server (from the given address). */
    public void deviceRegistered(String address) {
        registered = true;
        registrationError = false;
        getDeviceAPI().clearDeviceErrorState(getDeviceId());
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Device registered from " + address);
    }

    @Override
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();
        forceDeviceReregistration();
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        this.beingDeleted = isBeingDeleted;
        super.requestStop(isBeingDeleted);
    }

    // ----- status reported to the host -----

    protected void updateStatus(Exception exception, String message) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), exception);
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, message);
    }

    /** Reports the failures the host knows; returns false for any other. */
    protected boolean updateStatusWithKnownException(Exception exception) {
        if (exception instanceof SilentExtDeviceException) {
            getDeviceAPI().setDeviceErrorState(getDeviceId(), exception.getMessage());
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, exception.getMessage());
            return true;
        }
        Throwable cause = exception;
        while (cause.getCause() != null && cause.getCause() != cause) {
            if (isConnectionFailure(cause)) {
                break;
            }
            cause = cause.getCause();
        }
        if (isConnectionFailure(cause)) {
            String message = "Unable to connect to the device: " + cause.getMessage() + ". Retry at " + retryTime();
            lifecycleLogger.warn("Device {}: {}", getFullDeviceName(), message);
            updateStatus(exception, message);
            return true;
        }
        return false;
    }

    private static boolean isConnectionFailure(Throwable t) {
        return t instanceof ConnectException || t instanceof UnknownHostException
                || t instanceof SocketTimeoutException || t instanceof NoRouteToHostException;
    }

    protected void updateDeviceRegistrationSuccessStatus() {
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Registered with the device");
    }

    protected String registrationSkippedStatusMessage(String retryIn) {
        return "Registration skipped while the device is in use. Retry at " + retryIn;
    }

    protected void updateRegistrationSkippedStatus() {
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, registrationSkippedStatusMessage(retryTime()));
    }

    /** After a passed status check: the device is ready (unless a user is at it). */
    protected void updateDeviceIdleStatus() {
        getDeviceAPI().clearDeviceErrorState(getDeviceId());
        if (!getDeviceAPI().getDeviceStatus(getDeviceId()).isInUse()) {
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Ready");
        }
    }

    private String retryTime() {
        return formatTime(LocalDateTime.now().plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS), "hh:mm:ss a");
    }

    // ----- the run -----

    @Override
    public void execute() {
        long nextStatusCheck = 0;
        try {
            while (!isStopRequested()) {
                try {
                    if (!registered || reregistrationRequested) {
                        if (registered && isSkipRegisterDevice()) {
                            updateRegistrationSkippedStatus();
                            sleep(getPeriodErrorInMillis());
                            continue;
                        }
                        reregistrationRequested = false;
                        registered = false;
                        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Registering with the device");
                        registerDevice();
                        registered = true;
                        registrationError = false;
                        getDeviceAPI().clearDeviceErrorState(getDeviceId());
                        updateDeviceRegistrationSuccessStatus();
                        nextStatusCheck = 0;
                    }
                    if (System.currentTimeMillis() >= nextStatusCheck) {
                        verifyDeviceStatus();
                        updateDeviceIdleStatus();
                        nextStatusCheck = System.currentTimeMillis() + getPeriodPingInMillis();
                    }
                    long untilTask = executePeriodicTask();
                    sleep(Math.max(0, Math.min(untilTask, nextStatusCheck - System.currentTimeMillis())));
                } catch (ExtDeviceStopRequestedException e) {
                    setStopRequested(true);
                } catch (Exception e) {
                    if (!registered) {
                        registrationError = true;
                    }
                    if (!updateStatusWithKnownException(e)) {
                        lifecycleLogger.error("Device {}: {}", getFullDeviceName(), e.getMessage(), e);
                        updateStatus(e, (registered ? "Device error: " : "Registration failed: ") + e.getMessage()
                                + ". Retry at " + retryTime());
                    }
                    sleep(getPeriodErrorInMillis());
                }
            }
        } catch (ExtDeviceStopRequestedException e) {
            lifecycleLogger.debug("Device {} stopping", getFullDeviceName());
        }
        if (beingDeleted) {
            try {
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Removing the integration from the device");
                unregisterDevice();
                registered = false;
            } catch (Exception e) {
                lifecycleLogger.error("Device {}: unregistration failed: {}", getFullDeviceName(), e.getMessage(), e);
                getDeviceAPI().setDeviceErrorState(getDeviceId(), e);
            }
        }
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, beingDeleted ? "Removed" : "Stopped");
    }
}
