/*
 * Keeps, per session token, the account picked when a device is unlocked, in a MapDB-backed map
 * inherited from MapdbStore. Once init has registered this bean on the event bus, each unlock
 * event that carries an account id becomes a FujiFilmJobAccountInfo saved under the event's
 * session token. getJobAccountInfo reads that entry back. deleteStoreForDevice clears the entries
 * whose key starts with a given numeric device id followed by a dash.
 */
package com.brarorex.device.web.fujifilm.job;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujifilm.event.DeviceUnlockedEvent;
import com.brarorex.device.web.util.MapdbStore;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FujiFilmJobAccountStore")
public class JobAccountStore
    extends MapdbStore<String, FujiFilmJobAccountInfo>
{
    private final Logger logger = LoggerFactory.getLogger(JobAccountStore.class);

    private static final String STORE_NAME = "fb-level1-job-store.mapdb";
    private static final String ACCOUNT_MAP_NAME = "account-by-session";
    private static final int EXPIRE_AFTER_WRITE_INTERVAL = 7;

    private final EventBus eventBus;

    @Autowired
    public JobAccountStore(final ServerConfig serverConfig, final EventBus eventBus)
    {
        // Keys use the string serializer, and entries are configured to expire seven days after
        // they are written.
        super(STORE_NAME, serverConfig.getEventStorePath(), ACCOUNT_MAP_NAME, Serializer.STRING, null,
            EXPIRE_AFTER_WRITE_INTERVAL, TimeUnit.DAYS);

        this.eventBus = eventBus;
    }

    @PostConstruct
    private void init()
    {
        eventBus.register(this);
    }

    @PreDestroy
    private void destroy()
    {
        eventBus.unregister(this);
    }

    /**
     * An event without an account id stores nothing; a missing invoiced flag defaults to true and
     * a missing comment to null.
     */
    @Subscribe
    protected void handleDeviceUnlockedEvent(final DeviceUnlockedEvent event)
    {
        event.getAccountId().ifPresent(accountId -> {
            FujiFilmJobAccountInfo accountInfo = new FujiFilmJobAccountInfo(accountId,
                event.isInvoiced().orElse(true), event.getComment().orElse(null));
            storeAccountInfo(event.getSessionToken(), accountInfo);
        });
    }

    public void storeAccountInfo(final String sessionToken, final FujiFilmJobAccountInfo jobAccountInfo)
    {
        logger.debug("Adding selected account info in level 1 job store. sessionToken={}, {}", sessionToken,
            jobAccountInfo);

        save(sessionToken, jobAccountInfo);
    }

    public Optional<FujiFilmJobAccountInfo> getJobAccountInfo(final String sessionToken)
    {
        return Optional.ofNullable(getMap().get(sessionToken));
    }

    public void deleteStoreForDevice(final long deviceId)
    {
        // Only keys of the form "<deviceId>-..." can match: for deviceId 42, "42-abc" is removed
        // while "7-abc" and "nodash" are kept. A prefix that is not a number makes parseLong throw
        // before the commit is reached.
        getMap().forEach((key, value) -> {
            if (!key.contains("-")) {
                return;
            }

            if (Long.parseLong(key.split("-")[0]) == deviceId) {
                getMap().remove(key);
            }
        });

        // The commit runs after the loop so all removals are persisted in one step.
        getDb().commit();
    }
}
