/*
 * Persists job accounting details, keyed by job ID and device ID, in a store file under the
 * server's event store path, using the two nested serializers. Entries expire seven days after
 * they are written. storeJobAccountingDetails saves a copy of the given details.
 * getAndCleanJobAccountingDetails reads an entry and removes it, so a second call for the same key
 * returns empty unless the details are stored again.
 */
package com.brarorex.device.web.hp.jobs;

import com.brarorex.device.web.util.MapdbStore;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpJobStore extends MapdbStore<HpJobAccountingKey, HpJobAccountingDetails> {

    private static final Logger logger = LoggerFactory.getLogger(HpJobStore.class);
    private static final String STORE_NAME = "hp-job-store.mapdb";
    private static final String ACCOUNT_PER_JOB_MAP_NAME = "account-per-job";
    /**
     * Used with TimeUnit.DAYS in the constructor, giving an expiry seven days after each write.
     */
    private static final int EXPIRE_AFTER_WRITE_INTERVAL = 7;

    @Autowired
    public HpJobStore(final ServerConfig serverConfig) {
        super(STORE_NAME,
                serverConfig.getEventStorePath(),
                ACCOUNT_PER_JOB_MAP_NAME,
                new HpJobAccountingKey.HpJobAccountingKeySerializer(),
                new HpJobAccountingDetails.HpJobAccountingDetailsSerializer(),
                EXPIRE_AFTER_WRITE_INTERVAL,
                TimeUnit.DAYS);
    }

    void storeJobAccountingDetails(final String jobId, final long deviceId, final HpJobAccountingDetails jobAccountingDetails) {
        logger.debug("Adding selected account details in hp job store. jobId={}, deviceId={}, {}", jobId, deviceId, jobAccountingDetails);
        // Saves a copy, so the stored value is a separate instance from the caller's object.
        this.save(new HpJobAccountingKey(jobId, deviceId), new HpJobAccountingDetails(jobAccountingDetails));
    }

    Optional<HpJobAccountingDetails> getAndCleanJobAccountingDetails(final String jobId, final long deviceId) {
        final HpJobAccountingKey jobAccountingKey = new HpJobAccountingKey(jobId, deviceId);
        // A missing or expired key yields null here, which becomes an empty Optional below.
        final HpJobAccountingDetails jobAccountingDetails = getMap().get(jobAccountingKey);
        if (jobAccountingDetails != null) {
            // Removing the entry once read means each job's details are handed out only once.
            remove(jobAccountingKey);
        }
        return Optional.ofNullable(jobAccountingDetails);
    }
}
