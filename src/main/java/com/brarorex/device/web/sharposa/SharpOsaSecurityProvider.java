/*
 * Restores a device user's web session when a request arrives unauthenticated, using a cache of
 * session snapshots keyed by the Sharp device ID. saveSessionData stores a copy-source of the
 * current UserSession and ScanSettings once a device user is logged in. On a later request, handle
 * finds the DeviceSession for the request, and restoreSession checks that the cached username
 * still matches the device's authenticated user. It then copies the snapshot back into the
 * request's UserSession and ScanSettings. A mismatch drops the cached entry instead.
 */
package com.brarorex.device.web.sharposa;

import com.google.common.cache.Cache;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.security.SecurityProvider;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposa.session.DeviceUserSession;
import com.brarorex.device.web.sharposa.session.HttpSessionData;
import com.brarorex.device.web.util.Caches;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SharpOsa
@Component
public class SharpOsaSecurityProvider implements SecurityProvider {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaSecurityProvider.class);
  private final SharpOsaManager sharpOsaManager;
  /**
   * Entries are keyed by getSharpDeviceId and hold the UserSession and ScanSettings captured at
   * save time; eviction and expiry follow whatever Caches.createCache configures.
   */
  private final Cache<String, HttpSessionData> loggedInSessions = Caches.createCache();
  private final UserSession userSession;
  private final ScanSettings scanSettings;

  @Autowired
  public SharpOsaSecurityProvider(UserSession userSession,
      ScanSettings scanSettings,
      SharpOsaManager sharpOsaManager) {
    this.userSession = userSession;
    this.scanSettings = scanSettings;
    this.sharpOsaManager = sharpOsaManager;
  }

  @Override
  public boolean handle(HttpServletRequest request, HttpServletResponse response) {
    // Restoration is attempted only for unauthenticated sessions; an absent DeviceSession maps to
    // false, so nothing is logged.
    if (!userSession.isAuthenticated()
        && DeviceSessionUtil.getSession(sharpOsaManager, request)
        .map(deviceSession -> restoreSession(request, deviceSession))
        .orElse(false)) {
      logger.debug("Restored session data for {} as: {}", userSession.getUsername(),
          userSession);
    }
    // Always returns true, whether or not a session was restored.
    return true;
  }

  private void saveSessionData(DeviceUserSession deviceUserSession, HttpSessionData sessionData) {
    loggedInSessions.put(deviceUserSession.getSharpDeviceId(), sessionData);
    logger.debug("Saved session data for {} as: {}", sessionData.getUserSession().getUsername(),
        sessionData);
  }

  /**
   * Throws IllegalArgumentException when the device session is null or not logged in, so callers
   * must only save after a successful login.
   */
  public void saveSessionData(DeviceUserSession deviceUserSession) {
    if (deviceUserSession == null) {
      throw new IllegalArgumentException("User device session is null");
    } else if (!deviceUserSession.isLoggedIn()) {
      throw new IllegalArgumentException("User device session is not logged in");
    }
    saveSessionData(deviceUserSession,
        new HttpSessionData.Builder(userSession).setScanSettings(scanSettings).build());
  }

  /**
   * Package-private so handle can call it. Returns true only when a cached snapshot exists for the
   * logged-in user's device ID and its username equals the device's authenticated username.
   */
  boolean restoreSession(HttpServletRequest request, DeviceSession deviceSession) {
    final DeviceUserSession loggedInUserSession = deviceSession.getLoggedInUserSession()
        .orElse(null);
    if (loggedInUserSession == null) {
      return false;
    } else if (!deviceSession.isEnabled() && loggedInUserSession.hasNoAppRedirectUrl()) {
      return false;
    }
    final HttpSessionData previousSessionData = loggedInSessions
        .getIfPresent(loggedInUserSession.getSharpDeviceId());
    if (previousSessionData != null) {
      // A snapshot whose username differs from the device's current user is discarded, so one
      // user's session is never copied into another's request.
      if (previousSessionData.getUserSession() == null
          || !loggedInUserSession.getAuthenticatedUsername()
          .equals(previousSessionData.getUserSession().getUsername())) {
        clearDeviceSession(deviceSession);
        return false;
      }
      // Clearing the redirect URL consumes it, so a later restore on a disabled device session
      // takes the early return above.
      loggedInUserSession.setAppRedirectUrl(null);
      deviceSession.setSharpUiSessionId(DeviceSessionUtil.getUiSessionId(request).orElse(null));
      // Copies the cached state into this request's UserSession before re-saving, so the new
      // snapshot reflects the restored user.
      userSession.deepCopyFrom(previousSessionData.getUserSession());
      previousSessionData.getScanSettings().ifPresent(scanSettings::merge);
      // Re-saving refreshes the cache entry from the just-restored state; it throws if
      // loggedInUserSession is no longer logged in.
      saveSessionData(loggedInUserSession);
      DeviceSessionUtil.getUiSessionId(request).ifPresent(deviceSession::setSharpUiSessionId);
      deviceSession.updateActivity();
      return true;
    }
    return false;
  }

  public void clearDeviceSession(DeviceSession deviceSession) {
    loggedInSessions.invalidate(deviceSession.getSharpDeviceId());
  }
}
