/*
 * Session-scoped FujiFilm style provider; the class-based scoped proxy lets singleton beans hold
 * it while each HTTP session gets its own instance. It fills a DeviceStyleBundle from per-device
 * configuration values. It adds the FujiFilm stylesheet, modern or classic, after the inherited
 * style sources. A custom logo found in the web directory replaces the inherited one. It rejects
 * embedded browsers whose user agent reports an EWB version that Version ranks below the minimum.
 */
package com.brarorex.device.web.fujifilm.resource;

import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.fujifilm.util.Version;
import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@FujiFilm
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class FujiFilmDeviceStyle extends DefaultDeviceStyle {
    private static final Logger LOGGER = LoggerFactory.getLogger(FujiFilmDeviceStyle.class);
    /**
     * Lower bound compared against the version parsed from the user agent in isEwbVersionValid.
     */
    private static final Version MIN_EWB_VERSION = new Version("5.0");
    /**
     * Anchored at the start of the user agent and needs major.minor; FB-EWB/5.1 captures 5.1,
     * while FB-EWB/5 or a user agent with the token further in does not match and is accepted.
     */
    private static final Pattern USER_AGENT_EWB_VERSION_MATCHER = Pattern.compile("^FB-EWB/(\\d+\\.\\d+)");
    public static final String STYLE_SOURCE = "/device-web/css/fb/style.css";
    public static final String STYLE_SOURCE_MODERN = "/device-web/css/fb/style-modern.css";
    /**
     * Path relative to the web directory, checked by getLogoSource before falling back to the
     * inherited logo.
     */
    public static final String CUSTOM_LOGO = "device/fb/logo.png";
    private final WebContentUtil webContentUtil;
    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public FujiFilmDeviceStyle(final ExtDeviceAPI extDeviceAPI, final TransactionHelper transactionHelper,
                               final MessageSource messageSource, final WebContentUtil webContentUtil,
                               final FujiFilmUtils fujiFilmUtils) {
        super(extDeviceAPI, transactionHelper, messageSource);
        this.webContentUtil = webContentUtil;
        this.fujiFilmUtils = fujiFilmUtils;
    }

    /**
     * Each optional setting is copied only when the device has a value, so the builder keeps its
     * defaults for absent ones.
     */
    protected void populateDeviceStyleBundle(final long deviceId,
                                             final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
        fujiFilmUtils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_HEADER_COLOR)
                .ifPresent(builder::setHeaderBackgroundColor);
        fujiFilmUtils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_HEADER_TEXT_COLOR)
                .ifPresent(builder::setHeaderTextColor);
        fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.WELCOME_TEXT)
                .ifPresent(builder::setWelcomeMessagePattern);
        fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.LOGIN_INSTRUCTION)
                .ifPresent(builder::setLoginInstructions);
        fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL)
                .ifPresent(builder::setAccessDeviceButtonLabel);
        fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL)
                .ifPresent(builder::setIntegratedScanningButtonLabel);
        // Any present value other than Y, in either case, sets auto-focus to false; an absent
        // value leaves the builder default.
        fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS)
                .map("Y"::equalsIgnoreCase)
                .ifPresent(builder::setAutoFocusLoginField);
        // Unlike the optional settings above, this one is always set, from the boolean config
        // getter.
        builder.setLoginIdFieldNumeric(fujiFilmUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.LOGIN_ID_FIELD_NUMERIC));
    }

    @Nonnull
    @Override
    public List<String> getStyleSources(long deviceId) {
        // Computes the bundle for the given device, whereas the no-argument overload reads the
        // parent's current state.
        boolean useModernUi = super.computeStyleBundle(deviceId).isUseModernUi();

        // The FujiFilm sheet is placed last, after every inherited source.
        return Stream.concat(super.getStyleSources(deviceId).stream(), Stream.of(useModernUi
                ? STYLE_SOURCE_MODERN : STYLE_SOURCE)).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<String> getStyleSources() {
        // Uses the parent's stored modern-UI flag instead of computing a bundle for a device.
        boolean useModernUi = super.isUseModernUi();

        return Stream.concat(super.getStyleSources().stream(), Stream.of(useModernUi
                ? STYLE_SOURCE_MODERN : STYLE_SOURCE)).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public String getLogoSource(final long deviceId) {
        // A custom logo in the web directory takes precedence over any per-device logo from the
        // parent.
        if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
        } else {
            return super.getLogoSource(deviceId);
        }
    }

    /**
     * Custom device auto-focus; if not configured, returns true for a numeric, unmasked login ID field.
     */
    public boolean isAutoFocusLoginIdField(final long deviceId, final boolean masked) {
        // A configured value wins outright; if none is set, a numeric but masked field yields
        // false.
        return getAutoFocusLoginIdField(deviceId).orElseGet(() -> isLoginIdFieldNumeric(deviceId) && !masked);
    }

    boolean isEwbVersionValid(@Nullable final String userAgent) {
        // Yields true for a null user agent, for one without a leading FB-EWB/major.minor token,
        // and for a parsed version that compares at or above MIN_EWB_VERSION.
        return Optional.ofNullable(userAgent)
                .map(USER_AGENT_EWB_VERSION_MATCHER::matcher)
                .filter(Matcher::find)
                .map(matcher -> new Version(matcher.group(1)))
                .map(version -> version.compareTo(MIN_EWB_VERSION) >= 0)
                .orElse(true); // user agents without an EWB version are accepted
    }

    public void validateEwbVersion(final HttpServletRequest request) {
        // A request without a User-Agent header gives null, which isEwbVersionValid accepts.
        final String userAgent = request.getHeader(HttpHeaders.USER_AGENT);
        if (!isEwbVersionValid(userAgent)) {
            LOGGER.warn("FujiFilm embedded web browser does not meet minimum requirements: {}", userAgent);
            // The user-facing text is looked up by message key through FujiFilmUtils.
            throw new BrowserNotSupportedException(fujiFilmUtils.getMessage("validation.ewb.min-version"));
        }
    }
}
