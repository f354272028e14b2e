/*
 * Spring service that subscribes itself to the shared EventBus for its lifetime and invalidates
 * the injected HTTP session when a LogoutCompletedEvent arrives.
 */
package com.brarorex.device.web.event;

import com.google.common.eventbus.Subscribe;
import com.brarorex.server.lang.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(DeviceEventHandler.class);

    private final HttpSession httpSession;
    private final EventBus eventBus;

    @Autowired
    public DeviceEventHandler(final HttpSession httpSession, final EventBus eventBus) {
        this.httpSession = httpSession;
        this.eventBus = eventBus;
    }

    /**
     * Registration waits until construction and injection are done, so the bus only reaches a
     * fully set up handler; destroy undoes it so the bus stops calling this bean once it is torn
     * down.
     */
    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Handler to invalidate the HTTP session when a logout has completed.
     */
    @Subscribe
    public void invalidateSessionOnLogout(final LogoutCompletedEvent event) {
        try {
            logger.debug("Invalidate HTTP session for device {}, sessionId: {}", event.getDeviceId(), this.httpSession.getId());
            this.httpSession.invalidate();
        } catch (IllegalStateException e) {
            logger.debug("Call to HttpSession#invalidate() outside web context");
        }
    }

}
