package com.brarorex.device.web.konica.session;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.session.model.SessionId;
import com.brarorex.device.web.konica.session.model.UserId;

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
 * Per-device mapping of users to device session numbers, persisted in a MapDB tree map shared
 * through the factory's DB. Session numbers are drawn from 1 to 29999.
 */
public class KMSessionStore {

    private final static Logger logger = LoggerFactory.getLogger(KMSessionStore.class);

    private final KMSessionStoreFactory kmSessionStoreFactory;
    /**
     * Persistent map. Each user holds at most one session id.
     */
    private final BTreeMap<UserId, SessionId> userToSessionMap;
    /**
     * In-memory inverse index of (session, user) pairs. It is never written directly; the binding
     * in the constructor keeps it in step with the map. Because it is a plain TreeSet, writes and
     * reads go through synchronized methods.
     */
    @SuppressWarnings("rawtypes")
    private final NavigableSet<Fun.Tuple2<SessionId, UserId>> sessionToUserMap = new TreeSet<>();
    private final long deviceId;
    private final String deviceName;

    /**
     * Requires deviceId > 0. The map name includes the device id, so each device gets its own
     * collection in the shared DB.
     */
    public KMSessionStore(KMSessionStoreFactory kmSessionStoreFactory, final long deviceId, final String deviceName, final DB db) {
        Preconditions.checkArgument(deviceId > 0);

        this.kmSessionStoreFactory = kmSessionStoreFactory;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // The DB is shared by every device store, so creating or reopening the map is done under
        // the DB lock.
        synchronized (db) {
            db.checkNotClosed();
            this.userToSessionMap = db
                .createTreeMap("km-session-map-" + deviceId)
                .keySerializerWrap(new UserId.UserIdSerializer())
                .counterEnable()
                .makeOrGet();
        }

        // Any later put or remove on the user map updates the session index too. Lookups by
        // session number depend on this.
        Bind.mapInverse(userToSessionMap, sessionToUserMap);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("deviceId", deviceId)
            .add("deviceName", deviceName)
            .toString();
    }

    /**
     * Gets the number of sessions on the device
     *
     * @return the number of sessions on the device
     */
    public int size() {
        // Read from the counter kept by counterEnable.
        return userToSessionMap.size();
    }

    private SortedSet<Integer> getRegisteredSessionNumbers() {
        return sessionToUserMap.stream()
            .map(KMSessionStoreFactory.TUPLE_TO_SESSION_ID.andThen(KMSessionStoreFactory.SESSION_ID_TO_NUMBER))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Gets all the registered sessions
     *
     * @return registered sessions. May be an empty set
     */
    public synchronized SortedSet<SessionId> getRegisteredSessions() {
        return sessionToUserMap.stream()
            .map(KMSessionStoreFactory.TUPLE_TO_SESSION_ID)
            .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Finds the user id by the session id
     *
     * @param sessionId session id to find a user for
     * @return an user id, if it exists. Otherwise it will be empty
     */
    public synchronized Optional<UserId> findUserId(final int sessionId) {
        //noinspection unchecked
        return StreamSupport
            .stream(Fun.filter(sessionToUserMap, new SessionId(sessionId)).spliterator(), false)
            .findFirst();
    }

    /**
     * Finds the session id for a user.
     *
     * @param username user's name
     * @param accountId user's unique id
     * @return session id for the session if it exists. Otherwise it will be empty.
     */
    private Optional<SessionId> findSessionId(final String username, final long accountId) {
        return Optional.ofNullable(userToSessionMap.get(new UserId(username, accountId)));
    }

    /**
     * Gets the session id of a user, if it exists, and stores it again for
     * that user. It won't return a new session id.
     *
     * @param username user's name
     * @param accountId user's unique id
     * @return a session id, if it exists. Otherwise it will be empty
     */
    public synchronized Optional<SessionId> borrowSessionId(final String username, final long accountId) {
        // Stores a SessionId newly built from the stored number, not the stored instance.
        Optional<SessionId> sessionId = findSessionId(username, accountId).map(id -> new SessionId(id.getId()));
        sessionId.ifPresent(id -> {
            DB db = kmSessionStoreFactory.getDb();
            // The commit is done under the DB lock because the DB and its transaction are shared
            // by all device stores.
            synchronized (db) {
                logger.debug("Mapping user '{}' and account '{}' to existing session id: {}", username, accountId, id);
                userToSessionMap.put(new UserId(username, accountId), id);
                db.commit();
            }
        });
        return sessionId;
    }

    /**
     * Provides the next available session number that is valid but not
     * currently in use, and maps it to the user
     *
     * @param username user's name
     * @param accountId user's unique id
     * @return a new "available" session id, or empty if none is free
     */
    public synchronized Optional<SessionId> newSessionId(final String username, final long accountId) {
        Optional<SessionId> sessionId = findNextSessionId().map(SessionId::new);
        sessionId.ifPresent(id -> {
            DB db = kmSessionStoreFactory.getDb();
            synchronized (db) {
                logger.debug("Mapping user '{}' and account '{}' to new session id: {}", username, accountId, id);
                userToSessionMap.put(new UserId(username, accountId), id);
                db.commit();
            }
        });
        return sessionId;
    }

    /**
     * Provide the next available session number that is valid but free to
     * use
     *
     * @return the next available session id on the device
     */
    private synchronized Optional<Integer> findNextSessionId() {
        logger.debug("findNextSessionId: deviceId={}, deviceName={}", deviceId, deviceName);
        Set<Integer> registeredSessionIds = getRegisteredSessionNumbers();
        // The range end is exclusive, so candidates run from 1 to 29999. The lowest free number
        // wins. For example, with 1, 2 and 4 taken, the result is 3.
        Optional<Integer> nextSessionId = IntStream
            .range(1, 30000)
            .filter(i -> i != 30000)
            .filter(i -> !registeredSessionIds.contains(i))
            .boxed()
            .findFirst();

        if (nextSessionId.isPresent()) {
            logger.debug("Found next available session id on device '{}': {}", deviceName, nextSessionId.get());
        } else {
            logger.warn("No session ids available on device '{}'", deviceName);
        }

        return nextSessionId;
    }

    /**
     * Removes the users holding these sessions. The bound index drops the matching tuples at the
     * same time. Session numbers with no user are skipped.
     */
    public synchronized void reclaimSessions(final Collection<SessionId> sessions) {
        DB db = kmSessionStoreFactory.getDb();
        synchronized (db) {
            convertToLogins(sessions.stream()).forEach(userToSessionMap::remove);
            db.commit();
        }
    }

    /**
     * The count oldest sessions by last-used time. The result is a Set, so the order is not kept.
     */
    private synchronized Set<SessionId> getOldestSessions(final int count) {
        return findSessionsSorted(count, KMSessionStoreFactory.CHRONOLOGICAL_SORT).collect(Collectors.toSet());
    }

    /**
     * Finds the sessions on the device based on the specified sort style
     *
     * @param count            maximum number of sessions to include
     * @param sortStyle        the sort style of the registered sessions
     * @return stored session ids sorted using the specified sort style
     */
    private Stream<SessionId> findSessionsSorted(final int count, final Comparator<SessionId> sortStyle) {
        return getRegisteredSessions()
            .stream()
            .sorted(sortStyle)
            .limit(count);
    }

    /**
     * Converts session ids into user ids
     *
     * @param sessions sessions to convert to a user id
     * @return stream of user ids
     */
    private Stream<UserId> convertToLogins(final Stream<SessionId> sessions) {
        return sessions
            .map(SessionId::getId)
            .map(this::findUserId)
            .filter(Optional::isPresent)
            .map(Optional::get);
    }

    /**
     * Gets user ids sorted by provided sort style
     *
     * @param count    maximum number of ids to include
     * @param sortStyle the sort style to use
     * @return map of user ids to their last used time, in the given sort order
     */
    public Map<UserId, Date> getUserIdsByLastUsedTime(final int count, final Comparator<SessionId> sortStyle) {
        Preconditions.checkArgument(count >= 0);
        // The LinkedHashMap keeps sortStyle's order. If a user appears twice, the later entry
        // wins.
        return convertToLogins(findSessionsSorted(count, sortStyle))
            .collect(Collectors.toMap(
                Function.identity(),
                userId -> new Date(findSessionId(userId.getUsername(), userId.getAccountId()).get().getLastUsed()),
                (oldVal, newVal) -> newVal,
                LinkedHashMap::new
            ));
    }

    /**
     * A session expires if it was last used at or before now minus the age limit. For example, 30
     * days gives 2,592,000,000 ms. With 0 days, every session used up to now counts as expired.
     */
    private Set<SessionId> findExpiredLogins(final int maxSessionAgeDays) {
        long maxAgeMillis = TimeUnit.DAYS.toMillis(maxSessionAgeDays);
        long maxAgeLogins = new Date().getTime() - maxAgeMillis;

        Set<SessionId> exceededSessions = getRegisteredSessions().stream()
            .filter(sessionId -> sessionId.getLastUsed() <= maxAgeLogins)
            .collect(Collectors.toSet());

        logger.debug("findExpiredLogins: device={}, maxAgeLogins={}days, exceededSessions={}",
            deviceName,
            maxSessionAgeDays,
            exceededSessions.size());

        return exceededSessions;
    }

    /**
     * Returns the oldest sessions beyond the limit. For example, 12 stored with a limit of 10
     * gives the 2 oldest. At or under the limit, the result is empty.
     */
    public Set<SessionId> findExcessLogins(final int maxStoredLogins) {
        int exceededLogins = Math.max(size() - maxStoredLogins, 0);

        logger.debug("findLoginSessions: device={}, savedLogins={}, maxLogins={}, exceededLogins={}",
            deviceName,
            size(),
            maxStoredLogins,
            exceededLogins
        );
        if (exceededLogins > 0) {
            return getOldestSessions(exceededLogins);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Union of excess and expired sessions. The HashSet collapses sessions found by both checks,
     * per SessionId equality.
     */
    public Set<SessionId> findReclaimableSessionIds(KMExtDeviceConfig config) {
        return Sets.newHashSet(
            Iterables.concat(
                findExcessLogins(config.getLoginMaxStoredSessions()),
                findExpiredLogins(config.getLoginMaxSessionAgeDays())
            )
        );
    }
}
