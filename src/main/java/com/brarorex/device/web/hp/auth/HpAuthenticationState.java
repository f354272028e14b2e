/*
 * Keeps short-lived per-device login state in three Guava caches keyed by device ID: the logged-in
 * user's auth info, a pending card number and an auth context ID. The first two are created with a
 * 60-second duration, the third with the Caches defaults. Once init has registered the service on
 * the event bus, a LogoutCompletedEvent for a device clears all three of its entries, just as
 * clear does. destroy removes that subscription.
 */
package com.brarorex.device.web.hp.auth;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tracks authentication state (per device) for successfully logged in users.
 *
 */
@Service
public class HpAuthenticationState {
    private static final Logger logger = LoggerFactory.getLogger(HpAuthenticationState.class);
    private static final int EXPIRY_DURATION = 60;
    private static final TimeUnit EXPIRY_UNIT = TimeUnit.SECONDS;
    private final Cache<Long, HpAuthInfo> authInfoPerDevice = Caches
            .createCache(EXPIRY_DURATION, EXPIRY_UNIT, false);
    private final Cache<Long, String> cardNumbersPerDevice = Caches
            .createCache(EXPIRY_DURATION, EXPIRY_UNIT, false);
    //Stores the mapping of deviceId and authContextId 
    private final Cache<Long, String> authContextIdPerDevice = Caches
            .createCache();
    private final EventBus eventBus;

    @Autowired
    public HpAuthenticationState(final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public void loginSuccess(final HpAuthInfo authInfo) {
        logger.debug("Login success saved for deviceId {} and user {}",
                authInfo.deviceId, authInfo.username);
        // A later login on the same device replaces the earlier entry; only one auth info is held
        // per device.
        authInfoPerDevice.put(authInfo.deviceId, authInfo);
    }

    /**
     * Empty when nothing was stored for the device, or once the entry has been cleared or dropped
     * by the cache.
     */
    public Optional<HpAuthInfo> getAuthInfoPerDevice(final long deviceId) {
        return Optional.ofNullable(authInfoPerDevice.getIfPresent(deviceId));
    }

    /**
     * Read-and-consume: a non-blank number is removed as it is returned, so an immediate second
     * call gives null. A blank value is returned but stays in the cache.
     */
    public String getCardNumberPerDeviceAndInvalidate(final long deviceId) {
        String cardNumber = cardNumbersPerDevice.getIfPresent(deviceId);
        if (StringUtils.isNotBlank(cardNumber)) {
            cardNumbersPerDevice.invalidate(deviceId);
        }
        return cardNumber;
    }

    public void invalidateCardNumberPerDevice(final long deviceId) {
        cardNumbersPerDevice.invalidate(deviceId);
    }

    public void setCardNumberPerDevice(final long deviceId,
            final String cardNumber) {
        cardNumbersPerDevice.put(deviceId, cardNumber);
    }

    @Subscribe
    public void clearOnLogout(final LogoutCompletedEvent event) {
        long deviceId = event.getDeviceId();
        clear(deviceId);
    }

    /**
     * Removes all three kinds of entry for the device at once; calling it for a device with
     * nothing stored has no effect.
     */
    public void clear(final long deviceId) {
        authInfoPerDevice.invalidate(deviceId);
        cardNumbersPerDevice.invalidate(deviceId);
        authContextIdPerDevice.invalidate(deviceId);
    }

    String getAuthContextIdPerDevice(final long deviceId) {
        return authContextIdPerDevice.getIfPresent(deviceId);
    }

    void setAuthContextIdPerDevice(final long deviceId,
            final String authContextId) {
        // Guava caches reject null values, so a null ID is skipped and any ID already stored for
        // the device stays in place.
        if(authContextId != null) {
            authContextIdPerDevice.put(deviceId, authContextId);
        }
    }

    void clearAuthContextIdPerDevice(final long deviceId) {
        authContextIdPerDevice.invalidate(deviceId);
    }
}
