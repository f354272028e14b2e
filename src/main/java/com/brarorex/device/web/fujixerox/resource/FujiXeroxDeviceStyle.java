/*
 * Supplies per-session page styling for the device web UI and checks the device's embedded browser
 * version. The style bundle is filled from per-device config values read through fujiXeroxUtils,
 * and the stylesheet list and logo build on the base class's. The login-field focus rule falls
 * back to a computed default when no setting exists. validateEwbVersion reads the request's
 * User-Agent and rejects a recognised version below the minimum.
 */
package com.brarorex.device.web.fujixerox.resource;

import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.fujixerox.util.Version;
import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session-scoped behind a class-based proxy, so singletons can hold one reference while each HTTP
 * session gets its own instance.
 */
@FujiXerox
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class FujiXeroxDeviceStyle extends DefaultDeviceStyle {

  private static final Logger LOGGER = LoggerFactory.getLogger(FujiXeroxDeviceStyle.class);

  private static final Version MIN_EWB_VERSION = new Version("5.0");

  /**
   * Anchored at the start of the header and captures only major.minor. So "FX-EWB/5.1.2 ..."
   * yields "5.1", and a header where the token appears later does not match.
   */
  private static final Pattern USER_AGENT_EWB_VERSION_MATCHER =
      Pattern.compile("^FX-EWB/(\\d+\\.\\d+)");

  public static final String STYLE_SOURCE = "/device-web/css/fx/style.css";
  public static final String CUSTOM_LOGO = "device/fx-apeos-vi/logo.png";

  private final WebContentUtil webContentUtil;

  private final FujiXeroxUtils fujiXeroxUtils;

  @Autowired
  public FujiXeroxDeviceStyle(
      ExtDeviceAPI extDeviceAPI,
      TransactionHelper transactionHelper,
      MessageSource messageSource,
      WebContentUtil webContentUtil,
      FujiXeroxUtils fujiXeroxUtils) {
    super(extDeviceAPI, transactionHelper, messageSource);
    this.webContentUtil = webContentUtil;
    this.fujiXeroxUtils = fujiXeroxUtils;
  }

  /**
   * Each optional setting is applied only when present; otherwise the builder keeps its own value.
   * Auto-focus is true only for "Y" in any case, so "y" gives true, and "N" or "yes" gives false.
   * The numeric flag is always set, from getDeviceConfigBoolean.
   */
  protected void populateDeviceStyleBundle(
      long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
    fujiXeroxUtils
        .getDeviceConfig(deviceId, FujiXeroxConfigOption.FX_UI_HEADER_COLOR)
        .ifPresent(builder::setHeaderBackgroundColor);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, FujiXeroxConfigOption.FX_UI_HEADER_TEXT_COLOR)
        .ifPresent(builder::setHeaderTextColor);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, CommonConfigOption.WELCOME_TEXT)
        .ifPresent(builder::setWelcomeMessagePattern);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, CommonConfigOption.LOGIN_INSTRUCTION)
        .ifPresent(builder::setLoginInstructions);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL)
        .ifPresent(builder::setAccessDeviceButtonLabel);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL)
        .ifPresent(builder::setIntegratedScanningButtonLabel);
    fujiXeroxUtils
        .getDeviceConfig(deviceId, CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS)
        .map("Y"::equalsIgnoreCase)
        .ifPresent(builder::setAutoFocusLoginField);
    builder.setLoginIdFieldNumeric(
        fujiXeroxUtils.getDeviceConfigBoolean(
            deviceId, CommonConfigOption.LOGIN_ID_FIELD_NUMERIC));
  }

  @Override
  public List<String> getStyleSources() {
    // Appends the device stylesheet after the base list so it comes last; each call returns a new
    // list.
    return Stream.concat(super.getStyleSources().stream(), Stream.of(STYLE_SOURCE))
        .collect(Collectors.toList());
  }

  @Override
  public String getLogoSource(long deviceId) {
    // A custom logo in the web directory takes precedence over the base logo for every device;
    // deviceId matters only in the fallback.
    if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
      return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
    }
    return super.getLogoSource(deviceId);
  }

  public boolean isAutoFocusLoginIdField(long deviceId, boolean masked) {
    // An explicit auto-focus setting decides outright. Without one, focus is on when the field is
    // numeric and unmasked, or when the device-generation check in fujiXeroxUtils returns false.
    // For example, a numeric, masked field on a device that passes that check gives false.
    return getAutoFocusLoginIdField(deviceId)
        .orElseGet(
            () ->
                (isLoginIdFieldNumeric(deviceId) && !masked)
                    || !fujiXeroxUtils.isApeosPortSevenDeviceOrGreater(deviceId));
  }

  /**
   * Returns true when the header is null or carries no matching token, so only a recognised
   * version below MIN_EWB_VERSION fails. For example, "FX-EWB/4.9" captures "4.9", which is then
   * compared against 5.0.
   */
  boolean isEwbVersionValid(@Nullable String userAgent) {
    return Optional.ofNullable(userAgent)
        .map(USER_AGENT_EWB_VERSION_MATCHER::matcher)
        .filter(Matcher::find)
        .map(matcher -> new Version(matcher.group(1)))
        .map(ewbVersion -> ewbVersion.compareTo(MIN_EWB_VERSION) >= 0)
        .orElse(true);
  }

  public void validateEwbVersion(HttpServletRequest request) {
    String userAgent = request.getHeader("User-Agent");
    // A missing User-Agent passes. A failure logs the header and throws with a localised message,
    // ending the request here.
    if (!isEwbVersionValid(userAgent)) {
      LOGGER.warn("FujiXerox embedded web browser does not meet minimum requirements: {}", userAgent);
      throw new BrowserNotSupportedException(fujiXeroxUtils.getMessage("validation.ewb.min-version"));
    }
  }
}
