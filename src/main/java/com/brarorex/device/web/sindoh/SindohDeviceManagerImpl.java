/*
 * A Spring service that reuses the Konica Minolta device manager for Sindoh devices and changes
 * only the session classes it builds and the names of its stores. Both factory methods create a
 * session subclass and hand it this manager's session and device-user stores, which are looked up
 * under a "sindoh" prefix so they stay apart from the inherited ones. Each session subclass
 * rewrites its config keys through SindohExtDevice.deviceConfigName before the inherited lookup
 * runs, so Sindoh sessions read settings under the Sindoh key prefix and not the Konica Minolta
 * one.
 */
package com.brarorex.device.web.sindoh;

import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMDeviceManagerImpl;
import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.KonicaSoapOutboundLegacy;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.ioption.BrowserDeviceSessionImpl;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.device.web.konica.session.KMDeviceUserStore;
import com.brarorex.device.web.konica.session.KMSessionStore;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.DeviceUtilities;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service(SindohDeviceManagerImpl.BEAN_NAME)
public class SindohDeviceManagerImpl extends KMDeviceManagerImpl {

    public static final String BEAN_NAME = "sindohDeviceManager";

    /**
     * Passed as the third argument to the inherited store lookups. It is what separates Sindoh
     * stores from Konica Minolta stores for the same device ID.
     */
    private static final String STORE_NAME_PREFIX = "sindoh";

    @Autowired
    public SindohDeviceManagerImpl(
            ExtDeviceAPI extDeviceIntegrationAPI,
            ExtDeviceReleaseAPI extDeviceReleaseApi,
            ApplicationContext applicationContext,
            DeviceUtilities deviceUtilities,
            ServerConfig serverConfig,
            ConfigManager configManager,
            TransactionHelper transactionHelper) {
        // Every collaborator goes straight to the Konica Minolta manager, which exposes
        // extDeviceAPI and extDeviceReleaseApi to the factory methods below.
        super(extDeviceIntegrationAPI, extDeviceReleaseApi, applicationContext, deviceUtilities, serverConfig,
                configManager, transactionHelper);
    }

    @Override
    public DeviceSessionImpl createNewDevice(long deviceID, String debugName,
            KMDeviceManager.StatusCallback statusCallback, Set<PreAuthResult> authScreens, KMExtDeviceConfig config,
            KonicaSoapOutboundLegacy soapOutbound, ConfigManager configManager)
            throws SetupException {
        // The stores come from this class's overridden getters, so a Sindoh session is always
        // built on prefixed stores keyed by deviceID and debugName.
        return new SindohDeviceImpl(extDeviceAPI, extDeviceReleaseApi, getSessionStore(deviceID, debugName),
                getDeviceUserStore(deviceID, debugName), deviceID, debugName, statusCallback, authScreens, config,
                soapOutbound, configManager);
    }

    @Override
    public BrowserDeviceSessionImpl createNewBrowserDevice(long deviceID, String debugName,
            KMDeviceManager.StatusCallback statusCallback, Set<PreAuthResult> authScreens, KMExtDeviceConfig config,
            KonicaSoapOutboundBrowser konicaSoapOutbound, KMExtDevice kmExtDevice, ConfigManager configManager)
            throws SetupException {
        // Mirrors createNewDevice for browser-based sessions, adding the KMExtDevice and using the
        // browser SOAP outbound in place of the legacy one.
        return new SindohBrowserDeviceImpl(
                extDeviceAPI, extDeviceReleaseApi, getSessionStore(deviceID, debugName),
                getDeviceUserStore(deviceID, debugName), deviceID, debugName, statusCallback, authScreens, config,
                konicaSoapOutbound, kmExtDevice, configManager);
    }

    @Override
    public synchronized KMSessionStore getSessionStore(final long deviceID, final String deviceName)
            throws SetupException {
        // Delegates to the inherited three-argument lookup. Because both getters are synchronized
        // on this manager, a session-store lookup never overlaps a device-user-store lookup on the
        // same instance.
        return getSessionStore(deviceID, deviceName, STORE_NAME_PREFIX);
    }

    /** Device-user stores are named apart from the Konica Minolta ones in the same way. */
    @Override
    public synchronized KMDeviceUserStore getDeviceUserStore(final long deviceID, final String deviceName)
            throws SetupException {
        return getDeviceUserStore(deviceID, deviceName, STORE_NAME_PREFIX);
    }

    // Custom implementation of DeviceSessionImpl for overriding functionality in this fork
    static class SindohDeviceImpl extends DeviceSessionImpl {
        protected SindohDeviceImpl(ExtDeviceAPI extDeviceApi, ExtDeviceReleaseAPI extDeviceReleaseApi,
                KMSessionStore sessionStore, KMDeviceUserStore deviceUserStore, long deviceID, String debugName,
                KMDeviceManager.StatusCallback statusCallback, Set<PreAuthResult> authScreens, KMExtDeviceConfig config,
                KonicaSoapOutbound konicaSoapOutbound, ConfigManager configManager) {
            // The parent takes its arguments in a different order, with the stores last and null
            // in the slot just before them, so the reordering here must match that signature.
            super(extDeviceApi, extDeviceReleaseApi, deviceID, debugName, statusCallback, authScreens, config,
                    konicaSoapOutbound, configManager, null, sessionStore, deviceUserStore);
        }

        @Override
        protected String getDeviceConfigName(String shortName) {
            // The key is translated before the parent sees it; for example
            // "ext-device.konica-minolta.x" becomes "ext-device.sindoh.x", and keys without the
            // Konica Minolta prefix pass through unchanged.
            return super.getDeviceConfigName(SindohExtDevice.deviceConfigName(shortName));
        }
    }

    /**
     * Browser-session counterpart of SindohDeviceImpl, with the same config-key translation.
     */
    static class SindohBrowserDeviceImpl extends BrowserDeviceSessionImpl {
        public SindohBrowserDeviceImpl(ExtDeviceAPI extDeviceApi, ExtDeviceReleaseAPI extDeviceReleaseApi,
                KMSessionStore sessionStore, KMDeviceUserStore deviceUserStore, long deviceID, String debugName,
                KMDeviceManager.StatusCallback statusCallback, Set<PreAuthResult> authScreens, KMExtDeviceConfig config,
                KonicaSoapOutboundBrowser konicaSoapOutbound, KMExtDevice kmExtDevice, ConfigManager configManager) {
            // Unlike SindohDeviceImpl, the arguments pass through in the same order they arrive.
            super(extDeviceApi, extDeviceReleaseApi, sessionStore, deviceUserStore, deviceID, debugName,
                    statusCallback, authScreens, config, konicaSoapOutbound, kmExtDevice, configManager);
        }

        @Override
        protected String getDeviceConfigName(String shortName) {
            return super.getDeviceConfigName(SindohExtDevice.deviceConfigName(shortName));
        }
    }
}
