/*
 * Base DeviceStyle that builds one DeviceStyleBundle inside a transaction on the first
 * device-specific call and caches it for later calls. Subclasses fill the bundle through
 * populateDeviceStyleBundle, after the inactivity timeout has been set from device config. Once
 * built, an instance is tied to that bundle's device id, and asking for any other device throws.
 * Logo, stylesheet and app-icon sources are fixed defaults. Welcome message patterns are escaped
 * so only {0} acts as a parameter, then formatted with the user's full name.
 */
package com.brarorex.device.web.resource;

import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;

public abstract class DefaultDeviceStyle implements DeviceStyle {

  public static final String DEFAULT_LOGO_SOURCE = "/device-web/images/logo.png";

  public static final String DEFAULT_SMALL_LOGO_SOURCE = "/device-web/images/small-logo.png";

  public static final String DEFAULT_STYLE_SOURCE = "/device-web/css/style.css";

  /**
   * Matches a { that is not followed by "0}" and a } that is not preceded by "{0", which leaves
   * the {0} placeholder itself untouched.
   */
  private static final Pattern BRACKETS_PATTERN = Pattern.compile("\\{(?!0\\})|(?<!\\{0)\\}");

  // Replace all { and } with '{' and '}' -- but only if they are not part of the {0} parameter.
  // Otherwise, MessageFormat.format() will fail (the result of this function
  // gets passed to MessageFormat.format()).
  private static final String BRACKETS_REPLACE_REG = "'$0'";

  private static final String DEFAULT_APP_ICON_SOURCE = "";

  private final ExtDeviceAPI extDeviceAPI;

  private final TransactionHelper transactionHelper;

  private final MessageSource messageSource;

  /**
   * Null until the first computeStyleBundle call. After that it is never replaced, so it holds the
   * first device's bundle for good.
   */
  private DeviceStyleBundle style;

  public DefaultDeviceStyle(
      ExtDeviceAPI extDeviceAPI, TransactionHelper transactionHelper,
      MessageSource messageSource) {
    this.extDeviceAPI = extDeviceAPI;
    this.transactionHelper = transactionHelper;
    this.messageSource = messageSource;
  }

  /**
   * The synchronized method means concurrent first calls build the bundle only once.
   */
  private synchronized DeviceStyleBundle computeStyleBundle(long deviceId) {
    if (style == null) {
      style = transactionHelper.runInTransaction(() -> {
        DeviceStyleBundle.DeviceStyleBundleBuilder builder = DeviceStyleBundle.builder(deviceId);
        populateDeviceStyleBundle(deviceId, builder.setInactivityTimeout(computeInactivityTimeout(deviceId)));
        return builder.build();
      });
    }
    // Guards the cache: a bundle built for device 5 and then asked for device 7 throws here rather
    // than returning device 5's style.
    if (style.getDeviceId() != deviceId) {
      throw new IllegalArgumentException("Style bundle already computed for device ID " + style.getDeviceId()
          + ". Device ID " + deviceId + " should not belong to this session." );
    }
    return style;
  }

  protected int computeInactivityTimeout(long deviceId) {
    // Integer.valueOf throws NumberFormatException if the config value is missing or not numeric,
    // and that exception stops the bundle from being built.
    return Integer.valueOf(extDeviceAPI.getDeviceConfig(deviceId, "system.inactivity-timeout-secs"));
  }

  protected abstract void populateDeviceStyleBundle(
    long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder);

  @Override
  public Optional<String> getHeaderBackgroundColor(long deviceId) {
    return computeStyleBundle(deviceId).getHeaderBackgroundColor();
  }

  @Override
  public Optional<String> getHeaderTextColor(long deviceId) {
    return computeStyleBundle(deviceId).getHeaderTextColor();
  }

  @Override
  public String getLogoSource(long deviceId) {
    return DEFAULT_LOGO_SOURCE;
  }

  @Override
  public String getSmallLogoSource(long deviceId) {
    return DEFAULT_SMALL_LOGO_SOURCE;
  }

  @Override
  public String getAppIconSource() {
    return DEFAULT_APP_ICON_SOURCE;
  }

  @Override
  public List<String> getStyleSources() {
    return Collections.singletonList(DEFAULT_STYLE_SOURCE);
  }

  /**
   * Return templated welcome messages with substituted parameters.
   *
   * Example pseudo code:
   *
   * getWelcomeMessages(userSession) --> {
   *   create a list of welcome messages
   *   for each welcome message {
   *     replace brackets in message
   *     substitute message parameters with values from user session
   *   }
   * }
   */
  @Override
  public List<String> getWelcomeMessages(UserSession userSession) {
    // Each pattern is escaped, then formatted with the full name as argument {0}.
    return computeStyleBundle(userSession.getDeviceId()).getWelcomeMessagePatterns()
        .stream()
        .map(s -> MessageFormat.format(replaceBrackets(s), userSession.getFullName()))
        .collect(Collectors.toList());
  }

  /**
   * Example: "It's {x} {0}" first becomes "It''s {x} {0}", then "It''s '{'x'}' {0}". MessageFormat
   * then outputs "It's {x} " followed by the name.
   */
  protected String replaceBrackets(String string) {
    // Escape all '{' or '}', that are not part of user parameters
    Matcher openBracketsPatternMatcher = BRACKETS_PATTERN.matcher(string.replace("'", "''"));
    return openBracketsPatternMatcher.replaceAll(BRACKETS_REPLACE_REG);
  }

  @Override
  public boolean isScanProgressPageCustomizable() {
    return true;
  }

  @Override
  public boolean isNativeKeyboardSupported(
      long deviceId) {
    return computeStyleBundle(deviceId).isNativeKeyboardSupported();
  }

  @Override
  public boolean isVirtualNumberPadSupported(
      long deviceId) {
    return computeStyleBundle(deviceId).isVirtualNumberPadSupported();
  }

  @Override
  public Optional<String> getLoginInstruction(long deviceId) {
    return computeStyleBundle(deviceId).getLoginInstructions();
  }

  @Override
  public boolean isShowHomeButtonOnAuthScreen() {
    return false;
  }

  @Override
  public boolean isShowBackButtonOnAuthScreen() {
    return true;
  }

  @Override
  public String getAccessDeviceButtonLabel(long deviceId, Locale locale) {
    // When the bundle has no custom label, falls back to the localized device.web.access-device
    // message.
    return computeStyleBundle(deviceId).getAccessDeviceButtonLabel()
        .orElseGet(() -> messageSource.getMessage("device.web.access-device", null, locale));
  }

  @Override
  public String getIntegratedScanningButtonLabel(long deviceId, Locale locale) {
    // Falls back in the same way, to the localized device.web.scan message.
    return computeStyleBundle(deviceId).getIntegratedScanningButtonLabel()
        .orElseGet(() -> messageSource.getMessage("device.web.scan", null, locale));
  }

  @Override
  public int getInactivityTimeout(long deviceId) {
    return computeStyleBundle(deviceId).getInactivityTimeout();
  }

  @Override
  public boolean isLoginIdFieldNumeric(long deviceId) {
    return computeStyleBundle(deviceId).isLoginIdFieldNumeric();
  }

  /**
   * An empty Optional means the bundle left this setting unset.
   */
  public Optional<Boolean> getAutoFocusLoginIdField(
      long deviceId) {
    return computeStyleBundle(deviceId).isAutoFocusLoginIdField();
  }

  @Override
  public boolean isAutoFocusLoginIdField(
      long deviceId, boolean masked) {
    // Defaults to true when the bundle leaves auto-focus unset.
    return getAutoFocusLoginIdField(deviceId).orElse(true);
  }
}
