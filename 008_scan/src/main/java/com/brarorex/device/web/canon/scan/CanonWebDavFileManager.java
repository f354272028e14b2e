/*
 * Attaches a scan job's files uploaded over WebDAV to that job, and later removes them. Both
 * methods find the same job directory: the runtime WebDAV root from ExtDeviceAPI plus a
 * subdirectory named by the job ID. processUploadedFiles attaches files in sorted name order and
 * stops after the first failed attachment, while deleteUploadedFiles removes the whole directory
 * tree.
 */
package com.brarorex.device.web.canon.scan;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.UploadWriter;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.service.ConfigManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class to handle operations regarding uploaded job files via WebDAV
 */
@Service
public class CanonWebDavFileManager {

	private static final Logger logger = LoggerFactory.getLogger(CanonWebDavFileManager.class);

	private final ConfigManager configManager;
	private final ExtDeviceAPI extDeviceAPI;

	@Autowired
	public CanonWebDavFileManager(ConfigManager configManager, ExtDeviceAPI extDeviceAPI) {
		this.configManager = configManager;
		this.extDeviceAPI = extDeviceAPI;
	}

	/**
	 * Reads the files uploaded to webDAV, and attaches them to the job.
	 *
	 * @param jobId job ID
	 * @return true if all files were attached successfully, false otherwise
	 */
	@Transactional
	public boolean processUploadedFiles(String jobId) {
		boolean filesAttached = true;

		String webDavRootDirectory = extDeviceAPI.getScanRuntimeWebDavRootDirectory(configManager);
		String pathname = webDavRootDirectory + File.separator + jobId;
		File source = new File(pathname);

		// list() returns null when the path is not a directory or cannot be read, and an empty
		// array for an empty directory; both cases reach the else branch and return false.
		String[] files = source.list();
		if (files != null) {
			// Sorting by name fixes the attach order, e.g. page_01 before page_02, whatever order
			// the file system lists them in.
			Arrays.sort(files);
		}
		if (files != null && files.length > 0) { // Sanity check
			logger.debug("Found scan job files to attach to scan job {}. Files={}", jobId, files);
			for (String file : files) {
				// After one failed attachment, the next iteration returns false at once, so no
				// later file is attached.
				if (!filesAttached) {
					return filesAttached;
				}

				Path filePath = new File(source, file).toPath();
				try {
					IntegratedScanResponse scanResponse =
							extDeviceAPI.integratedScanJobAttachFile(jobId, new UploadWriter.FilePath(filePath));
					if (IntegratedScanResponse.Status.SUCCESS.equals(scanResponse.getStatus())) {
						logger.debug("Successfully attached file {} to job {}", filePath, jobId);
					} else {
						logger.error("Failed to attach file {} to scan job {}. Status: {}, message: {}",
								filePath, jobId, scanResponse.getStatus(), scanResponse.getStatusMessage());
						filesAttached = false;
					}
				} catch (Exception e) {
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

	/**
	 * Deletes the uploaded files for this job from the webDAV server.
	 *
	 * @param jobId job ID
	 */
	@Transactional
	public void deleteUploadedFiles(String jobId) {
		String webDavRootDirectory = extDeviceAPI.getScanRuntimeWebDavRootDirectory(configManager);
		File scanJobUploadDir = new File(webDavRootDirectory + File.separator + jobId);
		if (scanJobUploadDir.exists()) {
			// deleteQuietly does not throw; its result is only logged, so callers never learn that
			// a delete failed.
			boolean result = FileUtils.deleteQuietly(scanJobUploadDir);
			logger.debug("Scan job upload directory delete result: {}, folder path {}", result, scanJobUploadDir.getPath());
		}
	}
}
