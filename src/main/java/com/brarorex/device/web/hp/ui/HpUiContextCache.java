package com.brarorex.device.web.hp.ui;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the reserved UI context ID per device, and drops a device's entry when its logout
 * completes.
 */
@Service
public class HpUiContextCache {
    /**
     * Header name that carries the UI context ID.
     */
    public static final String UI_CONTEXT_ID_HEADER = "OXPd.UIContextId";

    private final Cache<Long, String> uiContextIdPerDevice = Caches.createCache();
    private final EventBus eventBus;

    @Autowired
    public HpUiContextCache(final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void init() {
        // Registered only for the bean's lifetime, so clearOnLogout gets events only while it is
        // live.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Get the reserved UI Context ID that is reserved for the given device.
     * @param deviceId the PaperCut-assigned ID of the device
     * @return the UI Context ID for the device, or null if there is no UI Context ID reserved
     * for the device
     */
    public String getUiContextIdPerDevice(final long deviceId) {
        // Returns null when nothing is stored or the entry has been evicted.
        return uiContextIdPerDevice.getIfPresent(deviceId);
    }

    /**
     * Set the reserved UI Context ID for the given device.
     * @param deviceId the PaperCut-assigned ID of the device
     * @param contextId the reserved UI Context ID for the device
     */
    public void setUiContextIdPerDevice(final long deviceId, final String contextId) {
        // A Guava cache rejects null values. A null here is skipped and leaves any existing entry
        // in place.
        if (contextId != null) {
            uiContextIdPerDevice.put(deviceId, contextId);
        }
    }

    @Subscribe
    public void clearOnLogout(final LogoutCompletedEvent event) {
        final long deviceId = event.getDeviceId();
        // After logout, lookups return null until a new context ID is stored.
        uiContextIdPerDevice.invalidate(deviceId);
    }
}
