/*
 * Supplies per-device branding for the Sharp OSA N2 device web pages on top of DefaultDeviceStyle.
 * Colors, welcome and login texts and button labels come from each device's configuration through
 * ConfigUtil. Logos switch to the Toshiba artwork when the device type name is
 * EXT_TOSHIBA_ECONN_N2, and the Sharp stylesheet is added after the inherited ones. A custom logo
 * path is returned only when webContentUtil reports the file in the web directory; otherwise the
 * parent's result is used.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * Session scope gives each HTTP session its own instance, and the class-based proxy lets
 * longer-lived beans hold a reference that resolves to the current session's instance.
 */
@SharpOsaN2
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharpOsaN2DeviceStyle extends DefaultDeviceStyle {

    /**
     * Paths relative to the web directory. The Toshiba pair is chosen for devices whose type name
     * is EXT_TOSHIBA_ECONN_N2, and the Sharp pair for every other type.
     */
    static final String CUSTOM_LOGO = "device/sharp-osa-n2/logo.png";
    static final String CUSTOM_SMALL_LOGO = "device/sharp-osa-n2/small-logo.png";
    static final String CUSTOM_LOGO_TOSHIBA = "device/toshiba-econnect-n2/logo.png";
    static final String CUSTOM_SMALL_LOGO_TOSHIBA = "device/toshiba-econnect-n2/small-logo.png";

    /**
     * Kept here as well as passed to the parent because the config lookups and type-name checks
     * below need it.
     */
    private final ExtDeviceAPI extDeviceAPI;
    private final WebContentUtil webContentUtil;

    @Autowired
    public SharpOsaN2DeviceStyle(
            ExtDeviceAPI extDeviceAPI,
            TransactionHelper transactionHelper,
            MessageSource messageSource,
            WebContentUtil webContentUtil) {
        super(extDeviceAPI, transactionHelper, messageSource);
        this.extDeviceAPI = extDeviceAPI;
        this.webContentUtil = webContentUtil;
    }

    /**
     * Each setting is copied into the builder only when the device's config holds a value, so an
     * absent option leaves the builder's existing value untouched. The header colors, welcome text
     * and login instructions accept any stored string, blank included. The two button labels below
     * are dropped when blank, so an empty config entry cannot replace a label with nothing.
     */
    protected void populateDeviceStyleBundle(long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.HEADER_COLOR, extDeviceAPI)
                .ifPresent(builder::setHeaderBackgroundColor);

        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.HEADER_TEXTCOLOR, extDeviceAPI)
                .ifPresent(builder::setHeaderTextColor);

        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.WELCOME_TEXT, extDeviceAPI)
                .ifPresent(builder::setWelcomeMessagePattern);

        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.LOGIN_INSTRUCTION, extDeviceAPI)
                .ifPresent(builder::setLoginInstructions);

        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.ACCESS_DEVICE_BUTTON_LABEL, extDeviceAPI)
                .filter(StringUtils::isNotBlank)
                .ifPresent(builder::setAccessDeviceButtonLabel);

        ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL, extDeviceAPI)
                .filter(StringUtils::isNotBlank)
                .ifPresent(builder::setIntegratedScanningButtonLabel);
    }

    @Override
    @Nonnull
    public String getLogoSource(long deviceId) {
        // The device type decides which logo is wanted; for example, a Toshiba device gets
        // device/toshiba-econnect-n2/logo.png.
        String logoSource =
                "EXT_TOSHIBA_ECONN_N2".equals(ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId))
                        ? CUSTOM_LOGO_TOSHIBA
                        : CUSTOM_LOGO;

        // Falls back to the parent logo when the custom file has not been placed in the web
        // directory.
        return webContentUtil.fileExistsInWebDir(logoSource)
                ? webContentUtil.getRelativeWebPath(logoSource)
                : super.getLogoSource(deviceId);
    }

    @Override
    @Nonnull
    public String getSmallLogoSource(long deviceId) {
        // Unlike the large logo, the device type is looked up only for an id that
        // Device.isValidDeviceId accepts. An invalid id, or a missing custom file, goes straight
        // to the parent's small logo.
        if (Device.isValidDeviceId(deviceId)) {
            String logoSource =
                    "EXT_TOSHIBA_ECONN_N2".equals(ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId))
                            ? CUSTOM_SMALL_LOGO_TOSHIBA
                            : CUSTOM_SMALL_LOGO;

            if (webContentUtil.fileExistsInWebDir(logoSource)) {
                return webContentUtil.getRelativeWebPath(logoSource);
            }
        }
        return super.getSmallLogoSource(deviceId);
    }

    @Override
    @Nonnull
    public List<String> getStyleSources(long deviceId) {
        // Builds a new list with the parent's entries first and the Sharp stylesheet last. The
        // per-device and device-independent overloads both add the same file.
        return Stream.concat(
                        super.getStyleSources(deviceId).stream(),
                        Stream.of("/device-web/css/sharp/style.css"))
                .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<String> getStyleSources() {
        return Stream.concat(
                        super.getStyleSources().stream(),
                        Stream.of("/device-web/css/sharp/style.css"))
                .collect(Collectors.toList());
    }

    /**
     * Both arguments are ignored.
     */
    public boolean isAutoFocusLoginIdField(long deviceId, boolean masked) {
        // The login ID field is never auto-focused on page load.
        return false;
    }
}
