/*
 * Pairs a user session with optional scan settings. The Builder stores the result of deepCopy() on
 * the given user session. It takes scan settings only through setScanSettings. build() passes the
 * Builder's two fields to the private constructor, and the built object exposes no setters.
 */
package com.brarorex.device.web.sharposan2.session;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;

import java.util.Optional;

/**
 * Complete (immutable) HTTP Session for the SharpOSA N2 integration
 *
 */
public final class HttpSessionData extends HttpSessionDataBase {

  private HttpSessionData(Builder builder) {
    super(builder.userSession, builder.scanSettings);
  }

  public UserSession getUserSession() {
    return userSession;
  }

  public Optional<ScanSettings> getScanSettings() {
    return Optional.ofNullable(scanSettings);
  }

  public static class Builder extends HttpSessionDataBase {

    public Builder(UserSession userSession) {
      super(userSession.deepCopy(), null);
    }

    /**
     * Add ScanSettings for the current session
     *
     * @param scanSettings ScanSettings object
     * @return Current <code>Builder</code> object
     */
    public Builder setScanSettings(ScanSettings scanSettings) {
      if (scanSettings == null) {
        throw new IllegalArgumentException("scanSettings could not be null.");
      }

      // Settings without a scan action ID are ignored, which leaves any earlier value (null by
      // default) in place, and the call still returns this for chaining.
      if (scanSettings.getScanActionId().isPresent()) {
        this.scanSettings = scanSettings.copy();
      }

      return this;
    }

    public HttpSessionData build() {
      return new HttpSessionData(this);
    }
  }
}
