/*
 * Moves files that a device uploaded over WebDAV into the server scan job. Each job has a
 * directory named by its job id under the WebDAV root taken from the device API.
 * processUploadedFiles attaches the files one by one in name order and reports whether all
 * succeeded. deleteUploadedFiles removes the directory. Both locate it through
 * resolveJobDirectory, which rejects ids that would point at or outside the root.
 */
package com.brarorex.device.web.canon.scan;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.service.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CanonWebDavFileManager {
    private static final Logger logger = LoggerFactory.getLogger(CanonWebDavFileManager.class);

    private final ConfigManager configManager;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public CanonWebDavFileManager(final ConfigManager configManager, final ExtDeviceAPI extDeviceAPI) {
        this.configManager = configManager;
        this.extDeviceAPI = extDeviceAPI;
    }

    @Transactional
    public boolean processUploadedFiles(String jobId) {
        // Starts true, and any failure sets it to false.
        boolean filesAttached = true;

        String webDavRootDirectory = extDeviceAPI.getScanRuntimeWebDavRootDirectory(configManager);

        File source = resolveJobDirectory(webDavRootDirectory, jobId);
        // Null means the id resolved to the root itself or outside it.
        if (source == null) {
            logger.error("Invalid scan job id {}", jobId);
            return false;
        }
        // list() returns null when the path is not a directory or cannot be read, and that case is
        // handled like an empty directory.
        String[] files = source.list();

        if (files != null && files.length > 0) {
            // The sort is plain string order, so "page10" is attached before "page2".
            Arrays.sort(files);
            logger.debug("Found scan job files to attach to scan job {}. Files={}", jobId, files);

            for (String file : files) {
                // After the first failure the next file is not attached and false is returned;
                // files already attached stay attached.
                if (!filesAttached) {
                    return filesAttached;
                }
                String filePath = new File(source, file).getPath();

                // Try-with-resources closes the stream even when the attach call throws.
                try (InputStream inputStream = Files.newInputStream(Paths.get(filePath))) {
                    IntegratedScanResponse scanResponse = extDeviceAPI.integratedScanJobAttachFile(jobId, inputStream);

                    if (IntegratedScanResponse.Status.SUCCESS.equals(scanResponse.getStatus())) {
                        logger.debug("Successfully attached file {} to job {}", filePath, jobId);
                    } else {
                        logger.error("Failed to attach file {} to scan job {}. Status: {}, message: {}", filePath, jobId,
                                scanResponse.getStatus(), scanResponse.getStatusMessage());
                        filesAttached = false;
                    }
                } catch (Exception e) {
                    // Any exception from opening, reading or attaching counts as a failure for the
                    // whole job.
                    logger.error("Failed to read file {} for scan job {}", filePath, jobId, e);
                    filesAttached = false;
                }
            }
        } else {
            logger.error("No scan job files uploaded to webDAV for job {}", jobId);
            filesAttached = false;
        }

        return filesAttached;
    }

    @Transactional
    public void deleteUploadedFiles(String jobId) {
        String webDavRootDirectory = extDeviceAPI.getScanRuntimeWebDavRootDirectory(configManager);

        File scanJobUploadDir = resolveJobDirectory(webDavRootDirectory, jobId);
        // A missing directory or a rejected id is a silent no-op.
        if (scanJobUploadDir != null && scanJobUploadDir.exists()) {
            // deleteQuietly removes the directory recursively and returns false instead of
            // throwing.
            boolean result = FileUtils.deleteQuietly(scanJobUploadDir);
            logger.debug("Scan job upload directory delete result: {}, folder path {}", result, scanJobUploadDir.getPath());
        }
    }

    private static File resolveJobDirectory(String webDavRootDirectory, String jobId) {
        File jobDir = new File(webDavRootDirectory + File.separator + jobId);
        // Both paths are made absolute and normalized. With root "/dav", the id "../etc" gives
        // "/etc" and "" gives "/dav"; both are rejected. "a/b" gives "/dav/a/b" and is allowed.
        Path rootPath = new File(webDavRootDirectory + File.separator).toPath().toAbsolutePath().normalize();
        Path jobPath = jobDir.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/dav2/x" does not count as inside
        // "/dav".
        if (!jobPath.startsWith(rootPath) || jobPath.equals(rootPath)) {
            return null;
        }
        return jobDir;
    }
}
