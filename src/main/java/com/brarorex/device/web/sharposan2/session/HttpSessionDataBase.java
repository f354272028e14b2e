package com.brarorex.device.web.sharposan2.session;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;

import javax.annotation.Nullable;

/**
 * Base class for HttpSessionData, contains the state variables for the Html integration
 *
 */
abstract class HttpSessionDataBase {

  protected final UserSession userSession;
  /**
   * Not final so the Builder can set it after construction; null means no scan settings, which
   * getScanSettings() turns into an empty Optional.
   */
  protected ScanSettings scanSettings;

  protected HttpSessionDataBase(
      final UserSession userSession, @Nullable final ScanSettings scanSettings) {

    this.userSession = userSession;
    this.scanSettings = scanSettings;
  }
}
