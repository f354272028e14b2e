/*
 * Spring helper that reads per-device config under the Ricoh-prefixed keys and turns the values
 * into typed results. It resolves a device locale with fallbacks, picks ISO or non-ISO paper sizes
 * for it, builds price lines from the device cost calculation, and hashes session ids for logging.
 */
package com.brarorex.device.web.ricoh.util;

import biz.papercut.pcng.util.LocaleUtils;

import com.google.common.hash.Hashing;
import com.brarorex.device.web.ricoh.RicohConfigOption;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.service.SystemDefaultLocaleManager;
import com.brarorex.server.lang.service.UserLocaleManager;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RicohUtils {

  private final SystemDefaultLocaleManager systemDefaultLocaleManager;

  private final ExtDeviceAPI extDeviceAPI;

  @Autowired
  public RicohUtils(final SystemDefaultLocaleManager systemDefaultLocaleManager,
      final ExtDeviceAPI extDeviceAPI,
      final UserLocaleManager userLocaleManager) {

    this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    this.extDeviceAPI = extDeviceAPI;
  }

  public Optional<String> getDeviceConfig(final long deviceId,
      final ExtDeviceConfigOption configOption) {
    // Optional.of needs a non-null value from the API. Values rejected by
    // ExtDeviceCommon.isNotBlankOrDefault become an empty Optional.
    return Optional.of(extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(configOption)))
        .filter(ExtDeviceCommon::isNotBlankOrDefault);
  }

  public boolean getDeviceConfigBoolean(final long deviceId,
      final ExtDeviceConfigOption configOption) {
    // Reads the raw value without the blank/default filter; only the exact string "Y" is true, so
    // "y" or "yes" give false.
    return "Y".equals(
        extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(configOption)));
  }

  public int getDeviceConfigInt(final long deviceId,
      final RicohConfigOption configOption, final int defaultValue) {

    String configVal = getDeviceConfig(deviceId, configOption).orElse("");
    try {
      // Blank or unparseable values fall back, e.g. "12" gives 12, while "abc" or " 12" gives
      // defaultValue because parseInt does not trim.
      return StringUtils.isBlank(configVal) ? defaultValue : Integer.parseInt(configVal);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static String getDeviceConfigKey(final ExtDeviceConfigOption configOption) {
    return RicohConstants.CONFIG_PREFIX + configOption.getKey();
  }

  public Locale getLocale(final long deviceId) {
    String localeString = getDeviceConfig(deviceId, CommonConfigOption.LOCALE_OVERRIDE).orElse("");
    // A locale override that yields null here falls through to the system default, then to the JVM
    // default, so the method never returns null.
    Locale locale = LocaleUtils.getLocaleFromString(localeString);

    if (locale == null) {
      locale = systemDefaultLocaleManager.getDefaultLocale();
    }
    return locale == null ? Locale.getDefault() : locale;
  }

  public static boolean isLocaleUsingISOPaperSizes(Locale locale) {
    // A null locale, or one without a country such as Locale.ENGLISH, counts as ISO and so gets
    // A4/A3.
    if (locale != null && !StringUtils.isBlank(locale.getCountry())) {
      return PaperSizeEnum.getCommonSizesFor(locale).contains(PaperSizeEnum.A4);
    }
    return true;
  }

  protected PaperSizeEnum getDefaultSmallPaperSize(Locale locale) {
    if (isLocaleUsingISOPaperSizes(locale)) {
      return PaperSizeEnum.A4;
    }
    return PaperSizeEnum.LETTER;
  }

  protected PaperSizeEnum getDefaultLargePaperSize(Locale locale) {
    if (isLocaleUsingISOPaperSizes(locale)) {
      return PaperSizeEnum.A3;
    }
    return PaperSizeEnum.SIZE_11X17;
  }

  public PaperSizeEnum getLimitReferencePaperSize(long deviceId, Locale locale) {
    String paperSize = getDeviceConfig(deviceId, CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE)
        .orElse(getDefaultSmallPaperSize(locale).getName()).toLowerCase();

    return PaperSizeEnum.findMatchingSize(paperSize);
  }

  public Collection<PaperSizeEnum> getSupportedPaperSizes(Locale locale) {
    // A HashSet holding the two defaults, so iteration order is not defined.
    Set<PaperSizeEnum> sizes = new HashSet<>();
    sizes.add(getDefaultLargePaperSize(locale));
    sizes.add(getDefaultSmallPaperSize(locale));

    return sizes;
  }

  public RicohPriceLine getPriceLine(long deviceId, PaperSizeEnum paperSize) {
    // Going by the variable names, the fifth flag selects grayscale and the sixth selects duplex;
    // the two null arguments are the same for all four calls.
    double gsSimplex =
        extDeviceAPI.calculatePageCost(deviceId, null, null, paperSize, true, false);

    double clSimplex =
        extDeviceAPI.calculatePageCost(deviceId, null, null, paperSize, false, false);

    double gsDuplex =
        extDeviceAPI.calculatePageCost(deviceId, null, null, paperSize, true, true);

    double clDuplex =
        extDeviceAPI.calculatePageCost(deviceId, null, null, paperSize, false, true);

    // The constructor takes the color price before the grayscale one, which is the reverse of the
    // order of the calls above.
    return new RicohPriceLine(paperSize, clSimplex, gsSimplex, clDuplex, gsDuplex);
  }

  public String getLoggableSessionId(HttpServletRequest request) {
    // hash session id and return the first 5 chars.
    if (request == null || request.getSession(false) == null) {
      return "";
    } else {
      String sessionId = request.getSession().getId();

      String hashedId =
          Hashing.sha256().hashString(sessionId, StandardCharsets.UTF_8).toString();

      return hashedId.substring(0, 5);
    }
  }
}
