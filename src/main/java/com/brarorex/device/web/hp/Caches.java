/*
 * Builds Guava caches whose entries expire a fixed time after last access or after write, logging
 * each evicted key at debug level. The no-argument factory delegates with a 60-minute access-based
 * expiry.
 */
package com.brarorex.device.web.hp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Caches {
  private static final Logger logger = LoggerFactory.getLogger(Caches.class);
  private static final int DEFAULT_EXPIRY_DURATION = 60;
  private static final TimeUnit DEFAULT_EXPIRY_UNIT = TimeUnit.MINUTES;
  private static final boolean DEFAULT_EXPIRE_AFTER_WRITE = false;

  public static <K, V> Cache<K, V> createCache() {
    return createCache(DEFAULT_EXPIRY_DURATION, DEFAULT_EXPIRY_UNIT, DEFAULT_EXPIRE_AFTER_WRITE);
  }

  public static <K, V> Cache<K, V> createCache(int duration, TimeUnit unit,
      boolean expireAfterWrite) {
    CacheBuilder<K, V> cacheBuilder = CacheBuilder.newBuilder().removalListener(notification -> {
      // Guava marks expiry and size removals as evictions, but not explicit invalidation or
      // replacement, so only the first kind is logged.
      if (notification.wasEvicted()) {
        logger.debug("Data for {} evicted", notification.getKey());
      }
    });

    // With the flag false, each read or write restarts an entry's timer, so a frequently read
    // entry never expires.
    if (expireAfterWrite) {
      return cacheBuilder.expireAfterWrite(duration, unit).build();
    }
    return cacheBuilder.expireAfterAccess(duration, unit).build();
  }

}
