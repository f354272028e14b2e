/*
 * Builds Guava caches whose entries expire after a set time and logs each eviction at debug level.
 * The no-argument form uses 60 minutes measured from the last access. The other form lets the
 * caller choose the duration, the unit, and whether only writes or also reads restart the expiry
 * clock.
 */
package com.brarorex.device.web.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Caches {

    private static final Logger logger = LoggerFactory.getLogger(Caches.class);
    private static final int DEFAULT_EXPIRY_DURATION = 60;
    private static final TimeUnit DEFAULT_EXPIRY_UNIT = TimeUnit.MINUTES;
    private static final boolean DEFAULT_EXPIRE_AFTER_WRITE = false;

    private Caches(){
        // utility class
    }

    public static <K, V> Cache<K, V> createCache() {
        return createCache(DEFAULT_EXPIRY_DURATION, DEFAULT_EXPIRY_UNIT, DEFAULT_EXPIRE_AFTER_WRITE);
    }

    public static <K, V> Cache<K, V> createCache(final int duration, final TimeUnit unit,
            final boolean expireAfterWrite) {
        CacheBuilder<K, V> cacheBuilder = CacheBuilder.newBuilder()
                .removalListener((RemovalNotification<K, V> notification) -> {
                    // No size limit or reference strength is set here, so expiry is what evicts;
                    // explicit invalidation or replacement is not an eviction and is not logged.
                    if (notification.wasEvicted()) {
                        logger.debug("Data for {} evicted", notification.getKey());
                    }
        });
        // With false, each read keeps an entry alive; with true, an entry expires a fixed time
        // after it was stored, however often it is read.
        return expireAfterWrite
                ? cacheBuilder.expireAfterWrite(duration, unit).build()
                : cacheBuilder.expireAfterAccess(duration, unit).build();
    }
}
