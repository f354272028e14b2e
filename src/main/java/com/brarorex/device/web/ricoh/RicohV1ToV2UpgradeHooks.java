/*
 * Upgrade hooks that move a Ricoh device from the V1 to the V2 integration. isUpgradeable skips
 * devices whose generation config is already "2". preStop connects with the stored admin
 * credentials and builds an Installer purely to validate the device, turning each validation
 * failure into an exception that carries both an English and a localized message.
 * postUpgradePreStart rewrites config for the upgraded device: it renames legacy keys, deletes
 * obsolete ones, resets the theme and adds the remote-logging capability. Prototype scope gives
 * each injection a fresh instance with its own HTTP client.
 */
package com.brarorex.device.web.ricoh;

import biz.papercut.pcng.ext.device.BaseExtDeviceUpgradeHooks;
import biz.papercut.pcng.ext.device.ricoh.RicohConfigOption;
import biz.papercut.pcng.ext.device.ricoh.RicohSmartSdkConfigOption;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.web.components.ManualLink;

import com.brarorex.device.web.ricoh.installer.DeviceClient;
import com.brarorex.device.web.ricoh.installer.DeviceValidationException;
import com.brarorex.device.web.ricoh.installer.Installer;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.DeviceDefinition;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeException;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeRollbackException;
import com.brarorex.server.lang.service.DeviceUtilities;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RicohV1ToV2UpgradeHooks extends BaseExtDeviceUpgradeHooks {
    private static final Logger logger = LoggerFactory.getLogger(RicohV1ToV2UpgradeHooks.class);
    private static final String RICOH_CONFIG_PREFIX = "ext-device.ricoh.";
    /**
     * Maps each legacy key to its V2 replacement. Map.of rejects duplicate keys at class
     * initialization, and its iteration order is unspecified, which is harmless because each entry
     * is migrated independently.
     */
    private static final Map<String, String> CONFIG_MIGRATION_MAP = Map.of(
            // Custom Config Options
            "ext-device-msg.welcome-text", RICOH_CONFIG_PREFIX + CommonConfigOption.WELCOME_TEXT.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.DEVICE_FUNCTIONS_LABEL.getKey(),
                RICOH_CONFIG_PREFIX + CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL.getKey(),
            // Custom Styling Options
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.PRIMARY_COLOR.getKey(),
                RICOH_CONFIG_PREFIX + CommonConfigOption.HEADER_COLOR.getKey(),
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.ACCENT_COLOR.getKey(),
                RICOH_CONFIG_PREFIX + CommonConfigOption.HEADER_TEXTCOLOR.getKey(),
            // Locale Options
            RICOH_CONFIG_PREFIX + CommonConfigOption.LOCALE.getKey(),
                RICOH_CONFIG_PREFIX + CommonConfigOption.LOCALE_OVERRIDE.getKey()
    );
    /**
     * Keys deleted outright after migration. Set.of likewise throws at class initialization if an
     * element is repeated.
     */
    private static final Set<String> CONFIG_DELETION_SET = Set.of(
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.SCAN_UPLOAD_CONCURRENT_LIMIT.getKey(),
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.COPY_OVERRUN_OFFSET_PAGES.getKey(),
            "system.network-address",
            RICOH_CONFIG_PREFIX + RicohConfigOption.ICE_LOG_JOBS.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.SNMP_COMMUNITY.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.ICE_UNKNOWN_USERNAME.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.ICE_JOBS_INCOMPLETE_LIST.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.ICE_JOBS_TIMESTAMP.getKey(),
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.USE_DEVICE_FUNCTIONS_TIMEOUT_SECS.getKey(),
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD.getKey(),
            RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.SCAN_UPLOAD_ASYNC_DISABLED.getKey(),
            RICOH_CONFIG_PREFIX + CommonConfigOption.NETWORK_MAX_BACKOFF_MILLIS.getKey(),
            RICOH_CONFIG_PREFIX + RicohConfigOption.PERMISSION_PRODUCT_IDS.getKey()
    );
    private final ExtDeviceAPI extDeviceAPI;
    private final DeviceUtilities deviceUtilities;
    /**
     * Built once per instance from the injected builder and handed to every DeviceClient this
     * instance creates.
     */
    private final OkHttpClient okHttpClient;
    private final RicohUtils utils;
    /**
     * Read by isUpgradeable and written by preStop, so marking a device "2" removes it from future
     * upgrade offers.
     */
    private static final String generationKey = RICOH_CONFIG_PREFIX + RicohSmartSdkConfigOption.GENERATION.getKey();
    private static final String generation2Value = "2";

    @Autowired
    public RicohV1ToV2UpgradeHooks(ExtDeviceAPI extDeviceAPI, DeviceUtilities deviceUtilities,
                                   OkHttpClient.Builder httpClientBuilder, RicohUtils utils) {
        this.extDeviceAPI = extDeviceAPI;
        this.deviceUtilities = deviceUtilities;
        this.okHttpClient = httpClientBuilder.build();
        this.utils = utils;
    }

    @Override
    public boolean isUpgradeable(DeviceDefinition deviceDefinition) {
        // A device that has never stored the key yields null, which is not equal to "2", so it
        // counts as upgradeable.
        String generation = extDeviceAPI.getDeviceConfig(deviceDefinition.getDeviceId(), generationKey);
        logger.debug("Device Generation: {}", generation);

        // GEN2 devices will already contain this property, so skip the upgrade.
        return !Objects.equals(generation, generation2Value);
    }

    @Override
    public void preStop(final DeviceDefinition beforeUpgradeDeviceDefinition)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
        final long deviceId = beforeUpgradeDeviceDefinition.getDeviceId();
        final String hostname = beforeUpgradeDeviceDefinition.getHostName();
        final String adminUser = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username");
        final String adminPassword = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password");
        final DeviceClient deviceClient = new DeviceClient(hostname, adminUser, adminPassword, okHttpClient);

        try {
            final boolean ignoreGenerationValidation = utils.getDeviceConfigBoolean(deviceId, RicohConfigOption.INSTALL_IGNORE_DEVICE_GENERATION);
            final ExtDeviceType extDeviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);

            // Check if Ricoh V2 upgrade with SFP enabled.
            // This will determine whether the V1->V2 upgrade is to SP Driver (false) or SFP (true)
            final boolean isSfp = extDeviceType != null && "EXT_RICOH_V2_PRN".equals(extDeviceType.getType());
            // The returned installer is not used here; only the validation exceptions thrown while
            // creating it matter.
            Installer.createInstaller(deviceClient, ignoreGenerationValidation, isSfp);
        } catch (DeviceValidationException.EmptyPasswordException ex) {
            // Empty and rejected credentials roll the upgrade back, each with its own message key.
            throw new RicohUpgradeRollbackException("ricoh.error.empty-credentials");
        } catch (DeviceValidationException.AuthenticationFailedException ex) {
            throw new RicohUpgradeRollbackException("ricoh.error.invalid-credentials");
        } catch (DeviceValidationException.UnsupportedDeviceGenerationException e) {
            // only devices on "GEN1" (which is SmartSDKv1) can be upgraded to "GEN2" (which uses SmartSDKv2)
            logger.debug("Device is Gen 2 which is not supported for upgrade", e);

            // Mark the device as generation 2 so it is no longer offered for upgrade.
            extDeviceAPI.setDeviceConfig(deviceId, generationKey, generation2Value);
            // Unlike the other branches, this throws a non-rollback exception that carries a
            // knowledge-base link for display as HTML.
            throw new RicohUpgradeUrlException(
                    "ricoh.upgrade-error.generation-2",
                    "ricoh.upgrade-error.generation-2-link-text",
                    ManualLink.buildKnowledgeBaseLink("Main/DevicesEndOfLifePolicy")
            );
        } catch (DeviceValidationException.UnknownDeviceGenerationException e) {
            logger.debug("Device generation is unknown", e); // Not an IO failure
            throw new RicohUpgradeRollbackException("ricoh.error.unknown-device", e);
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Failed to create installer", e); // IO failure
            throw new RicohUpgradeRollbackException("ricoh.upgrade-error.communication-failure", e);
        }
    }

    @Override
    public void postUpgradePreStart(final DeviceDefinition postUpgradeDeviceDefinition) {
        final long deviceId = postUpgradeDeviceDefinition.getDeviceId();
        
        // Perform config migration from legacy to new config keys
        CONFIG_MIGRATION_MAP.forEach((oldKey, newKey) -> migrateConfigKey(deviceId, oldKey, newKey));
        for (String key : CONFIG_DELETION_SET) {
            removeObsoleteConfigKey(deviceId, key);
        }

        // Keep device Theme at its default value when upgrading from V1
        deviceUtilities.setPrinterAttributeString(deviceId, "ext-device.ui.theme", "GLOBAL");

        // Update device capabilities to include "remote-logging" capability
        extDeviceAPI.updateDeviceCapabilities(deviceId, List.of("remote-logging"), null);
    }

    /**
     * Copies only a non-null, non-empty value; otherwise the old key is left as it is. The new key
     * is written before the old one is removed, so a failure between the two steps leaves the
     * value under both keys rather than losing it. Any exception is logged at warn with only its
     * message and then swallowed.
     */
    private void migrateConfigKey(long deviceId, String oldKey, String newKey) {
        try {
            String value = deviceUtilities.getPrinterAttributeString(deviceId, oldKey);
            if (value != null && !value.isEmpty()) { // Only migrate if there is data
                logger.debug("Migrating legacy config key '{}' to '{}' with value '{}' for device ID {}",
                        oldKey, newKey, value, deviceId);
                deviceUtilities.setPrinterAttributeString(deviceId, newKey, value);
                deviceUtilities.removePrinterAttributeIfExist(deviceId, oldKey);
            }
        } catch (Exception e) {
            logger.warn("Skipping migration for legacy config key '{}' to '{}' (Reason: {})", oldKey, newKey, e.getMessage());
        }
    }

    /**
     * Removal only if present, so keys a device never had are skipped quietly; failures are logged
     * and ignored.
     */
    private void removeObsoleteConfigKey(long deviceId, String key) {
        try {
            logger.debug("Removing obsolete legacy config key '{}' for device ID {}", key, deviceId);
            deviceUtilities.removePrinterAttributeIfExist(deviceId, key);
        } catch (Exception e) {
            logger.warn("Failed to remove obsolete legacy config key '{}' (Reason: {})", key, e.getMessage());
        }
    }

    /**
     * Looks up a message in this class's bundle without an explicit locale. getEnglishMessage
     * below forces Locale.ENGLISH for the same keys.
     */
    static String getMessage(String key, String... args) {
        return Messages.getString(RicohV1ToV2UpgradeHooks.class, key, args);
    }

    private static String getEnglishMessage(String key, String... args) {
        return Messages.getString(RicohV1ToV2UpgradeHooks.class, Locale.ENGLISH, key, args);
    }

    /**
     * Rollback exception whose base message is English, through super, while getLocalizedMessage
     * returns the separately looked-up localized text.
     */
    private static class RicohUpgradeRollbackException extends ExtDeviceUpgradeRollbackException {
        private final String localisedMessage;

        private RicohUpgradeRollbackException(String messageKey) {
            super(RicohV1ToV2UpgradeHooks.getEnglishMessage(messageKey));
            this.localisedMessage = RicohV1ToV2UpgradeHooks.getMessage(messageKey);
        }

        private RicohUpgradeRollbackException(String messageKey, @Nullable Throwable cause) {
            super(RicohV1ToV2UpgradeHooks.getEnglishMessage(messageKey), cause);
            this.localisedMessage = RicohV1ToV2UpgradeHooks.getMessage(messageKey);
        }

        @Override
        public String getLocalizedMessage() {
            return localisedMessage;
        }
    }

    /**
     * Same English and localized message pattern, but extends the non-rollback upgrade exception.
     */
    private static class RicohUpgradeException extends ExtDeviceUpgradeException {
        private final String localisedMessage;

        private RicohUpgradeException(String messageKey) {
            super(RicohV1ToV2UpgradeHooks.getEnglishMessage(messageKey));
            this.localisedMessage = RicohV1ToV2UpgradeHooks.getMessage(messageKey);
        }

        @Override
        public String getLocalizedMessage() {
            return localisedMessage;
        }
    }

    /**
     * Adds an HTML form of the message that ends with a link. For example, a localized message "M"
     * and link text "T" give "M. " followed by the link element built from the URL and "T".
     */
    private static class RicohUpgradeUrlException extends RicohUpgradeException {
        private final String htmlMessage;

        private RicohUpgradeUrlException(String messageKey, String urlMessageKey, String url) {
            super(messageKey);
            String urlText = RicohV1ToV2UpgradeHooks.getMessage(urlMessageKey);
            // getLocalizedMessage already returns the field set by the super constructor, so the
            // localized text is available here.
            this.htmlMessage = String.format("%s. %s",
                    this.getLocalizedMessage(),
                    ManualLink.buildHtmlElement(url, urlText)
            );
        }

        public String getHtmlMessage() {
            return htmlMessage;
        }
    }
}
