/*
 * Keeps an in-memory registry of device sessions keyed by device ID and hands them to callers
 * through wrapper callbacks. newDevice picks a manager bean for the device's registered type, has
 * that bean build a plain or browser session wired to per-device session and user stores, then
 * records the session in this instance's registry. Every accessor goes through getDeviceSession,
 * which checks in a transaction that the device exists and is enabled before using the registry.
 * The with* methods refresh the session status both before and after running the caller's wrapper,
 * and per-device setup error reasons decide which error is reported when no session is registered.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.konica.enums.SetupError;
import com.brarorex.device.web.konica.ioption.BrowserDeviceSessionImpl;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.DeviceWrapper;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.device.web.konica.session.KMDeviceUserStore;
import com.brarorex.device.web.konica.session.KMDeviceUserStoreFactory;
import com.brarorex.device.web.konica.session.KMSessionStore;
import com.brarorex.device.web.konica.session.KMSessionStoreFactory;
import com.brarorex.device.web.konica.session.PullPrintSessionWrapper;
import com.brarorex.device.web.konica.session.ScanSessionWrapper;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.device.web.konica.session.UserSessionWrapper;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.DeviceUtilities;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Registered under BEAN_NAME; a second manager bean named sindohDeviceManager is cast to this
 * class, so it must be this type or a subclass of it.
 */
@Service(KMDeviceManagerImpl.BEAN_NAME)
public class KMDeviceManagerImpl implements KMDeviceManager, OpenAPIConstants {
    private static final Logger logger = LoggerFactory.getLogger(KMDeviceManagerImpl.class);

    /**
     * getDeviceTypeManager uses this name to fetch the default manager for every device type other
     * than EXT_SINDOH_OPENAPI.
     */
    public static final String BEAN_NAME = "konicaDeviceManager";

    /**
     * Class key passed to Messages.getString for the localized text of every ServiceException
     * built in getDeviceSession.
     */
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    /**
     * Prefix handed to the store factories when a store is requested through the two-argument
     * getters.
     */
    private static final String STORE_NAME_PREFIX = "konica";

    protected final ExtDeviceAPI extDeviceAPI;
    protected final ExtDeviceReleaseAPI extDeviceReleaseApi;
    private final ApplicationContext applicationContext;
    private final DeviceUtilities deviceUtilities;
    private final ServerConfig serverConfig;
    private final ConfigManager configManager;
    /**
     * Sessions by device ID; newDevice overwrites and removeDevice deletes under the instance
     * lock, while getDeviceSession reads without it, which the concurrent map allows.
     */
    private final Map<Long, DeviceSessionImpl> _deviceSession = new ConcurrentHashMap<>();
    /**
     * Last setup failure per device, read only when no session is registered; nothing in this
     * class removes entries, so a reason stays until it is overwritten.
     */
    private final Map<Long, SetupError> deviceSetupErrorReason = new ConcurrentHashMap<>();

    /**
     * Created on first use by getSessionStore and then reused for every device, whatever prefix
     * later calls pass.
     */
    private @Nullable KMSessionStoreFactory sessionStoreFactory;

    private @Nullable KMDeviceUserStoreFactory deviceUserStoreFactory;

    private final TransactionHelper transactionHelper;


    /**
     * Dependencies are injected once through this constructor; the store factories are not
     * injected and stay null until the first store request.
     */
    @Autowired
    public KMDeviceManagerImpl(final ExtDeviceAPI extDeviceIntegrationAPI,
                               final ExtDeviceReleaseAPI extDeviceReleaseApi,
                               final ApplicationContext applicationContext,
                               final DeviceUtilities deviceUtilities,
                               final ServerConfig serverConfig,
                               final ConfigManager configManager,
                               final TransactionHelper transactionHelper) {
        this.extDeviceAPI = extDeviceIntegrationAPI;
        this.extDeviceReleaseApi = extDeviceReleaseApi;
        this.applicationContext = applicationContext;
        this.deviceUtilities = deviceUtilities;
        this.serverConfig = serverConfig;
        this.configManager = configManager;
        this.transactionHelper = transactionHelper;
    }

    /**
     * The session is built by the manager bean for the device's registered type, which may be
     * another bean with its own stores, but it is always registered in this instance's map.
     */
    @Override
    public synchronized DeviceSession newDevice(
            long deviceID,
            String debugName,
            KMDeviceManager.StatusCallback statusCallback,
            Set<PreAuthResult> authScreens,
            KMExtDeviceConfig config,
            final KonicaSoapOutboundLegacy soapOutbound)
            throws SetupException {
        final String registeredDeviceTypeString = deviceUtilities.getRegisteredDeviceTypeType(deviceID);
        DeviceSessionImpl deviceImpl =
                getDeviceTypeManager(registeredDeviceTypeString)
                        .createNewDevice(deviceID, debugName, statusCallback, authScreens, config, soapOutbound, configManager);

        return register(deviceImpl, soapOutbound);
    }

    /**
     * Called on the type-specific manager, so getSessionStore and getDeviceUserStore resolve
     * against that bean's factories and prefix; the session is not registered here.
     */
    public DeviceSessionImpl createNewDevice(long deviceID,
                                             String debugName,
                                             KMDeviceManager.StatusCallback statusCallback,
                                             Set<PreAuthResult> authScreens,
                                             KMExtDeviceConfig config,
                                             KonicaSoapOutboundLegacy soapOutbound,
                                             ConfigManager configManager) throws SetupException {
        return new DeviceSessionImpl(
                extDeviceAPI,
                extDeviceReleaseApi,
                deviceID,
                debugName,
                statusCallback,
                authScreens,
                config,
                soapOutbound,
                configManager,
                null,
                getSessionStore(deviceID, debugName),
                getDeviceUserStore(deviceID, debugName)
        );
    }

    /**
     * Same flow as the legacy overload but builds a BrowserDeviceSessionImpl that also receives
     * the KMExtDevice.
     */
    @Override
    public synchronized DeviceSession newDevice(final long deviceID,
                                                String debugName,
                                                KMDeviceManager.StatusCallback statusCallback,
                                                Set<PreAuthResult> authScreens,
                                                KMExtDeviceConfig config,
                                                final KonicaSoapOutboundBrowser soapOutbound,
                                                final KMExtDevice kmExtDevice,
                                                ConfigManager configManager) throws SetupException {
        final String registeredDeviceTypeString = deviceUtilities.getRegisteredDeviceTypeType(deviceID);
        KMDeviceManagerImpl deviceTypeManager = getDeviceTypeManager(registeredDeviceTypeString);
        BrowserDeviceSessionImpl browserDeviceImpl = deviceTypeManager
                                .createNewBrowserDevice(deviceID, debugName, statusCallback,
                                        authScreens, config, soapOutbound, kmExtDevice, configManager);
        return register(browserDeviceImpl, soapOutbound);
    }

    /**
     * Same as createNewDevice but for browser sessions; stores are likewise resolved on the bean
     * this method is called on.
     */
    public BrowserDeviceSessionImpl createNewBrowserDevice(long deviceID,
                                                           String debugName,
                                                           KMDeviceManager.StatusCallback statusCallback,
                                                           Set<PreAuthResult> authScreens,
                                                           KMExtDeviceConfig config,
                                                           KonicaSoapOutboundBrowser soapOutbound,
                                                           KMExtDevice kmExtDevice,
                                                           ConfigManager configManager) throws SetupException {
        return new BrowserDeviceSessionImpl(extDeviceAPI,
                extDeviceReleaseApi,
                getSessionStore(deviceID, debugName),
                getDeviceUserStore(deviceID, debugName),
                deviceID,
                debugName,
                statusCallback,
                authScreens,
                config,
                soapOutbound,
                kmExtDevice,
                configManager);
    }

    /**
     * Delegates with STORE_NAME_PREFIX; subclasses calling the three-argument form can supply a
     * different prefix.
     */
    @Override
    public synchronized KMSessionStore getSessionStore(final long deviceID, final String deviceName)
            throws SetupException {
        return getSessionStore(deviceID, deviceName, STORE_NAME_PREFIX);
    }

    @Override
    public synchronized KMDeviceUserStore getDeviceUserStore(final long deviceID, final String deviceName)
            throws SetupException {
        return getDeviceUserStore(deviceID, deviceName, STORE_NAME_PREFIX);
    }

    /**
     * The factory is built with the prefix of the first call only; once it exists, storeNamePrefix
     * is ignored, so the first caller fixes the prefix for this bean.
     */
    public synchronized KMSessionStore getSessionStore(final long deviceID, final String deviceName,
                                                       final String storeNamePrefix) throws SetupException {
        if (sessionStoreFactory == null) {
            sessionStoreFactory = new KMSessionStoreFactory(serverConfig, storeNamePrefix);
        }
        return sessionStoreFactory.getStore(deviceID, deviceName);
    }

    /**
     * Same lazy pattern as getSessionStore with its own factory, so the two factories may be
     * created by different calls and can hold different prefixes.
     */
    public synchronized KMDeviceUserStore getDeviceUserStore(final long deviceID, final String deviceName,
                                                             final String storeNamePrefix) throws SetupException {
        if (deviceUserStoreFactory == null) {
            deviceUserStoreFactory = new KMDeviceUserStoreFactory(serverConfig, storeNamePrefix);
        }
        return deviceUserStoreFactory.getStore(deviceID, deviceName);
    }

    /**
     * A null or any other type string falls through to the default bean, so only an exact match on
     * EXT_SINDOH_OPENAPI selects sindohDeviceManager.
     */
    private KMDeviceManagerImpl getDeviceTypeManager(@Nullable String extDeviceTypeString) {
        return (KMDeviceManagerImpl) ("EXT_SINDOH_OPENAPI".equals(extDeviceTypeString)
                ? applicationContext.getBean("sindohDeviceManager")
                : applicationContext.getBean(KMDeviceManagerImpl.BEAN_NAME));
    }

    /**
     * The key comes from soapOutbound.getDeviceID(), not from the ID passed to newDevice; an
     * existing entry is replaced and only a debug line records it.
     */
    private DeviceSessionImpl register(DeviceSessionImpl device, KonicaSoapOutbound soapOutbound) {
        long deviceID = soapOutbound.getDeviceID();
        if (_deviceSession.containsKey(deviceID)) {
            logger.debug("re-registering device service deviceId: {}",deviceID);
        }
        _deviceSession.put(deviceID, device);
        return device;
    }

    /**
     * Removing an ID that is not registered is treated as a setup error rather than ignored.
     */
    @Override
    public synchronized void removeDevice(long deviceID) throws SetupException {
        if (_deviceSession.remove(deviceID) == null)
            throw new SetupException("device id not registered: " + deviceID);
    }

    /**
     * Throws from getDeviceSession if the device is missing, disabled or unregistered; the second
     * updateStatus runs in finally so status is refreshed even when the wrapper throws.
     */
    @Override
    @Nullable
    public <T> T withDevice(long deviceID, final DeviceWrapper<T> wrapper) throws ServiceException {
        DeviceSessionImpl deviceSession = getDeviceSession(deviceID);
        deviceSession.updateStatus();
        try {
            return wrapper.run(deviceSession);
        } finally {
            deviceSession.updateStatus();
        }
    }

    /**
     * When getUserSession returns null the wrapper is skipped silently; whether null is possible
     * depends on mustExist as handled by the session.
     */
    @Override
    public void withUserSession(long deviceID, int userID, @Nullable Integer trackID, final UserSessionWrapper wrapper, boolean mustExist)
            throws ServiceException {
        DeviceSessionImpl deviceSession = getDeviceSession(deviceID);
        deviceSession.updateStatus();
        try {
            UserSession session = deviceSession.getUserSession(userID, trackID, mustExist);
            if (session != null) {
                wrapper.run(session);
            }
        } finally {
            deviceSession.updateStatus();
        }
    }

    /**
     * Runs the wrapper against whichever user session is currently on the device panel, with
     * status refreshed before and after.
     */
    @Override
    public void withCurrentUserSession(long deviceID, final UserSessionWrapper wrapper) throws ServiceException {
        DeviceSessionImpl deviceSession = getDeviceSession(deviceID);
        deviceSession.updateStatus();
        try {
            wrapper.run(deviceSession.getCurrentPanelUserSession());
        } finally {
            deviceSession.updateStatus();
        }
    }

    /**
     * Looks up the pull-print session by sessionID within the current panel user's session, so it
     * only reaches sessions of the user now at the panel.
     */
    @Override
    public void withPullPrintSession(long deviceID, final String sessionID, final PullPrintSessionWrapper wrapper)
            throws ServiceException {
        DeviceSessionImpl deviceSession = getDeviceSession(deviceID);
        deviceSession.updateStatus();
        try {
            wrapper.run(deviceSession.getCurrentPanelUserSession().getPullPrintSession(sessionID));
        } finally {
            deviceSession.updateStatus();
        }
    }

    /**
     * Same as withPullPrintSession but resolves a scan session of the current panel user.
     */
    @Override
    public void withScanSession(long deviceID, final String sessionID, final ScanSessionWrapper wrapper)
            throws ServiceException {
        DeviceSessionImpl deviceSession = getDeviceSession(deviceID);
        deviceSession.updateStatus();
        try {
            wrapper.run(deviceSession.getCurrentPanelUserSession().getScanSession(sessionID));
        } finally {
            deviceSession.updateStatus();
        }
    }

    /**
     * Returns UNKNOWN when no reason was recorded, so getDeviceSession reports a lock failure
     * unless DEVICE_ERROR was set explicitly.
     */
    @Override
    public SetupError getDeviceSetupErrorReason(long deviceID) {
        return deviceSetupErrorReason.getOrDefault(deviceID, SetupError.UNKNOWN);
    }

    @Override
    public void setDeviceSetupErrorReason(long deviceID, SetupError error) {
        deviceSetupErrorReason.put(deviceID, error);
    }

    /**
     * Checks run in order: device existence, then enabled flag, inside a transaction; only then is
     * the in-memory registry consulted.
     */
    @Override
    public DeviceSessionImpl getDeviceSession(long deviceID) throws ServiceException {

        // ensure the device exists in the system and is enabled
        AtomicReference<ServiceException> exceptionReference = new AtomicReference<>();

        // The status text is fetched before the checks so it can be logged in every error path; a
        // failed check returns null and leaves its exception in the reference to be thrown after
        // the transaction ends.
        String status = transactionHelper.runInTransaction(() -> {
            String statusShort = deviceUtilities
                    .getDeviceStatusShortDisplayString(deviceID, Locale.getDefault());
            if (!extDeviceAPI.isDeviceExists(deviceID)) {
                logger.error("Device does not exist. deviceId: {}, Status: {}", deviceID, statusShort);
                exceptionReference.set(
                        new ServiceException(
                                "Device does not exist. deviceId: " + deviceID,
                                Messages.getString(
                                        MESSAGES_CLASS,
                                        Locale.getDefault(),
                                        "device-does-not-exist", String.valueOf(deviceID))));
                return null;
            } else if (!extDeviceAPI.isDeviceEnabled(deviceID)) {
                logger.error("Device is disabled. deviceId: {}, Status: {}", deviceID, statusShort);
                exceptionReference.set(
                        new ServiceException(
                                "Device is disabled. deviceId: " + deviceID,
                                Messages.getString(
                                        MESSAGES_CLASS,
                                        Locale.getDefault(),
                                        "device-disabled", String.valueOf(deviceID))));
                return null;
            }
            return statusShort;
        });

        // Thrown outside runInTransaction, so the transaction has already completed normally
        // before the caller sees the error.
        ServiceException exception = exceptionReference.get();
        if (null != exception) {
            throw exception;
        }

        // The device passed the database checks but has no session in memory, for example because
        // setup failed or removeDevice ran.
        DeviceSessionImpl deviceSession = _deviceSession.get(deviceID);
        if (deviceSession == null) {
            // Only an explicit DEVICE_ERROR gives the device-issue message; every other reason,
            // including the UNKNOWN default, falls through to the lock-failure message.
            if (SetupError.DEVICE_ERROR == getDeviceSetupErrorReason(deviceID)) {
                logger.error("Device temporarily unavailable due to device issue. deviceId: {}, Status: {}", deviceID, status);
                throw new ServiceException(
                        "Device temporarily unavailable due to device issue. deviceId: " + deviceID,
                        Messages.getString(
                                MESSAGES_CLASS,
                                Locale.getDefault(),
                                "device-temporarily-unavailable.device-issue"));
            }

            logger.error("Device temporarily unavailable due to device lock failure. deviceId: {}, Status: {}", deviceID, status);
            throw new ServiceException(
                    "Device temporarily unavailable due to device lock failure. deviceId: " + deviceID,
                    Messages.getString(
                            MESSAGES_CLASS,
                            Locale.getDefault(),
                            "device-temporarily-unavailable.failed-locked"));
        }

        return deviceSession;
    }

    /**
     * Reports only whether a session is registered here; unlike getDeviceSession it makes no
     * database check.
     */
    @Override
    public synchronized boolean isConfiguredDeviceExistsInMemory(long deviceID) {
        return _deviceSession.containsKey(deviceID);
    }

}
