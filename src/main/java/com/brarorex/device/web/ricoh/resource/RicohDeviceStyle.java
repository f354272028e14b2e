/*
 * Builds the Ricoh look of the device web pages for one HTTP session. Header colours, welcome text
 * and button labels are taken from per-device configuration, and each value is set only where one
 * exists, so the default bundle applies otherwise. Ricoh stylesheets are appended after the
 * parent's list, with the modern sheet added only when the bundle or parent reports the modern UI.
 * A Ricoh logo is used only if the file exists in the web directory.
 */
package com.brarorex.device.web.ricoh.resource;

import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session scope with a target-class proxy gives each HTTP session its own instance, while
 * singletons can still inject it through the proxy.
 */
@Ricoh
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RicohDeviceStyle extends DefaultDeviceStyle {

  private final RicohUtils ricohUtils;
  private final WebContentUtil webContentUtil;

  public static final String STYLE_SOURCE = "/device-web/css/ricoh/style.css";
  public static final String STYLE_SOURCE_MODERN = "/device-web/css/ricoh/style-modern.css";

  @Autowired
  public RicohDeviceStyle(
      final ExtDeviceAPI extDeviceAPI,
      final TransactionHelper transactionHelper,
      final MessageSource messageSource,
      final RicohUtils ricohUtils,
      final WebContentUtil webContentUtil) {
    super(extDeviceAPI, transactionHelper, messageSource);
    this.ricohUtils = ricohUtils;
    this.webContentUtil = webContentUtil;
  }

  /**
   * Every lookup goes through ricohUtils.getDeviceConfig and is applied with ifPresent, so a
   * missing option leaves whatever the builder already held. Auto-focus of the login field is
   * always forced off, whatever the configuration says.
   */
  protected void populateDeviceStyleBundle(final long deviceId,
      final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {

    // get headerTextColor
    ricohUtils.getDeviceConfig(deviceId, CommonConfigOption.HEADER_TEXTCOLOR).ifPresent(builder::setHeaderTextColor);

    // get headerBackgroundColor
    ricohUtils.getDeviceConfig(deviceId, CommonConfigOption.HEADER_COLOR)
        .ifPresent(builder::setHeaderBackgroundColor);

    // get welcomeMessagePattern
    ricohUtils.getDeviceConfig(deviceId, CommonConfigOption.WELCOME_TEXT)
        .ifPresent(builder::setWelcomeMessagePattern);

    // get accessDeviceButtonLabel
    ricohUtils
        .getDeviceConfig(deviceId, CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL)
        .ifPresent(builder::setAccessDeviceButtonLabel);

    // get integratedScanningButtonLabel
    ricohUtils
        .getDeviceConfig(deviceId, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL)
        .ifPresent(builder::setIntegratedScanningButtonLabel);

    // set autoFocusLoginField
    builder.setAutoFocusLoginField(false);
  }

  @Override
  public List<String> getStyleSources(long deviceId) {
    // This computes the full style bundle for the device just to read the modern-UI flag before
    // building the list.
    final boolean useModernUi = super.computeStyleBundle(deviceId).isUseModernUi();

    final Stream<String> ricohStyles =
        useModernUi
            ? Stream.of(STYLE_SOURCE, STYLE_SOURCE_MODERN)
            : Stream.of(STYLE_SOURCE);

    // The parent's sheets come first, so the Ricoh sheets load later and win on equal CSS
    // specificity. With modern UI the result is the parent list, then style.css, then
    // style-modern.css.
    return Stream.concat(super.getStyleSources(deviceId).stream(), ricohStyles)
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getStyleSources() {
    // The no-device variant takes the modern-UI flag from the parent's current state instead of a
    // device bundle.
    final boolean useModernUi = super.isUseModernUi();

    final Stream<String> ricohStyles =
        useModernUi
            ? Stream.of(STYLE_SOURCE, STYLE_SOURCE_MODERN)
            : Stream.of(STYLE_SOURCE);

    return Stream.concat(super.getStyleSources().stream(), ricohStyles)
        .collect(Collectors.toList());
  }

  @Override
  public String getLogoSource(final long deviceId) {

    // The same relative path is checked and then resolved, so a Ricoh logo placed in the web
    // directory overrides the parent's logo for every device.
    if (webContentUtil.fileExistsInWebDir("device/ricoh/logo.png")) {
      return webContentUtil.getRelativeWebPath("device/ricoh/logo.png");
    }

    return super.getLogoSource(deviceId);
  }

  public String getMainLayout() {
    return "ricoh/layout/main-layout";
  }
}
