/*
 * Restores a web user's session when a request arrives unauthenticated but the device still
 * reports a logged-in user. saveSessionData stores a snapshot of the current UserSession and
 * ScanSettings in a cache keyed by the device's vendor id. handle finds the request's
 * DeviceSession, and restoreSession copies the snapshot back only when the usernames match, then
 * saves it again and records activity. handle returns true every time, so requests are never
 * blocked here.
 */
package com.brarorex.device.web.sharposan2;

import com.google.common.cache.Cache;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.security.SecurityProvider;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.session.HttpSessionData;
import com.brarorex.device.web.util.Caches;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Provides standard security semantics for Sharp-related Web clients. */
@SuppressWarnings({"CdiInjectionPointsInspection", "CdiManagedBeanInconsistencyInspection"})
@SharpOsaN2
@Component
public class SharpOsaN2SecurityProvider implements SecurityProvider {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2SecurityProvider.class);

  private final SharpOsaN2Manager sharpOsaN2Manager;
  // Holds one snapshot per vendor device id. A later save for the same device replaces the earlier
  // one.
  private final Cache<String, HttpSessionData> loggedInSessions = Caches.createCache();
  private final UserSession userSession;
  private final ScanSettings scanSettings;

  /**
   * Creates a new security provider for the application.
   *
   * @param userSession the user session for the security provider
   * @param scanSettings the map of scan settings to restore to
   * @param sharpOsaN2Manager the {@code SharpOsaN2Manager}
   */
  @Autowired
  public SharpOsaN2SecurityProvider(
      final UserSession userSession,
      final ScanSettings scanSettings,
      final SharpOsaN2Manager sharpOsaN2Manager) {
    this.userSession = userSession;
    this.scanSettings = scanSettings;
    this.sharpOsaN2Manager = sharpOsaN2Manager;
  }

  @Override
  public boolean handle(
      final HttpServletRequest request, final HttpServletResponse response) {
    // Only unauthenticated requests try a restore. A request with no device session maps to false.
    if (!userSession.isAuthenticated()) {
      if (DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
          .map(deviceSession -> restoreSession(request, deviceSession))
          .orElse(false)) {
        logger.debug("Restored session data for {} as: {}", userSession.getUsername(), userSession);
      }
    }

    return true;
  }

  private void saveSessionData(
      final DeviceUserSession deviceUserSession, final HttpSessionData sessionData) {
    loggedInSessions.put(deviceUserSession.getSharpDeviceId(), sessionData);
    logger.debug("Saved session data for {} as: {}", sessionData.getUserSession().getUsername(), sessionData);
  }

  // A null or logged-out device user session throws IllegalArgumentException before anything is
  // cached.
  public void saveSessionData(final DeviceUserSession deviceUserSession) {
    if (deviceUserSession == null) {
      throw new IllegalArgumentException("User device session is null");
    } else if (!deviceUserSession.isLoggedIn()) {
      throw new IllegalArgumentException("User device session is not logged in");
    }

    saveSessionData(
        deviceUserSession,
        new HttpSessionData.Builder(userSession).setScanSettings(scanSettings).build());
  }

  boolean restoreSession(
      final HttpServletRequest request, final DeviceSession deviceSession) {
    final DeviceUserSession loggedInUserSession =
        deviceSession.getLoggedInUserSession().orElse(null);
    if (loggedInUserSession == null) {
      return false;
    }

    // If the session has timed out and we weren't in the middle of an app then we skip restoring
    // the session
    if (!deviceSession.isEnabled() && loggedInUserSession.hasNoAppRedirectUrl()) {
      return false;
    }

    // With no stored snapshot there is nothing to restore, so the user stays unauthenticated.
    final HttpSessionData previousSessionData =
        loggedInSessions.getIfPresent(loggedInUserSession.getSharpDeviceId());
    if (previousSessionData == null) {
      return false;
    } else if (previousSessionData.getUserSession() == null
        || !loggedInUserSession
            .getAuthenticatedUsername()
            .equals(previousSessionData.getUserSession().getUsername())) {
      // The previous session was not a match - we are trying to restore a different user
      // or there was no user session
      clearDeviceSession(deviceSession);
      // Example: if user A is logged in on the device but the snapshot belongs to user B, the
      // snapshot is dropped and no restore happens.
      return false;
    }

    // Restore using the session data
    loggedInUserSession.setAppRedirectUrl(null);
    // The UI session id becomes null when the request carries none.
    deviceSession.setSharpUiSessionId(DeviceSessionUtil.getUiSessionId(request).orElse(null));
    // The snapshot's user state is copied into the current request's session bean, which makes it
    // authenticated.
    userSession.deepCopyFrom(previousSessionData.getUserSession());
    // Saved scan settings, if any, are merged into the current settings.
    previousSessionData.getScanSettings().ifPresent(scanSettings::merge);
    // Saves again from the restored state. This throws IllegalArgumentException if the device user
    // session is not marked as logged in.
    saveSessionData(loggedInUserSession);
    DeviceSessionUtil.getUiSessionId(request).ifPresent(deviceSession::setSharpUiSessionId);
    // Records activity on the device session once the restore is done.
    deviceSession.updateActivity();
    return true;
  }

  public void clearDeviceSession(final DeviceSession deviceSession) {
    loggedInSessions.invalidate(deviceSession.getSharpDeviceId());
  }
}
