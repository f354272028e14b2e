/*
 * Sets up and tears down one Ricoh device registration as a prototype bean, so each registration
 * has its own instance and cleanup flag. setup first checks the install manager's setup. It then
 * writes the print-release-account, language-selection and integrated-scan capabilities and
 * installs. Whatever the outcome, it clears the upgrading flag afterwards. cleanup uninstalls at
 * most once per instance.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.SupportsLanguageSelection;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("RicohDeviceRegistration")
@Scope("prototype")
public class RicohDeviceRegistration extends DeviceRegistrationBase {

    private final RicohWebExtDevice extDevice;
    private final RicohInstallManager installManager;

    /**
     * Makes sure uninstall runs only once, even when cleanup is called again or from several
     * threads.
     */
    private final AtomicBoolean cleanupInvoked = new AtomicBoolean(false);

    @Autowired
    public RicohDeviceRegistration(final RicohInstallManager installManager, final RicohWebExtDevice extDevice) {
        this.extDevice = extDevice;
        this.installManager = installManager;
    }

    @Override
    public void setup() throws Exception {
        try {
            // Runs before any capability is written, so if it throws, capabilities and
            // installation stay untouched, though the finally block still runs.
            installManager.checkSetup(extDevice);

            final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> existingCapabilities = extDevice.getDeviceAPI().getDeviceCapabilities(extDevice.getDeviceId());

            final ExtDeviceType extDeviceType = extDevice.getDeviceAPI().getRegisteredDeviceType(extDevice.getDeviceId());
            // TRUE only when the type is registered and reports integrated scanning support; a
            // null type gives FALSE.
            final IntegratedScanSupportedEnum scanSupported = extDeviceType != null && extDeviceType.supportsIntegratedScanning() ? IntegratedScanSupportedEnum.TRUE : IntegratedScanSupportedEnum.FALSE;

            // if existing capabilities are found then simply update the capabilities
            // otherwise create a new set
            if (existingCapabilities != null) {
                // The update path passes capability values as name strings with a null second
                // argument, while the create path below stores the enum constants themselves.
                final Map<String, List<String>> capabilitiesUpdate = new HashMap<>();
                capabilitiesUpdate.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                        Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE.getName()));
                capabilitiesUpdate.put(SupportsLanguageSelection.getMappingKey(),
                        Collections.singletonList(SupportsLanguageSelection.TRUE.getName()));
                capabilitiesUpdate.put(IntegratedScanSupportedEnum.getMappingKey(),
                        Collections.singletonList(scanSupported.getName()));
                extDevice.getDeviceAPI().updateDeviceCapabilities(extDevice.getDeviceId(), null, capabilitiesUpdate);
            } else {
                final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> initialCapabilities = new HashMap<>();
                initialCapabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                        Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));
                initialCapabilities.put(SupportsLanguageSelection.getMappingKey(),
                        Collections.singletonList(SupportsLanguageSelection.TRUE));
                initialCapabilities.put(IntegratedScanSupportedEnum.getMappingKey(),
                        Collections.singletonList(scanSupported));
                extDevice.getDeviceAPI().setDeviceCapabilities(extDevice.getDeviceId(), initialCapabilities);
            }

            // Installation runs only after capabilities are saved; an exception here propagates
            // once the finally block has run.
            installManager.install(extDevice);

        } finally {
            // always clear upgrading-config if present
            if (extDevice.getDeviceAPI().isDeviceUpgrading(extDevice.getDeviceId())) {
                extDevice.getDeviceAPI().setDeviceUpgradingConfig(extDevice.getDeviceId(), false);
            }
        }
    }

    public void cleanup() throws Exception {
        // compareAndSet flips the flag only for the first caller; every later call returns without
        // uninstalling.
        if (cleanupInvoked.compareAndSet(false, true)) {
            installManager.uninstall(extDevice);
        }
    }

    public void fail(final Exception exception) {
    }
}
