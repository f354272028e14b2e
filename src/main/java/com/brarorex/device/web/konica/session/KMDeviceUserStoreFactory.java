/*
 * Opens one MapDB file that every per-device user store shares, and hands out a single
 * KMDeviceUserStore per device id. The constructor checks the name prefix and places the file
 * under the server's event store path. It then opens the database, replacing the file with an
 * empty store if opening throws. Stores are cached in a concurrent map and all get this factory's
 * DB, on which they synchronise when committing. close shuts the DB and empties the cache.
 */
package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.session.model.DeviceUserId;
import com.brarorex.device.web.konica.session.model.DeviceUserName;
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

public class KMDeviceUserStoreFactory {

  private static final Logger logger = LoggerFactory.getLogger(KMDeviceUserStoreFactory.class);

  /**
   * Appended to the prefix to form the file name, e.g. prefix "km" gives "km-deviceusers.mapdb".
   */
  private static final String STORE_NAME_AFFIX = "-deviceusers.mapdb";

  /**
   * Takes the DeviceUserId half of a tuple from a store's inverse id-to-username set.
   */
  static final Function<Fun.Tuple2<DeviceUserId, DeviceUserName>, DeviceUserId> TUPLE_TO_DEVICE_USER_ID = tuple -> tuple.a;
  static final Function<DeviceUserId, Integer> DEVICE_USER_ID_TO_NUMBER = DeviceUserId::getId;
  /**
   * Sorts by last-used time, oldest first; getStore reverses it to list the most recent users
   * first.
   */
  static final Comparator<DeviceUserId> CHRONOLOGICAL_SORT =
      // E.g. If "t1" is 5 minutes in the past, and "t2" is the present, the
      // following returns a negative value (meaning t1 is less than t2)
      Comparator.comparing(DeviceUserId::getLastUsed);

  // Shared DB used by all device user stores
  protected final DB db;
  protected final File dbFile;
  /**
   * One store per device id, created lazily by getStore.
   */
  private final ConcurrentMap<Long, KMDeviceUserStore> deviceUserStores = new ConcurrentHashMap<>();

  public KMDeviceUserStoreFactory(ServerConfig serverConfig, String storeNamePrefix) throws SetupException {

    // Validate the store name prefix
    if (Strings.isBlank(storeNamePrefix)) {
      // A blank prefix is rejected before any path is built, so the file name can never be just
      // the affix.
      throw new SetupException("Device user store name prefix is missing.");
    }

    // Build the storage file path
    final String dbFilePath = FilenameUtils.concat(serverConfig.getEventStorePath(), storeNamePrefix + STORE_NAME_AFFIX);
    dbFile = new File(dbFilePath);
    db = initialiseDb(dbFile, "device user");
  }

  static DB initialiseDb(final File dbFile, String dbPurpose) {
    initPath(dbFile);
    try {
      return createOrOpenDb(dbFile, dbPurpose);
    } catch (Throwable th) {
      // Problem accessing the database. Delete the store files and start again with an empty store
      // so we can get up and running.
      logger.error("Unable to open the {} database {}. Replacing with an empty store. Data may be lost. Details: ", dbPurpose, dbFile.getAbsolutePath(), th);
      // Deletes the main file and its ".p" and ".t" companions so the retry starts from an empty
      // store; the second open is not caught, so a second failure propagates to the caller.
      FileUtils.deleteQuietly(dbFile);
      FileUtils.deleteQuietly(new File(dbFile.getPath() + ".p"));
      FileUtils.deleteQuietly(new File(dbFile.getPath() + ".t"));
      return createOrOpenDb(dbFile, dbPurpose);
    }
  }

  static void initPath(final File dbFile) {
    final File parentPath = dbFile.getParentFile();
    logger.debug("Checking if path exists: {}", parentPath.getAbsolutePath());
    if (!parentPath.exists()) {
      // mkdir creates only the last directory level, and a failure is only logged, so the open
      // that follows can still fail.
      if (!parentPath.mkdir()) {
        logger.error("Failed to create directory: {}", parentPath);
      }
    }
    logger.debug("Opening persistence store using file: {}", dbFile);
  }

  private static DB createOrOpenDb(final File dbFile, String dbPurpose) {
    // The DB is closed automatically when the JVM shuts down, and checksums let a corrupt file
    // fail on open and take the recovery path above.
    final DB db = DBMaker
        .newFileDB(dbFile)
        .closeOnJvmShutdown()
        .checksumEnable()  // Check file integrity, allowing us to detect broken DBs.
        .compressionEnable() // Compression saves some disk!
        .make();
    logger.debug("{} persistence store location: {}", dbPurpose, dbFile.getAbsolutePath());
    logger.debug("{} persistence store initialised: {}", dbPurpose, db.getCatalog());
    logger.debug("Store contains persisted collections: {}", db.getAll().keySet());
    return db;
  }

  public DB getDb() {
    return db;
  }

  public KMDeviceUserStore getStore(long deviceId, final String deviceName) {
    // The device name is used only when the store is first created; later calls with another name
    // for the same id get the cached store unchanged.
    KMDeviceUserStore store = deviceUserStores.computeIfAbsent(
        deviceId,
        k -> new KMDeviceUserStore(this, deviceId, deviceName, db)
    );
    // The guard skips the sort and lookup of all of the device's ids when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Found {} saved device user(s) on device '{}', last 5 active device users: {}",
          store.size(), deviceName, store.getUserIdsByLastUsedTime(5, CHRONOLOGICAL_SORT.reversed()));
    }
    return store;
  }

  public void close() {
    // Close the mapdb
    if (db != null) {
      try {
        // Errors while closing are logged and swallowed, so the cache is cleared either way.
        db.close();
      } catch (Throwable t) {
        logger.error("Error closing mapdb. {}", t.getMessage(), t);
      }
    }
    // A later getStore would create a new store, and its constructor's closed-DB check would
    // throw.
    deviceUserStores.clear();
  }

}
