/*
 * Supplies per-session styling for devices under the @Hp qualifier by extending
 * DefaultDeviceStyle. populateDeviceStyleBundle loads the device record through ExtDeviceAPI and
 * copies its optional login text, header colours and button labels onto the bundle builder,
 * leaving the builder's values where the device has none. Logo lookups prefer files placed in the
 * web directory and otherwise fall back to the parent's sources. The stylesheet list and the
 * auth-screen button flags are fixed constants.
 */
package com.brarorex.device.web.hp.resource;

import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Hp
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HpDeviceStyle extends DefaultDeviceStyle {
    /** Customized logo images, used when present in the web directory */
    static final String CUSTOM_LOGO = "device/hp-oxp/logo.png";
    /**
     * Checked separately from CUSTOM_LOGO, so either file can be present without the other.
     */
    static final String CUSTOM_SMALL_LOGO = "device/hp-oxp/small-logo.png";
    /**
     * The only stylesheet returned by getStyleSources.
     */
    private static final String STYLE_SOURCE = "/device-web/css/hp/style.css";

    private final WebContentUtil webContentUtil;
    /**
     * Held here for the device lookup in populateDeviceStyleBundle; the same instance is also
     * passed to the parent constructor.
     */
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public HpDeviceStyle(
            final ExtDeviceAPI extDeviceAPI,
            final TransactionHelper transactionHelper,
            final MessageSource messageSource,
            final WebContentUtil webContentUtil) {
        super(extDeviceAPI, transactionHelper, messageSource);
        this.extDeviceAPI = extDeviceAPI;
        this.webContentUtil = webContentUtil;
    }

    protected void populateDeviceStyleBundle(final long deviceId,
            final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
        // An empty result from findDevice throws IllegalArgumentException naming the id before any
        // builder value is set.
        final HpOxpEntExtDevice device = extDeviceAPI
                .findDevice(deviceId, HpOxpEntExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // Getting values from device
        device.getLoginInstruction().ifPresent(builder::setLoginInstructions);
        device.getHeaderColor().ifPresent(builder::setHeaderBackgroundColor);
        device.getHeaderTextColor().ifPresent(builder::setHeaderTextColor);
        device.getAccessDeviceLabel().ifPresent(builder::setAccessDeviceButtonLabel);
        device.getIntegratedSettingLabel().ifPresent(builder::setIntegratedScanningButtonLabel);
        // Unlike the Optional values above, these two booleans are always written, so they replace
        // whatever the builder held.
        builder.setLoginIdFieldNumeric(device.isLoginIdFieldNumeric());

        builder.setVirtualNumberPadSupported(device.isVirtualNumberPadSupported());
    }

    /**
     * Home is shown and back is hidden on the auth screen for every device, with no per-device
     * lookup.
     */
    public boolean isShowHomeButtonOnAuthScreen() {
        return true;
    }

    public boolean isShowBackButtonOnAuthScreen() {
        return false;
    }

    @Nonnull
    public List<String> getStyleSources() {
        return Collections.singletonList(STYLE_SOURCE);
    }

    @Nonnull
    @Override
    public String getLogoSource(long deviceId) {
        // The file's presence is checked on every call rather than cached here. Without it, the
        // parent's logo for this device id is used.
        if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
        }
        return super.getLogoSource(deviceId);
    }

    @Nonnull
    @Override
    public String getSmallLogoSource(long deviceId) {
        // Same lookup as getLogoSource, but for small-logo.png and the parent's small logo.
        if (webContentUtil.fileExistsInWebDir(CUSTOM_SMALL_LOGO)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_SMALL_LOGO);
        }
        return super.getSmallLogoSource(deviceId);
    }
}
