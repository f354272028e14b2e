package com.brarorex.device.web.konica.session;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.session.model.DeviceUserId;
import com.brarorex.device.web.konica.session.model.DeviceUserName;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.mapdb.BTreeMap;
import org.mapdb.Bind;
import org.mapdb.DB;
import org.mapdb.Fun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-device store mapping usernames to device user ids, persisted in the shared MapDB as one tree
 * map per device id.
 */
public class KMDeviceUserStore {

  private static final Logger logger = LoggerFactory.getLogger(KMDeviceUserStore.class);
  private final KMDeviceUserStoreFactory kmDeviceUserStoreFactory;
  // Maps each username to its allocated device user id. Persisted in the shared DB.
  private final BTreeMap<DeviceUserName, DeviceUserId> usernameToDeviceUserIdMap;
  // Allows for device user id queries from another direction. Rather than 'X is mapped to Y' it
  // gives 'Y is mapped to X'. This is valuable when reclaiming one or more device user ids.
  private final NavigableSet<Fun.Tuple2<DeviceUserId, DeviceUserName>> deviceUserIdToUsernameMap = new ConcurrentSkipListSet<>();
  private final long deviceId;
  private final String deviceName;

  public KMDeviceUserStore(KMDeviceUserStoreFactory kmDeviceUserStoreFactory, final long deviceId, final String deviceName, final DB db) {
    // The device id is part of the collection name and must be positive.
    Preconditions.checkArgument(deviceId > 0);
    this.kmDeviceUserStoreFactory = kmDeviceUserStoreFactory;
    this.deviceId = deviceId;
    this.deviceName = deviceName;

    // Synchronise on the shared DB
    synchronized (db) {
      // Throws an exception when closed, which affects everything using the db. Testing for this state ensures
      // the ensuing exception gives a better indication of the actual failure.
      db.checkNotClosed();
      // Create or open the present device users collection
      usernameToDeviceUserIdMap = db
          .createTreeMap("km-device-user-map-" + deviceId)
          .keySerializerWrap(new DeviceUserName.UserIdSerializer())
          .counterEnable()
          .makeOrGet();
    }

    // Must run after the map is opened. From here on, every put or remove on the map updates the
    // in-memory inverse set.
    Bind.mapInverse(usernameToDeviceUserIdMap, deviceUserIdToUsernameMap);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("deviceId", deviceId)
        .add("deviceName", deviceName)
        .toString();
  }

  public int size() {
    // Use size of the username map, as it captures everything (the associated
    // deviceUserId mapping is an inverted subset of this list)
    return usernameToDeviceUserIdMap.size();
  }

  /**
   * Sorted ascending, so callers can walk used id numbers in order.
   */
  private SortedSet<Integer> getRegisteredDeviceUserIdNumbers() {
    return deviceUserIdToUsernameMap
        .stream()
        .map(KMDeviceUserStoreFactory.TUPLE_TO_DEVICE_USER_ID.andThen(KMDeviceUserStoreFactory.DEVICE_USER_ID_TO_NUMBER))
        .collect(Collectors.toCollection(TreeSet::new));
  }

  public SortedSet<DeviceUserId> getRegisteredDeviceUserIds() {
    return deviceUserIdToUsernameMap
        .stream()
        .map(KMDeviceUserStoreFactory.TUPLE_TO_DEVICE_USER_ID)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  public Optional<DeviceUserName> findUsername(final int deviceUserId) {
    // Returns the first username whose inverse entry has this id, or empty when the id is unused.
    return StreamSupport.stream(Fun.filter(deviceUserIdToUsernameMap, new DeviceUserId(deviceUserId)).spliterator(), false)
        .findFirst();
  }

  private Optional<DeviceUserId> findDeviceUserId(final String username) {
    return Optional.ofNullable(usernameToDeviceUserIdMap.get(new DeviceUserName(username)));
  }

  public synchronized Optional<DeviceUserId> borrowDeviceUserId(final String username) {
    // Rebuilds the id from its number and stores it again for this user. Nothing is written when
    // the user has no id.
    final Optional<DeviceUserId> deviceUserId = findDeviceUserId(username).map(id -> new DeviceUserId(id.getId()));
    deviceUserId.ifPresent(id -> {
      DB db = kmDeviceUserStoreFactory.getDb();
      // Every writer here takes the store lock before the db lock. Keep that order so two writers
      // can't deadlock.
      synchronized (db) {
        logger.debug("Mapping user '{}' to existing device user id: {}", username, id);
        usernameToDeviceUserIdMap.put(new DeviceUserName(username), id);
        // Commits after each put so the mapping survives a restart.
        db.commit();
      }
    });
    return deviceUserId;
  }

  public synchronized Optional<DeviceUserId> newDeviceUserId(final String username) {
    // Empty when all ids from 1 to 29999 are taken. Nothing is written then.
    Optional<DeviceUserId> deviceUserId = findNextDeviceUserId().map(DeviceUserId::new);
    deviceUserId.ifPresent(id -> {
      DB db = kmDeviceUserStoreFactory.getDb();
      synchronized (db) {
        logger.debug("Mapping user '{}' and to new device user id: {}", username, id);
        usernameToDeviceUserIdMap.put(new DeviceUserName(username), id);
        db.commit();
      }
    });
    return deviceUserId;
  }

  public synchronized Optional<DeviceUserId> assignDeviceUserId(final String username, final DeviceUserId deviceUserId) {
    Preconditions.checkNotNull(deviceUserId, "DeviceUserId cannot be null");
    // Ensure no other user is already using the assigned device user id!
    if (findUsername(deviceUserId.getId()).isPresent()) {
      logger.error("Attempted to assign a DeviceUserId ({}) that is already in use. Aborting.", deviceUserId.getId());
      return Optional.empty();
    }
    DB db = kmDeviceUserStoreFactory.getDb();
    synchronized (db) {
      logger.debug("Mapping user '{}' to new device user id: {}", username, deviceUserId);
      usernameToDeviceUserIdMap.put(new DeviceUserName(username), deviceUserId);
      db.commit();
    }
    return Optional.of(deviceUserId);
  }

  private synchronized Optional<Integer> findNextDeviceUserId() {
    logger.debug("findNextDeviceUserId: deviceId={}, deviceName={}", deviceId, deviceName);
    // Get all saved in-use DeviceUserId numbers.
    final Set<Integer> registeredDeviceUserIds = getRegisteredDeviceUserIdNumbers();
    // The highest ID is reserved and not made available to logins:
    //   IDs 1 to 29999 are available as Device User IDs
    //   ID 30000 is reserved.
    Optional<Integer> nextDeviceUserId = IntStream
        .range(1, 30000)
        // Sanity check: never hand out the reserved id
        .filter(i -> i != 30000)
        // excluded all in-use IDs up to the maximum supported
        .filter(i -> !registeredDeviceUserIds.contains(i))
        .boxed()
        .findFirst();
    if (nextDeviceUserId.isPresent()) {
      logger.debug("Found next available device user id on device '{}': {}", deviceName, nextDeviceUserId.get());
    } else {
      logger.warn("No device user ids available on device '{}'", deviceName);
    }
    return nextDeviceUserId;
  }

  public synchronized void reclaimDeviceUserIds(final Collection<DeviceUserId> deviceUserIds) {
    DB db = kmDeviceUserStoreFactory.getDb();
    synchronized (db) {
      // Remove the username -> deviceUserId bindings by looking up the usernames of the given device user ids
      convertToLogins(deviceUserIds.stream()).forEach(usernameToDeviceUserIdMap::remove);
      db.commit();
    }
  }

  private synchronized Set<DeviceUserId> getOldestDeviceUserIds(final int count) {
    // Oldest last-used time first, limited to count ids.
    return findDeviceUserIdsSorted(count, KMDeviceUserStoreFactory.CHRONOLOGICAL_SORT).collect(Collectors.toSet());
  }

  private Stream<DeviceUserId> findDeviceUserIdsSorted(final int count, final Comparator<DeviceUserId> sortStyle) {
    return getRegisteredDeviceUserIds()
        .stream()
        .sorted(sortStyle)
        .limit(count);
  }

  private Stream<DeviceUserName> convertToLogins(final Stream<DeviceUserId> deviceUserIds) {
    return deviceUserIds
        .map(DeviceUserId::getId)
        .map(this::findUsername)
        .filter(Optional::isPresent)
        .map(Optional::get);
  }

  public Map<DeviceUserName, Date> getUserIdsByLastUsedTime(final int count, final Comparator<DeviceUserId> sortStyle) {
    Preconditions.checkArgument(count >= 0);
    // The LinkedHashMap keeps the sortStyle order. A count of 0 gives an empty map.
    return convertToLogins(findDeviceUserIdsSorted(count, sortStyle))
        .collect(
            Collectors.toMap(
                // 1. Key is the username
                Function.identity(),
                // 2. Map to stored lastUsedTime in a Date object
                userId -> new Date(findDeviceUserId(userId.getUsername()).get().getLastUsed()),
                // 3. Resolve any key collisions
                (oldVal, newVal) -> newVal,
                // 4. Return in insertion order Map
                LinkedHashMap::new
            )
        );
  }

  private Set<DeviceUserId> findExpiredLogins(final int maxDeviceUserIdAgeDays) {
    final long maxAgeMillis = TimeUnit.DAYS.toMillis(maxDeviceUserIdAgeDays);
    // Cutoff time, e.g. 30 days is 2,592,000,000 ms before now. Ids last used at or before it
    // count as expired.
    final long maxAgeLogins = new Date().getTime() - maxAgeMillis;
    final Set<DeviceUserId> exceededDeviceUserIds = getRegisteredDeviceUserIds()
        .stream()
        .filter(deviceUserId -> deviceUserId.getLastUsed() <= maxAgeLogins)
        .collect(Collectors.toSet());
    logger.debug("findExpiredLogins: device={}, maxAgeLogins={}days, exceededDeviceUserIds={}",
        deviceName, maxDeviceUserIdAgeDays, exceededDeviceUserIds.size());
    return exceededDeviceUserIds;
  }

  public Set<DeviceUserId> findExcessLogins(final int maxStoredLogins) {
    // Clamped at zero, e.g. 105 stored with a maximum of 100 gives the 5 oldest ids, and 90 stored
    // gives none.
    final int exceededLogins = Math.max((size() - maxStoredLogins), 0);
    logger.debug("findLoginDeviceUserIds: device={}, savedLogins={}, maxLogins={}, exceededLogins={}",
        deviceName, size(), maxStoredLogins, exceededLogins);
    if (exceededLogins > 0) {
      return getOldestDeviceUserIds(exceededLogins);
    }
    return Collections.emptySet();
  }

  public Set<DeviceUserId> findReclaimableDeviceUserIds(KMExtDeviceConfig config) {
    // The HashSet merges ids found by both rules, so each id appears once.
    return Sets.newHashSet(
        Iterables.concat(
            findExcessLogins(config.getLoginMaxStoredSessions()),
            findExpiredLogins(config.getLoginMaxSessionAgeDays())
        )
    );
  }

}
