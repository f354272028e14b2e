/*
 * Keeps, per session token, the account that a job should be charged to, in a MapDB-backed store
 * whose entries expire seven days after they are written. The store registers on the event bus
 * after construction and unregisters before destruction. Each device-unlocked event that carries
 * an account id becomes a job account info saved under that event's session token, and
 * getJobAccountInfo later reads it back. deleteStoreForDevice removes the entries whose key starts
 * with a given device id and commits.
 */
package com.brarorex.device.web.fujixerox.job;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujixerox.event.DeviceUnlockedEvent;
import com.brarorex.device.web.util.MapdbStore;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobAccountStore extends MapdbStore {

    private final Logger logger = LoggerFactory.getLogger(JobAccountStore.class);
    private static final String STORE_NAME = "fx-level1-job-store.mapdb";
    private static final String ACCOUNT_MAP_NAME = "account-by-session";
    /**
     * Counted in days, because the constructor passes TimeUnit.DAYS.
     */
    private static final int EXPIRE_AFTER_WRITE_INTERVAL = 7;

    private final EventBus eventBus;

    @Autowired
    public JobAccountStore(ServerConfig serverConfig, EventBus eventBus) {
        // Keys are stored as strings.
        super(STORE_NAME, serverConfig.getEventStorePath(), ACCOUNT_MAP_NAME, Serializer.STRING, null, EXPIRE_AFTER_WRITE_INTERVAL,
                TimeUnit.DAYS);
        this.eventBus = eventBus;
    }

    @PostConstruct
    private void init() {
        eventBus.register(this);
    }

    @PreDestroy
    private void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    protected void handleDeviceUnlockedEvent(DeviceUnlockedEvent event) {
        // Events with no account id store nothing.
        event.getAccountId().ifPresent(accountId -> {
            FujiXeroxJobAccountInfo accountInfo = new FujiXeroxJobAccountInfo(accountId,
                    event.isInvoiced().orElse(true), event.getComment().orElse(null));
            storeAccountInfo(event.getSessionToken(), accountInfo);
        });
    }

    public void storeAccountInfo(String sessionToken, FujiXeroxJobAccountInfo jobAccountInfo) {
        logger.debug("Adding selected account info in level 1 job store. sessionToken={}, {}", sessionToken,
                jobAccountInfo);
        save(sessionToken, jobAccountInfo);
    }

    public Optional<FujiXeroxJobAccountInfo> getJobAccountInfo(String sessionToken) {
        // Empty when the token was never stored or its entry has expired.
        return Optional.ofNullable((FujiXeroxJobAccountInfo) getMap().get(sessionToken));
    }

    public void deleteStoreForDevice(long deviceId) {
        getMap().entrySet().forEach(entry -> {
            String key = entry.getKey();
            // Keys of the form "<deviceId>-..." belong to the given device
            if(key.contains("-")) {
                // A key such as "42-abc" has the prefix 42 and is removed when deviceId is 42; a
                // prefix that is not a number throws NumberFormatException.
                if(Long.valueOf(key.split("-")[0]) == deviceId) {
                    getMap().remove(key);
                }
            }
        });
        // Commits so that the removals persist.
        getDb().commit();
    }
}
