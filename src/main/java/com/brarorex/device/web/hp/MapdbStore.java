/*
 * Keeps one named MapDB hash map in a file under a base directory, with each entry expiring a
 * fixed interval after it is written. The constructor opens the file DB first and then makes or
 * reopens the map. If either step throws, the file is moved aside under a timestamp prefix, or
 * deleted, and an empty DB is opened in its place. getDb and getMap reopen lazily once the DB is
 * closed, and save and remove commit after every change.
 */
package com.brarorex.device.web.hp;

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

public class MapdbStore {
    private static final Logger logger = LoggerFactory.getLogger(MapdbStore.class);

    /**
     * Hour, minute and second are separated by hyphens, so the prefix contains no colons.
     */
    private static final DateTimeFormatter FILE_TIME_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

    private final String storeName;
    private final String storeBasePath;
    private final File storeFile;
    private final String mapName;
    private final Serializer keySerializer;
    private final Serializer valueSerializer;
    private final int expireAfterWriteInterval;
    private final TimeUnit expireAfterWriteUnit;

    private DB db;
    private Map<Object, Object> map;

    public MapdbStore(String storeName, String storeBasePath, String mapName, Serializer keySerializer, Serializer valueSerializer, int expireAfterWriteInterval, TimeUnit expireAfterWriteUnit) {
        this.storeName = storeName;
        this.storeBasePath = storeBasePath;
        this.mapName = mapName;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.expireAfterWriteInterval = expireAfterWriteInterval;
        this.expireAfterWriteUnit = expireAfterWriteUnit;
        // Must be set before the two calls below, because initialiseStore and renameCorruptFile
        // both read storeFile; the null prefix gives the plain storeName.
        this.storeFile = createFile(null);

        initialiseStore();
        createMapWithExpiry();
    }

    void initialiseStore() {
        initPath(storeFile);

        try {
            createOrOpenStore(storeFile);
        } catch (Throwable th) {
            logger.error("Unable to open the mapdb {}. Replacing with an empty DB and data will be lost. " +
                    "Error: {}", storeFile.getAbsolutePath(), th.getMessage(), th);

            // The second open is not guarded, so if it also throws, the error leaves the
            // constructor, getDb or getMap.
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
            // Removing the file lets the retry in initialiseStore start a fresh DB at the same
            // path.
            FileUtils.deleteQuietly(storeFile);
            logger.error("Failed to rename file {} to {}. Deleting it.", storeFile.getAbsolutePath(), renamedFile.getAbsolutePath());
        }
    }

    void renameFile(File renamedFile) throws IOException {
        FileUtils.moveFile(storeFile, renamedFile);
    }

    File createFile(@Nullable String fileNamePrefix) {
        // With prefix P and storeName S the name is "P_S"; both names resolve inside
        // storeBasePath.
        String fileName = fileNamePrefix == null ? storeName : fileNamePrefix + "_" + storeName;
        return new File(FilenameUtils.concat(storeBasePath, fileName));
    }

    void createMapWithExpiry() {
        try {
            map = makeOrGetMap();
        } catch (Exception e) {
            logger.error("Failed to initialize map {} for DB {}." +
                    "Replacing with an empty DB and data will be lost. Details: ", mapName, storeName, e);

            // Moves the file aside and reopens the store, then retries the map once; a second
            // failure propagates.
            renameCorruptFile();
            initialiseStore();
            map = makeOrGetMap();
        }

        // Commits so that a newly created map is persisted straight away.
        getDb().commit();
    }

    Map<Object, Object> makeOrGetMap() {
        // makeOrGet returns the existing map of this name or creates one with these serializers
        // and this expiry.
        return getDb()
                .createHashMap(mapName)
                .keySerializer(keySerializer)
                .valueSerializer(valueSerializer)
                .expireAfterWrite(expireAfterWriteInterval, expireAfterWriteUnit)
                .makeOrGet();
    }

    private void initPath(File storeFile) {
        File parentPath = storeFile.getParentFile();
        logger.debug("Checking if path exists: {}", parentPath.getAbsolutePath());
        // mkdir creates only the last directory level; a failure is only logged, and the later
        // open is what surfaces it.
        if (!parentPath.exists() && !parentPath.mkdir()) {
            logger.error("Failed to create directory: {}", parentPath);
        }

        logger.debug("Opening persistence DB using file: {}", storeFile);
    }

    void createOrOpenStore(File storeFile) {
        // The DB closes itself at JVM shutdown, and every record is checksummed and compressed.
        this.db = DBMaker
                .newFileDB(storeFile)
                .closeOnJvmShutdown()
                .checksumEnable()
                .compressionEnable()
                .make();
    }

    public DB getDb() {
        if (db == null || db.isClosed()) {
            initialiseStore();
        }

        return db;
    }

    public Map<Object, Object> getMap() {
        // The map is tied to the DB instance that made it, so after a close or reopen it is
        // rebuilt too.
        if (map == null || db == null || db.isClosed()) {
            createMapWithExpiry();
        }

        return map;
    }

    public void save(Object key, Object value) {
        // Every single put is committed, so each save is durable on return at the cost of one
        // commit per call.
        getMap().put(key, value);
        getDb().commit();
    }

    public void remove(Object key) {
        getMap().remove(key);
        getDb().commit();
    }

    public void close() {
        // Errors on close are only logged; a later getDb or getMap call reopens the store.
        if (db != null) {
            try {
                db.close();
            } catch (Throwable t) {
                logger.error("Error closing mapdb. {}", t.getMessage(), t);
            }
        }
    }
}
