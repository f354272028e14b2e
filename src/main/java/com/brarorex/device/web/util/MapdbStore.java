package com.brarorex.device.web.util;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a single DB and a single map backed by one file. A file that cannot be opened is moved
 * aside with a timestamp prefix and replaced by an empty DB.
 */
public class MapdbStore<K,V> {

    private static final Logger logger = LoggerFactory.getLogger(MapdbStore.class);
    /**
     * Hyphens replace colons in the time so the prefix is valid on file systems that reject
     * colons.
     */
    private static final DateTimeFormatter FILE_TIME_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

    private final String storeName;
    private final String storeBasePath;
    private final File storeFile;
    private final String mapName;
    private final Serializer<K> keySerializer;
    private final Serializer<V> valueSerializer;
    private final int expireAfterWriteInterval;
    private final TimeUnit expireAfterWriteUnit;
    private DB db;
    private Map<K,V> map;

    /**
     * Create a store of MapDB.
     * The wrapper maintains a single instance of the map and a single instance of the DB. The DB is reopened
     * automatically when needed; hence you should not call getDb() and hold on to a reference. getDb() will
     * always return an open db and not null or a closed instance.
     *
     * Note that if the DB gets corrupted, the methods save and remove may throw an exception and your calling code needs
     * to handle such exceptions
     *
     * @param storeName uniquely identifies the database file for this map
     * @param storeBasePath is the base folder where to keep all map dbs
     * @param mapName is the name of the main map within the store
     * @param keySerializer key serializer
     * @param valueSerializer value serializer, or null to use the db's default serializer
     * @param expireAfterWriteInterval remove value after writing into it after this many units of time
     * @param expireAfterWriteUnit unit of time (seconds, minutes etc) for the above time measurement
     */
    public MapdbStore(final String storeName, final String storeBasePath, final String mapName,
                         final Serializer<K> keySerializer, @Nullable final Serializer<V> valueSerializer,
                         final int expireAfterWriteInterval, final TimeUnit expireAfterWriteUnit) {
        this.storeName = storeName;
        this.storeBasePath = storeBasePath;
        this.mapName = mapName;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.expireAfterWriteInterval = expireAfterWriteInterval;
        this.expireAfterWriteUnit = expireAfterWriteUnit;
        // The store file is fixed here and must exist before initialiseStore, which reads it.
        this.storeFile = createFile(null);
        initialiseStore();
        createMapWithExpiry();
    }

    void initialiseStore() {
        initPath(storeFile);
        try {
            createOrOpenStore(storeFile);
        } catch (Exception ex) {
            logger.error("Unable to open the mapdb {}. Replacing with an empty DB and data will be lost. Error: {}",
                    storeFile.getAbsolutePath(), ex.getMessage(), ex);
            renameCorruptFile();
            createOrOpenStore(storeFile);
        }
    }

    void renameCorruptFile() {
        String fileTimeStamp = FILE_TIME_STAMP.format(LocalDateTime.now());
        File renamedFile = createFile(fileTimeStamp);
        try {
            renameFile(renamedFile);
        } catch (IOException e) {
            // If the file cannot be moved aside, it is deleted so the next open starts from an
            // empty file.
            FileUtils.deleteQuietly(storeFile);
            logger.error("Failed to rename file {} to {}. Deleting it.", storeFile.getAbsolutePath(),
                    renamedFile.getAbsolutePath());
        }
    }

    void renameFile(File renamedFile) throws IOException {
        FileUtils.moveFile(storeFile, renamedFile);
    }

    File createFile(@Nullable final String fileNamePrefix) {
        // For example, store name "jobs" with prefix "P" gives "P_jobs" inside storeBasePath.
        String fileName = fileNamePrefix == null ? storeName : fileNamePrefix + "_" + storeName;
        return new File(FilenameUtils.concat(storeBasePath, fileName));
    }

    void createMapWithExpiry() {
        try {
            map = makeOrGetMap();
        } catch (Exception e) {
            // On map creation failure the file is set aside, the store reopened and the map
            // created once more; a second failure propagates.
            logger.error("Failed to initialize map {} for DB {}." +
                    "Replacing with an empty DB and data will be lost. Details: ", mapName, storeName, e);
            renameCorruptFile();
            initialiseStore();
            map = makeOrGetMap();
        }
        // Commit so that creating the map is persisted before any save.
        getDb().commit();
    }

    Map<K,V> makeOrGetMap() {
        return getDb().createHashMap(mapName)
                .keySerializer(keySerializer)
                .valueSerializer(valueSerializer != null ? valueSerializer : db.getDefaultSerializer())
                .expireAfterWrite(expireAfterWriteInterval, expireAfterWriteUnit)
                .makeOrGet();
    }

    private void initPath(final File storeFile) {
        File parentPath = storeFile.getParentFile();
        logger.debug("Checking if path exists: {}", parentPath.getAbsolutePath());
        // mkdir creates only the last folder level; a missing higher level makes it fail, which is
        // logged and not thrown.
        if (!parentPath.exists() && !parentPath.mkdir()) {
            logger.error("Failed to create directory: {}", parentPath);
        }
        logger.debug("Opening persistence DB using file: {}", storeFile);
    }

    void createOrOpenStore(final File storeFile){
        this.db = DBMaker.newFileDB(storeFile)
                .closeOnJvmShutdown()
                .checksumEnable()
                .compressionEnable()
                .make();
    }

    public DB getDb() {
        // Reopens after close() as well as after a failed open.
        if (db == null || db.isClosed()) {
            // empty or erroneous db file will be replaced with
            // a new empty file and the old file renamed
            initialiseStore();
        }
        return db;
    }

    public Map<K,V> getMap() {
        // The map is created while null or when the DB it was bound to is no longer open.
        if (map == null || db == null || db.isClosed()) {
            createMapWithExpiry();
        }
        return map;
    }

    public void save(K key, V value) {
        // Each call commits at once, so every single write is persisted on its own.
        getMap().put(key, value);
        getDb().commit();
    }

    public void remove(Object key) {
        getMap().remove(key);
        getDb().commit();
    }

    // closes the underlying db; getDb() reopens it on next use
    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (Exception ex) {
                logger.error("Error closing mapdb. {}", ex.getMessage(), ex);
            }
        }
    }
}
