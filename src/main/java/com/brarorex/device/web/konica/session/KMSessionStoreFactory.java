/*
 * Keeps one MapDB file that maps user ids to session ids for devices, and hands out one
 * KMSessionStore per device id. Every store shares this DB and gets it back through getDb to
 * commit its writes. The file sits under the server's event store path, and it is recreated empty
 * if it cannot be opened. close shuts the DB and forgets every store.
 */
package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.session.model.SessionId;
import com.brarorex.device.web.konica.session.model.UserId;
import com.brarorex.server.lang.service.ServerConfig;

import java.io.File;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Strings;

/**
 * A storage facility for UserID to SessionID mapping per device
 */
public class KMSessionStoreFactory {

    private final static Logger logger = LoggerFactory.getLogger(KMSessionStoreFactory.class);

    private final static String STORE_NAME_AFFIX = "-sessions.mapdb";
    /**
     * Takes the session half of a (session, user) pair from a store's inverse index.
     */
    static final Function<Fun.Tuple2<SessionId, UserId>, SessionId> TUPLE_TO_SESSION_ID = t -> t.a;
    static final Function<SessionId, Integer> SESSION_ID_TO_NUMBER = SessionId::getId;
    /**
     * Orders sessions by last-used time, oldest first. getStore reverses it to list the most
     * recent ones.
     */
    static final Comparator<SessionId> CHRONOLOGICAL_SORT = Comparator.comparing(SessionId::getLastUsed);

    private final DB db;
    private final File dbFile;
    /**
     * Holds the store for each device id. computeIfAbsent builds a store only once per id, so
     * every caller shares that device's map and inverse index.
     */
    private final ConcurrentMap<Long, KMSessionStore> sessionStores = new ConcurrentHashMap<>();

    public KMSessionStoreFactory(ServerConfig serverConfig, final String storeNamePrefix) throws SetupException {
        if (Strings.isBlank(storeNamePrefix)) {
            throw new SetupException("Session store name prefix is missing.");
        }
        // For example, a prefix of "km" gives "km-sessions.mapdb" inside the event store
        // directory.
        String dbFilePath = FilenameUtils.concat(serverConfig.getEventStorePath(), storeNamePrefix + STORE_NAME_AFFIX);
        this.dbFile = new File(dbFilePath);
        this.db = initialiseDb(dbFile);
    }

    static DB initialiseDb(final File dbFile) {
        initPath(dbFile);
        try {
            // On any Throwable, the main file and its ".p" and ".t" companions are deleted and the
            // open is tried once more. A second failure is thrown to the caller.
            return createOrOpenDb(dbFile);
        } catch (Throwable th) {
            // If the database cannot be opened, replace it with an empty one
            logger.error("Unable to open the device session database {}. Replacing with an empty store. Data may be lost. Details: ", dbFile.getAbsolutePath(), th);
            FileUtils.deleteQuietly(dbFile);
            // Cleanup files mapDB uses alongside the "main" file
            FileUtils.deleteQuietly(new File(dbFile.getPath() + ".p"));
            FileUtils.deleteQuietly(new File(dbFile.getPath() + ".t"));
            return createOrOpenDb(dbFile);
        }
    }

    static void initPath(final File dbFile) {
        File parentPath = dbFile.getParentFile();
        logger.debug("Checking if path exists: {}", parentPath.getAbsolutePath());
        // mkdir creates only the last directory level. A failure is only logged, so the error
        // surfaces when the file is opened.
        if (!parentPath.exists() && !parentPath.mkdir()) {
            logger.error("Failed to create directory: {}", parentPath);
        }

        logger.debug("Opening persistence store using file: {}", dbFile);
    }

    private static DB createOrOpenDb(final File dbFile) {
        DB db =  DBMaker
            .newFileDB(dbFile)
            .closeOnJvmShutdown()
            .checksumEnable()
            .compressionEnable()
            .make();
        logger.debug("Device session persistence store location: {}", dbFile.getAbsolutePath());
        logger.debug("Device session persistence store initialised: {}", db.getCatalog());
        logger.debug("Store contains persisted collections: {}", db.getAll().keySet());
        return db;
    }

    public KMSessionStore getStore(long deviceId, final String deviceName) {
        // deviceName is used only when the store is first created. Later calls with another name
        // keep the first one.
        KMSessionStore store = sessionStores.computeIfAbsent(deviceId, k -> new KMSessionStore(this, deviceId, deviceName, db));
        // The guard skips counting and sorting sessions when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Found {} saved session(s) on device '{}', last 5 active sessions: {}",
                store.size(),
                deviceName,
                store.getUserIdsByLastUsedTime(5, CHRONOLOGICAL_SORT.reversed())
            );
        }
        return store;
    }

    /**
     * Provides access to the Db
     *
     * @return the db
     */
    public DB getDb() {
        return db;
    }

    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (Throwable t) {
                logger.error("Error closing mapdb. {}", t.getMessage(), t);
            }
        }

        // A later getStore builds a new store against the closed DB, and its constructor's
        // checkNotClosed then throws.
        sessionStores.clear();
    }
}
