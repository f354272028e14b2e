/*
 * Session-scoped style bean that brands Sharp OSA N2 device screens. populateDeviceStyleBundle
 * copies per-device config values into the style bundle builder. The logo getters choose a Toshiba
 * or Sharp image by device type and fall back to the parent when the device id is -1 or the file
 * is absent. The style source lists append the Sharp stylesheet after the parent's, and login-ID
 * autofocus is turned off. Session scope with a class-based proxy lets longer-lived beans hold a
 * reference while each HTTP session resolves its own instance.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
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

@SharpOsaN2
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharpOsaN2DeviceStyle extends DefaultDeviceStyle {

  /**
   * These paths are relative to the web content directory and are checked with fileExistsInWebDir
   * before use.
   */
  static final String CUSTOM_LOGO = "device/sharp-osa-n2/logo.png";
  static final String CUSTOM_SMALL_LOGO = "device/sharp-osa-n2/small-logo.png";
  static final String CUSTOM_LOGO_TOSHIBA = "device/toshiba-econnect-n2/logo.png";
  static final String CUSTOM_SMALL_LOGO_TOSHIBA = "device/toshiba-econnect-n2/small-logo.png";

  /**
   * Kept here as well as in the parent because the config and device-type lookups in this class
   * need it.
   */
  private final ExtDeviceAPI extDeviceAPI;
  private final WebContentUtil webContentUtil;

  @Autowired
  public SharpOsaN2DeviceStyle(final ExtDeviceAPI extDeviceAPI,
                               final TransactionHelper transactionHelper,
                               final MessageSource messageSource,
                               final WebContentUtil webContentUtil) {
    super(extDeviceAPI, transactionHelper, messageSource);
    this.extDeviceAPI = extDeviceAPI;
    this.webContentUtil = webContentUtil;
  }

  /**
   * Each option is applied only when ConfigUtil returns a value, so an absent option leaves the
   * builder's existing setting. The two button labels are also filtered for blank text, so an
   * empty label cannot replace them, while colours, welcome text and login instructions are set
   * even when blank.
   */
  protected void populateDeviceStyleBundle(final long deviceId,
                                           final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.HEADER_COLOR, this.extDeviceAPI).ifPresent(builder::setHeaderBackgroundColor);
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.HEADER_TEXTCOLOR, this.extDeviceAPI).ifPresent(builder::setHeaderTextColor);
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.WELCOME_TEXT, this.extDeviceAPI).ifPresent(builder::setWelcomeMessagePattern);
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.LOGIN_INSTRUCTION, this.extDeviceAPI).ifPresent(builder::setLoginInstructions);
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.ACCESS_DEVICE_BUTTON_LABEL, this.extDeviceAPI).filter(StringUtils::isNotBlank).ifPresent(builder::setAccessDeviceButtonLabel);
    ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaN2ConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL, this.extDeviceAPI).filter(StringUtils::isNotBlank).ifPresent(builder::setIntegratedScanningButtonLabel);
  }

  @Nonnull
  @Override
  public String getLogoSource(long deviceId) {

    // A device id of -1 skips the device lookup and goes straight to the parent's logo.
    if (deviceId != -1L) {
      final var deviceType = ConfigUtil.getDeviceTypeName(this.extDeviceAPI, deviceId);
      // Only the exact type name "EXT_TOSHIBA_ECONN_N2" picks the Toshiba logo; any other name,
      // including null, picks the Sharp one.
      final String logoSource = "EXT_TOSHIBA_ECONN_N2".equals(deviceType) ? CUSTOM_LOGO_TOSHIBA : CUSTOM_LOGO;
      // A missing Toshiba file does not fall back to the Sharp file, but goes to the parent's logo
      // instead.
      if (this.webContentUtil.fileExistsInWebDir(logoSource)) {
        return this.webContentUtil.getRelativeWebPath(logoSource);
      }
    }
    return super.getLogoSource(deviceId);
  }

  @Nonnull
  @Override
  public String getSmallLogoSource(long deviceId) {

    if (deviceId != -1L) {
      final var deviceType = ConfigUtil.getDeviceTypeName(this.extDeviceAPI, deviceId);
      // Uses the same type test as getLogoSource, but with the small-logo paths.
      final String logoSource = "EXT_TOSHIBA_ECONN_N2".equals(deviceType) ? CUSTOM_SMALL_LOGO_TOSHIBA : CUSTOM_SMALL_LOGO;
      if (this.webContentUtil.fileExistsInWebDir(logoSource)) {
        return this.webContentUtil.getRelativeWebPath(logoSource);
      }
    }
    return super.getSmallLogoSource(deviceId);
  }

  @Nonnull
  @Override
  public List<String> getStyleSources(long deviceId) {

    // Placed last, the Sharp stylesheet comes after the parent's sheets in a newly built list.
    return Stream.concat(super.getStyleSources(deviceId).stream(),
            Stream.of("/device-web/css/sharp/style.css")).collect(Collectors.toList());
  }

  @Nonnull
  @Override
  public List<String> getStyleSources() {

    // This variant, which takes no device id, appends the same stylesheet after the parent's
    // defaults.
    return Stream.concat(super.getStyleSources().stream(),
            Stream.of("/device-web/css/sharp/style.css")).collect(Collectors.toList());
  }

  /**
   * Returns false whatever the device or masked flag, so the login ID field is never auto-focused.
   */
  public boolean isAutoFocusLoginIdField(long deviceId, boolean masked) {
    return false;
  }
}
