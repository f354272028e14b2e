/*
 * Provides a Canon device style on top of the default one, one instance per HTTP session through a
 * class-based scoped proxy. When the style bundle is built, each configured Canon option for the
 * device overrides the matching builder value, and login-field auto-focus is turned off. Both
 * style-source lists append the Canon stylesheet after the inherited ones. The logo comes from a
 * Canon logo file in the web directory when that file exists, otherwise from the parent.
 */
package com.brarorex.device.web.canon.resource;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Canon
@Component
@Scope(scopeName = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CanonDeviceStyle extends DefaultDeviceStyle {
    private final CanonUtils canonUtils;
    private final WebContentUtil webContentUtil;

    /**
     * Held per session because the bean is session scoped; may be null.
     */
    private String styleSource;

    @Autowired
    public CanonDeviceStyle(
            final ExtDeviceAPI extDeviceAPI,
            final TransactionHelper transactionHelper,
            final MessageSource messageSource,

            final CanonUtils canonUtils,
            final WebContentUtil webContentUtil
    ) {
        super(extDeviceAPI, transactionHelper, messageSource);
        this.canonUtils = canonUtils;
        this.webContentUtil = webContentUtil;
    }

    /**
     * Each option is applied only when canonUtils returns a value, so an unset option leaves the
     * builder's existing value in place.
     */
    @Override
    protected void populateDeviceStyleBundle(
            final long deviceId,
            final DeviceStyleBundle.DeviceStyleBundleBuilder builder
    ) {
        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.HEADER_TEXTCOLOR)
                .ifPresent(builder::setHeaderTextColor);

        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.HEADER_COLOR)
                .ifPresent(builder::setHeaderBackgroundColor);

        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.WELCOME_TEXT)
                .ifPresent(builder::setWelcomeMessagePattern);

        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.LOGIN_INSTRUCTION)
                .ifPresent(builder::setLoginInstructions);

        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL)
                .ifPresent(builder::setAccessDeviceButtonLabel);

        canonUtils.getDeviceConfig(deviceId, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL)
                .ifPresent(builder::setIntegratedScanningButtonLabel);

        // Always false for Canon devices, whatever the configuration.
        builder.setAutoFocusLoginField(false);
    }

    public void setStyleSource(
            @Nullable
            final String styleSource
    ) {
        this.styleSource = styleSource;
    }

    @Nonnull
    @Override
    public List<String> getStyleSources(long deviceId) {
        // The Canon stylesheet is placed last, so under the CSS cascade its rules win over earlier
        // sheets of equal specificity.
        return Stream.concat(
                super.getStyleSources(deviceId).stream(),
                Stream.of("/device-web/css/canon/style.css")
        ).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<String> getStyleSources() {
        // Same ordering as the per-device overload, for callers that have no device id.
        return Stream.concat(
                super.getStyleSources().stream(),
                Stream.of("/device-web/css/canon/style.css")
        ).collect(Collectors.toList());
    }

    @Override
    public boolean isShowHomeButtonOnAuthScreen() {
        // Always true, so the home button appears on the authentication screen.
        return true;
    }

    @Nonnull
    @Override
    public String getLogoSource(final long deviceId) {
        // The file is checked on every call, so adding or removing the logo file changes the
        // result for later calls.
        if (webContentUtil.fileExistsInWebDir("device/canon/logo.png")) {
            return webContentUtil.getRelativeWebPath("device/canon/logo.png");
        } else {
            return super.getLogoSource(deviceId);
        }
    }
}
