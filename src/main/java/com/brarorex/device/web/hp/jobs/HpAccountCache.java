/*
 * Keeps, per device ID, the accounting details of the account chosen in the current user session,
 * in a cache built by Caches.createCache. Entries are filled and cleared only through event-bus
 * events: an AccountSelectedEvent stores or removes the entry for its device, and a
 * LogoutCompletedEvent removes it. The bean subscribes in init after construction and unsubscribes
 * in destroy, so events outside that window are not seen. A later selection on the same device
 * replaces the earlier one.
 */
package com.brarorex.device.web.hp.jobs;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.event.AccountSelectedEvent;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.SharedAccount;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Caches user session account per device.
 */
@Service
public class HpAccountCache {
    /**
     * Keyed by device ID, so each device holds at most one selected account at a time.
     */
    private final Cache<Long, HpJobAccountingDetails> userSessionAccountPerDevice = Caches.createCache();
    private final EventBus eventBus;

    @Autowired
    public HpAccountCache(final EventBus eventBus) {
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

    /**
     * Returns null when the device has no entry, or when the cache has dropped it.
     */
    public HpJobAccountingDetails getUserSessionAccountPerDevice(final long deviceId) {
        return userSessionAccountPerDevice.getIfPresent(deviceId);
    }

    public void setUserSessionAccountPerDevice(final long deviceId, final HpJobAccountingDetails accountInfo) {
        userSessionAccountPerDevice.put(deviceId, accountInfo);
    }

    void cleanUserSessionAccountPerDevice(final long deviceId) {
        userSessionAccountPerDevice.invalidate(deviceId);
    }

    /**
     * Logout drops the device's entry so the next user on that device does not inherit the
     * previous account.
     */
    @Subscribe
    public void clearOnLogout(final LogoutCompletedEvent event) {
        long deviceId = event.getDeviceId();
        cleanUserSessionAccountPerDevice(deviceId);
    }

    /**
     * Read the account that was selected for the current user session for a device via this event.
     *
     * @param accountSelectedEvent - event containing the device ID, along with the account selected.
     */
    @Subscribe
    public void handleAccountSelected(final AccountSelectedEvent accountSelectedEvent) {
        final SharedAccount sharedAccount = accountSelectedEvent.getAccount();
        // A null account means the selection was cleared, so the entry is removed rather than left
        // holding a stale account.
        if (sharedAccount != null) {
            final HpJobAccountingDetails hpJobAccountingDetails =
                    new HpJobAccountingDetails(sharedAccount.getAccountId(), accountSelectedEvent.getComment(), accountSelectedEvent.isInvoiced());
            setUserSessionAccountPerDevice(accountSelectedEvent.getDeviceId(), hpJobAccountingDetails);
        } else {
            cleanUserSessionAccountPerDevice(accountSelectedEvent.getDeviceId());
        }
    }


}
