/*
 * Acts as the HP request security hook and carries a user session across requests by means of a
 * one-off login token. saveSession or saveSessionWithToken stores a deepCopy of an authenticated
 * session under a token in an in-memory cache. On a later request, handle reads the login-token
 * parameter, looks the token up, and copies the stored session into the injected UserSession. It
 * also records the OXPd UI context id sent by the device for each device id.
 */
package com.brarorex.device.web.hp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.security.SecurityProvider;
import com.brarorex.device.web.security.SecurityTokenException;
import com.brarorex.device.web.session.UserSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Hp
@Component
public class HpSecurityProvider implements SecurityProvider {
  private static final Logger logger = LoggerFactory.getLogger(HpSecurityProvider.class);

  private static final int EXPIRY_DURATION = 30;
  private static final TimeUnit EXPIRY_UNIT = TimeUnit.MINUTES;
  public static final String LOGIN_TOKEN_PARAM = "login-token";

  private final HpUiContextCache cache;
  private final DeviceResources resources;
  private final UserSession userSession;
  /**
   * Shared across every request this bean serves and keyed by login token. An entry expires 30
   * minutes after it was last written or read.
   */
  private final Cache<String, UserSession> loggedInSessions = createCache();

  @Autowired
  public HpSecurityProvider(
      final UserSession userSession,
      final HpUiContextCache cache,
      @Hp final DeviceResources resources) {

    this.userSession = userSession;
    this.cache = cache;
    this.resources = resources;
    logger.debug("Created HpSecurityProvider");
  }

  @Override
  public boolean handle(final HttpServletRequest request, final HttpServletResponse response) {
    // Restores the session first, so an unknown token throws before any UI context id is stored.
    restoreSessionIfNeeded(request);
    storeUiContextIdIfNeeded(request);
    // Always returns true. The only way a request is rejected here is the SecurityTokenException
    // thrown from restoreSession.
    return true;
  }

  private void restoreSessionIfNeeded(final HttpServletRequest request) {
    String loginToken = request.getParameter(LOGIN_TOKEN_PARAM);
    logger.debug("loginToken present: {}", !StringUtils.isEmpty(loginToken));
    // A missing or empty token skips restoration and leaves the current session unchanged.
    if (!StringUtils.isEmpty(loginToken)) {
      restoreSession(loginToken);
    }
  }

  private void storeUiContextIdIfNeeded(final HttpServletRequest request) {
    final String uiContextId = request.getHeader("OXPd.UIContextId");
    logger.debug("uiContextId: {}", uiContextId);
    // The device id is extracted only when the header is present and non-empty. That id is then
    // mapped to the latest UI context id in HpUiContextCache.
    if (!StringUtils.isEmpty(uiContextId)) {
      final long deviceId = resources.extractDeviceId(request);
      cache.setUiContextIdPerDevice(deviceId, uiContextId);
    }
  }

  /**
   * Generates a random UUID as the token and stores a deepCopy of the session under it. The caller
   * must hand the returned token back as the login-token request parameter to restore the session.
   */
  public String saveSession(final UserSession authenticatedSession) {
    UserSession replicatedSession = authenticatedSession.deepCopy();
    final String loginToken = UUID.randomUUID().toString();
    loggedInSessions.put(loginToken, replicatedSession);
    logger.debug("Saved session data for {} as: {}",
        replicatedSession.getUsername(),
        replicatedSession);

    return loginToken;
  }

  /**
   * Works like saveSession, but the caller supplies the token. If an entry already exists under
   * that token, it is replaced.
   */
  public void saveSessionWithToken(final String loginToken, final UserSession authenticatedSession) {
    UserSession replicatedSession = authenticatedSession.deepCopy();
    loggedInSessions.put(loginToken, replicatedSession);
    logger.debug("Saved session (with token) data for {} as: {}",
        replicatedSession.getUsername(),
        replicatedSession);
  }

  private void restoreSession(final String loginToken) {

    UserSession previousSession = loggedInSessions.getIfPresent(loginToken);
    // A token that was never saved, or whose entry has expired, is treated the same as an invalid
    // one.
    if (previousSession == null) {
      // we can't proceed here, we need to throw an error
      throw new SecurityTokenException("Invalid token");
    }
    // Copies the stored session into the request's injected UserSession. The cached entry stays in
    // place and can be restored again until it expires.
    userSession.deepCopyFrom(previousSession);

    logger.debug("Restored session data for {} as: {}", previousSession.getUsername(), userSession);
  }

  /**
   * With expireAfterAccess, each restore resets the 30-minute timer. The listener only logs
   * removals that count as evictions, such as expiry; a replacement made by a put with an existing
   * token is not logged.
   */
  private static <K, V> Cache<K, V> createCache() {
    return CacheBuilder.newBuilder()
        .expireAfterAccess(EXPIRY_DURATION, EXPIRY_UNIT)
        .removalListener(notification ->
            {
              if (notification.wasEvicted()) {
                //old sessions are automatically evicted from the cache
                logger.debug("LoggedInSessions data evicted");
              }
            }
        ).build();
  }
}
