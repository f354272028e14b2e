/*
 * Supplies the look of the HP device web screens for a session. It fills the style bundle from the
 * device's configured labels and colours, adds an HP stylesheet after the inherited ones, and
 * swaps in custom logos when they exist in the web directory. The bean is session scoped behind a
 * class proxy, so each HTTP session gets its own instance while singletons can still inject it.
 * Anything not overridden here falls back to DefaultDeviceStyle.
 */
package com.brarorex.device.web.hp.resource;

import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

  private static final String STYLE_SOURCE = "/device-web/css/hp/style.css";
  private static final String STYLE_SOURCE_MODERN = "/device-web/css/hp/style-modern.css";

  // Optional custom logos, used when present in the web directory.
  static final String CUSTOM_LOGO = "device/hp-oxp/logo.png";
  static final String CUSTOM_SMALL_LOGO = "device/hp-oxp/small-logo.png";

  private final ExtDeviceAPI extDeviceAPI;
  private final WebContentUtil webContentUtil;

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

  protected void populateDeviceStyleBundle(
      final long deviceId, final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {

    // Throws IllegalArgumentException when findDevice yields nothing for this id and type.
    HpOxpEntExtDevice device =
        extDeviceAPI
            .findDevice(deviceId, HpOxpEntExtDevice.class)
            .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
    // Optional settings are copied only when present, so unset ones keep whatever the builder
    // already holds, while the two numeric-pad flags are always written.
    device.getLoginInstruction().ifPresent(builder::setLoginInstructions);
    device.getHeaderColor().ifPresent(builder::setHeaderBackgroundColor);
    device.getHeaderTextColor().ifPresent(builder::setHeaderTextColor);
    device.getAccessDeviceLabel().ifPresent(builder::setAccessDeviceButtonLabel);
    device.getIntegratedSettingLabel().ifPresent(builder::setIntegratedScanningButtonLabel);
    builder.setLoginIdFieldNumeric(device.isLoginIdFieldNumeric());
    builder.setVirtualNumberPadSupported(device.isVirtualNumberPadSupported());
  }

  /**
   * Fixed for HP: the auth screen shows a home button but never a back button.
   */
  public boolean isShowHomeButtonOnAuthScreen() {
    return true;
  }

  public boolean isShowBackButtonOnAuthScreen() {
    return false;
  }

  @Override
  @Nonnull
  public List<String> getStyleSources(long deviceId) {
    // The modern-UI flag here comes from the per-device style bundle, whereas the no-argument
    // overload below uses super.isUseModernUi() instead.
    boolean useModernUi = super.computeStyleBundle(deviceId).isUseModernUi();

    // The HP stylesheet is appended last, so by CSS cascade order its rules win over earlier ones
    // of equal specificity. For example, modern UI gives the parent sources followed by
    // style-modern.css.
    return Stream.concat(
            super.getStyleSources(deviceId).stream(),
            Stream.of(useModernUi ? STYLE_SOURCE_MODERN : STYLE_SOURCE))
        .collect(Collectors.toList());
  }

  @Override
  @Nonnull
  public List<String> getStyleSources() {
    boolean useModernUi = super.isUseModernUi();

    return Stream.concat(
            super.getStyleSources().stream(),
            Stream.of(useModernUi ? STYLE_SOURCE_MODERN : STYLE_SOURCE))
        .collect(Collectors.toList());
  }

  @Override
  @Nonnull
  public String getLogoSource(long deviceId) {
    // A custom logo.png in the web directory wins over the parent's default for every device,
    // since the path does not depend on deviceId.
    if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
      return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
    }
    return super.getLogoSource(deviceId);
  }

  @Override
  @Nonnull
  public String getSmallLogoSource(long deviceId) {
    // Same fallback as the full logo, using small-logo.png.
    if (webContentUtil.fileExistsInWebDir(CUSTOM_SMALL_LOGO)) {
      return webContentUtil.getRelativeWebPath(CUSTOM_SMALL_LOGO);
    }
    return super.getSmallLogoSource(deviceId);
  }
}
