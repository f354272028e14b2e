/*
 * Sends authentication, pull-print and scan application settings to the device through the legacy
 * SOAP outbound. Each setting is wrapped in a new CmTypeDetailSetting and sent under that
 * application's number. The class reuses the inherited authDetail, pullPrintDetail and scanDetail
 * fields, and for authentication also returns the set of auth screens in use.
 */
package com.brarorex.device.web.konica;

import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupLegacySession extends SetupSession {

  private static final Logger logger = LoggerFactory.getLogger(SetupLegacySession.class);
  /**
   * The same object that is passed to the superclass; it is held here to read the per-application
   * numbers.
   */
  private final KonicaSoapOutboundLegacy soapOutboundLegacy;

  SetupLegacySession(
      final KonicaSoapOutboundLegacy soapOutboundLegacy,
      final String authKey,
      final KMDeviceManager.StatusCallback statusCallback) {

    super(soapOutboundLegacy, authKey, statusCallback);
    this.soapOutboundLegacy = soapOutboundLegacy;
  }

  @Override
  protected Set<PreAuthResult> setAuthApplicationDetails(
      final Locale locale,
      final AuthenticationOptions options,
      final KMExtDeviceConfig config,
      final boolean advancedFeatures)
      throws SetupException {

    CmTypeDetailSetting detail = new CmTypeDetailSetting();
    authDetail.setLangcode((short) 2);

    EnumSet<PreAuthResult> authScreens =
        buildAuthScreens(locale, options, config, advancedFeatures);
    if (logger.isDebugEnabled()) {
      logger.debug("Auth screens: {}", authDetail.getScreenPartsList().getArraySize());
      logger.debug("Auth controls: {}", authDetail.getControlList().getArraySize());
      logger.debug("Auth screen parts: {}", authDetail.getScreenPartsList().getArraySize());
      logger.debug("Auth control state list: {}", authDetail.getControlStateList().getArraySize());
      logger.debug("Auth screens in use: {}", authScreens);
    }

    buildMainAuthScreen(
        authDetail,
        options,
        locale,
        config.getAuthScreenTitle(),
        config.getWelcomeOverride1(),
        config.getWelcomeOverride2());

    // When the authentication function has counter limit or counter management equal to 1, the
    // account map is turned off; counterLimit 1 with counterManagement 0 still disables it.
    if (authDetail.getAuthenticationFunction().getCounterLimit() == 1
        || authDetail.getAuthenticationFunction().getCounterManagement() == 1) {
      setUseAccountMap(false);
    }

    // authDetail is attached only after every change above, then sent under the authentication app
    // number; the returned set tells the caller which auth screens are in use.
    detail.setAuthentication(authDetail);
    setApplicationDetails(soapOutboundLegacy.getAuthAppNo(), detail);

    return authScreens;
  }

  @Override
  protected void setPullPrintApplicationDetails() throws SetupException {

    CmTypeDetailSetting detail = new CmTypeDetailSetting();
    // Only the pull-print part is set on the fresh wrapper before it goes out under the pull-print
    // app number; the scan method below follows the same pattern with its own part and number.
    detail.setPullPrint(pullPrintDetail);

    setApplicationDetails(soapOutboundLegacy.getPullPrintAppNo(), detail);
  }

  @Override
  protected void setScanApplicationDetails() throws SetupException {
    CmTypeDetailSetting detail = new CmTypeDetailSetting();
    detail.setScan(scanDetail);
    setApplicationDetails(soapOutboundLegacy.getScanAppNo(), detail);
  }
}
