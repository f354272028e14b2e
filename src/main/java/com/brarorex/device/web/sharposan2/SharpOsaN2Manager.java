package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanJob;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.scan.CompleteReason;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;

/**
 * High-level interface to interact with the Sharp OSA e-ScripT-SDK N2. This interface is intended
 * to allow the lower-level details of controlling the Sharp device to be separated from
 * business-level functionality like handling release job errors, evaluating the Papercut scan
 * status, and so forth. All interaction with the Sharp device is intended to go through this
 * module in order to maintain a uniform state across all parts of the module.
 */
public interface SharpOsaN2Manager {

  /**
   * Initiate the registration process for a device session.
   *
   * @param deviceSession the device session to register
   */
  void handleDeviceRegistration(final DeviceSession deviceSession);

  /**
   * Purges all {@code DeviceSession} records for the provided device that are marked as needing to
   * be ignored.
   *
   * @param extDeviceId the Ext Device ID for the device to target
   */
  void purgeObsoleteDevice(final long extDeviceId);

  /**
   * Gets the {@code DeviceSession} with the provided Sharp ID.
   *
   * @param sharpDeviceId the Sharp device ID to target
   * @return an {@code Optional} containing the targeted {@code DeviceSession}, or an empty {@code
   *     Optional} if none exists
   * @throws NullPointerException if {@code sharpDeviceId} is {@code null}
   */
  Optional<DeviceSession> getDeviceSession(final String sharpDeviceId);

  /**
   * Gets the {@code DeviceSession} with the provided Ext Device ID.
   *
   * @param extDeviceId the Ext Device ID for the device to target
   * @return an {@code Optional} containing the targeted {@code DeviceSession}, or an empty {@code
   *     Optional} if none exists
   */
  Optional<DeviceSession> getDeviceSessionByPapercutId(final long extDeviceId);

  /**
   * Updates and persists the status for the provided device.
   *
   * @param deviceSession the device session to target
   * @param message the status message
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   * @throws NullPointerException if {@code message} is {@code null}
   * @throws IllegalArgumentException if {@code message} is blank
   */
  void updateDeviceStatus(
      final DeviceSession deviceSession, final String message);

  /**
   * Gets the error status for the provided device.
   *
   * @param deviceSession the device session to target
   * @return an {@code Optional} containing the device's error status, or an empty {@code Optional}
   *     if there is no error
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  Optional<String> getDeviceErrorStatus(final DeviceSession deviceSession);

  /**
   * Merges and persists the provided device session.
   *
   * @param deviceSession the device session to persist
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void persistDeviceSession(final DeviceSession deviceSession);

  /**
   * Enable the provided device.
   *
   * @param deviceSession the device session to target
   * @param sharpUserAccountId the vendor user account ID to enable the device for
   */
  void enableDevice(final DeviceSession deviceSession, final String sharpUserAccountId);

  /**
   * Shows the top level screen and puts the device into an idle state on the application selection
   * screen.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showTopLevelScreen(final DeviceSession deviceSession);

  /**
   * Get the offline awake interval for the given device.
   *
   * @param deviceSession the device session to target
   * @return the interval to awaken if the device has gone back offline (after offline bypass)
   */
  Duration getOfflineAwakeInterval(final DeviceSession deviceSession);

  /**
   * Get the scan prompt timeout for the given device.
   *
   * @param deviceSession the device session to target
   * @return the scan prompt timeout for the given device
   */
  Duration getScanPromptTimeout(final DeviceSession deviceSession);

  /**
   * Get the native job timeout for the given device.
   *
   * @param deviceSession the device session to target
   * @return the time to wait for a native job to finish
   */
  Duration getNativeJobTimeout(final DeviceSession deviceSession);

  /**
   * Get the user details for the username.
   *
   * @param username the Papercut Username to target
   * @return the {@code BasicUserDetails} for the targeted username
   */
  BasicUserDetails getUserDetails(final String username);

  /**
   * Logs the provided Papercut username into the provided device. If a user is already logged in
   * on the device then that user will be logged out first.
   *
   * @param deviceSession the device session to be logged into
   * @param username the Papercut Username to use
   * @param sharpUiSessionId the UI session ID of the device
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void login(
      final DeviceSession deviceSession, final String username,
      @Nullable final String sharpUiSessionId);

  /**
   * Updates the UI Session for the provided device.
   *
   * @param deviceSession the device session to target
   * @param uiSession the UI session to update the device with
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void updateUiSessionId(final DeviceSession deviceSession, final @Nullable String uiSession);

  /**
   * Logs the current user out of the provided device.
   *
   * @param deviceSession the device session to be logged out of
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  boolean logout(final DeviceSession deviceSession);

  /**
   * Reconfigures integrated scanning on the input device, or disables it if the service is not
   * enabled for the device.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  boolean reconfigureIntegratedScanning(final DeviceSession deviceSession);

  /**
   * Starts a new scan job on the target device.
   *
   * @param deviceSession the device session to target
   * @param serverJobId the server ID of the scan job
   * @param scanSettings the settings for the scan job
   * @param properties the scan settings as device property values
   * @return the ID for the scan job
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  String startScanJob(
      final DeviceSession deviceSession,
      final String serverJobId,
      final ScanSettings scanSettings,
      final Properties properties);

  /**
   * Starts a scan for the next page of a platen scan on the target device.
   *
   * @param deviceSession the device session to target
   * @param serverJobId the server ID of the scan job
   * @param scanSettings the settings for the scan job
   * @param properties the scan settings as device property values
   * @return the ID for the scan job
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  String startNextPageForScanJob(
      final DeviceSession deviceSession,
      final String serverJobId,
      final ScanSettings scanSettings,
      final Properties properties);

  /**
   * Requests the device to execute the active scan job.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void executeScanJob(final DeviceSession deviceSession);

  /**
   * Completes the platen scan job for the provided device.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void completePlatenScan(final DeviceSession deviceSession);

  /**
   * Get the state of a running device job.
   *
   * @param deviceSession the device session to target
   * @param jobId the job ID to target
   * @param jobType the job to target
   * @return the state of the job
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  DeviceJobState getJobState(
      final DeviceSession deviceSession,
      final String jobId,
      final EMFPJOBTYPE jobType);

  /**
   * Get the results of a running device job.
   *
   * @param deviceSession the device session to target
   * @param jobId the job ID to target
   * @param jobType the job to target
   * @return the list of results of the job
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  List<DeviceJobResult> getJobResult(
      final DeviceSession deviceSession,
      final String jobId,
      final EMFPJOBTYPE jobType);

  /**
   * Cancels the active scan job on the device.
   *
   * @param deviceSession the device session to target
   * @return {@code true} if the scan job was cancelled or there was no scan job, {@code false}
   *     otherwise
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  boolean cancelScanJob(final DeviceSession deviceSession);

  /**
   * Finishes a scan job on the device.
   *
   * @param deviceSession the device session to target
   * @param scanJob the job to finish
   * @return {@code true} if the scan job was successfully finished or there was no scan job, {@code
   *     false} otherwise
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  boolean finishScanJob(final DeviceSession deviceSession, final SharpOsaN2ScanJob scanJob);

  /**
   * Clear a scan job on the device.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void clearScanJob(final DeviceSession deviceSession);

  /**
   * Shows the Scan application on the device.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanApp(final DeviceSession deviceSession);

  /**
   * Shows the Prompt screen during a scan on the provided device session.
   *
   * @param deviceSession the device session to target
   * @param scannedPages the number of pages scanned so far
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanPrompt(final DeviceSession deviceSession, final int scannedPages);

  /**
   * Shows the Complete screen after a scan on the provided device session is completed.
   *
   * @param deviceSession the device session to target
   * @param reason the complete reason the scan was finished with
   * @param pageCount the number of pages scanned
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanComplete(
      final DeviceSession deviceSession,
      final CompleteReason reason,
      final int pageCount);

  /**
   * Shows the Send screen after a scan on the provided device session is sent.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanSend(final DeviceSession deviceSession);

  /**
   * Shows the failed screen after a scan on the provided device session is failed.
   *
   * @param deviceSession the device session to target
   * @param failureMessage the UI message to display to the user
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanFailed(final DeviceSession deviceSession, final String failureMessage);

  /**
   * Shows the Stop screen during a scan on the provided device session.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanStop(final DeviceSession deviceSession);

  /**
   * Gets the locale for the provided device.
   *
   * @param deviceId the server device ID to target
   * @return the locale for the given session, or {@code null} if there is none
   */
  @Nullable
  Locale getLocale(final long deviceId);

  /**
   * Get a map of scanner origins to their current multipliers for the provided device.
   *
   * @param deviceSession the device session to target
   * @return a {@code Map<String, Double>} of scanner origins to their multipliers
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  Map<String, Double> getPageCountMultipliers(
      final DeviceSession deviceSession);

  /**
   * Shows the Start screen with an optional error.
   *
   * @param deviceSession the device session to target
   * @param errorMessageKey the message key of the error to display to the user
   * @param pageMappingUri the mapping URI of the page to show
   * @param scannedPages the number of pages scanned so far
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanStartWithError(
      final DeviceSession deviceSession,
      final @Nullable String errorMessageKey,
      final String pageMappingUri,
      final int scannedPages);

  /**
   * Shows the in-progress screen for a scan job.
   *
   * @param deviceSession the device session to target
   * @throws NullPointerException if {@code deviceSession} is {@code null}
   */
  void showScanInProgress(DeviceSession deviceSession);
}
