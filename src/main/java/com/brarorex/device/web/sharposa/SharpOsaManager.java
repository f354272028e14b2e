package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.sharposa.scan.SharpOsaScanJob;
import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceJobState;
import com.brarorex.device.web.sharposa.session.DeviceSession;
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
 * Manager that orchestrates<br>
 * the logic of the Sharp OSA N2 device driver.
 *
 */
public interface SharpOsaManager {

  /**
   * Handle device registration, to be called once session has connected successfully to the Papercut Server
   *
   * @param deviceSession                 the device session
   */
  void handleDeviceRegistration(
      DeviceSession deviceSession);

  /**
   * Deletes devices that appear to not have been factory reset. These devices should have been
   * recreated with a new PaperCut ID in the external device service.
   *
   * @param papercutId     The PaperCut ID to search for.
   */
  void purgeObsoleteDevice(long papercutId);

  /**
   * If present, then a valid, initialized device session is returned; empty otherwise.
   *
   * @param sessionId The devices session id.
   * @return either the device session or empty.
   */
  Optional<DeviceSession> getDeviceSession(String sessionId);

  /**
   * If present, then a valid, initialized device session is returned; empty otherwise.
   *
   * @param papercutId The PaperCut ID of the device.
   * @return either the device session or empty.
   */
  public Optional<DeviceSession> getDeviceSessionByPapercutId(final long papercutId);

  /**
   * Update the device status if not null.
   *
   * @param deviceSession the device session
   * @param status        the status
   */
  void updateDeviceStatus(DeviceSession deviceSession, String status);

  /**
   * Gets the error state from the server of the device.
   *
   * @param deviceSession the device session
   * @return the device error state or empty if not set
   */
  Optional<String> getDeviceErrorStatus(final DeviceSession deviceSession);

  /**
   * Store the current device session for later look-up.
   *
   * @param deviceSession the device session
   */
  void persistDeviceSession(DeviceSession deviceSession);

  /**
   * Enable the device at the given IP address.
   *
   * @param deviceSession the device session
   * @param ipAddress     the ip address of the device we are enabling
   */
  public void enableDevice(DeviceSession deviceSession, final String ipAddress);


  /**
   * Shows the top level screen.
   *
   * @param deviceSession the device session
   */
  public void showTopLevelScreen(final DeviceSession deviceSession);

  /**
   * Returns the interval between requesting scan jobs when offline.
   *
   * @param deviceSession The device session.
   * @return The offline awake interval.
   */
  Duration getOfflineAwakeInterval(final DeviceSession deviceSession);

  /**
   * Returns the interval between checking for scanner activity after showing the scan prompt.
   *
   * @param deviceSession The device session.
   * @return The scan prompt timeout interval.
   */
  Duration getScanPromptTimeout(final DeviceSession deviceSession);

  /**
   * Returns the interval before the native scanning UI is closed after jobs complete.
   *
   * @param deviceSession The device session.
   * @return The native job timeout interval.
   */
  Duration getNativeJobTimeout(final DeviceSession deviceSession);

  /**
   * Looks up basic details for a user by name. Unlike most methods here, it takes no device
   * session.
   */
  BasicUserDetails getUserDetails(final String userName);

  /**
   * Authenticate a user's credentials.
   */
  void login(DeviceSession deviceSession, final String username, @Nullable final String password);

  /**
   * Maintain the UI session ID so that subsequent logouts can notify the device
   */
  void updateUiSessionId(DeviceSession deviceSession, @Nullable final String uiSessionId);

  /**
   * Log out a previously authenticated user.<br>
   *
   * @param deviceSession the device session
   * @return true, if successful
   */
  boolean logout(final DeviceSession deviceSession);


  /**
   * Reconfigure integrated scanning.
   *
   * @param deviceSession the device session
   * @return true, if successful
   */
  boolean reconfigureIntegratedScanning(final DeviceSession deviceSession);

  /**
   * Starts a session scan job.
   *
   * @param deviceSession The device session.
   * @param actionRequestId  The action request id.
   * @param scanSettings The scan settings.
   * @param userProperties The user properties.
   * @return The session request id.
   */
  String startScanJob(
      DeviceSession deviceSession, String actionRequestId, ScanSettings scanSettings, Properties userProperties);

  /**
   * Scan another page within a session scan job.
   *
   * @param deviceSession The device session.
   * @param actionRequestId  The action request id.
   * @param scanSettings The scan settings.
   * @param userProperties The user properties.
   * @return The session request id.
   */
  String startNextPageForScanJob(
      DeviceSession deviceSession, String actionRequestId, ScanSettings scanSettings, Properties userProperties);

  /**
   * Execute a scan job request.
   *
   * @param deviceSession The device session.
   */
  public void executeScanJob(DeviceSession deviceSession);

  /**
   * Completes a platen scan.
   *
   * @param deviceSession The device session.
   */
  void completePlatenScan(final DeviceSession deviceSession);

  /**
   * Reports the device-side state of one job. The job is identified by its id together with its
   * OSA job type, the same pair getJobResult takes.
   */
  DeviceJobState getJobState(
      final DeviceSession deviceSession, final String jobId, final EMFPJOBTYPE jobType);

  /**
   * Returns the results of the job identified by job id and OSA job type. A single job may give
   * several results, hence the list.
   */
  List<DeviceJobResult> getJobResult(
      final DeviceSession deviceSession, final String jobId, final EMFPJOBTYPE jobType);

  /**
   * Send a cancel job request.
   */
  boolean cancelScanJob(DeviceSession deviceSession);

  /**
   * Finish the given scan job.
   */
  boolean finishScanJob(DeviceSession deviceSession, final SharpOsaScanJob scanJob);

  /**
   * Clears the scan job from the device. To be called after we're finished with a job.
   *
   * @param deviceSession the device session
   */
  void clearScanJob(DeviceSession deviceSession);

  /**
   * Opens the scan app from the HOME window.
   *
   * @param deviceSession The device session.
   */
  void showScanApp(final DeviceSession deviceSession);

  /**
   * Shows the scan prompt screen.
   *
   * @param deviceSession The device session.
   * @param pageNumber The page number.
   */
  void showScanPrompt(final DeviceSession deviceSession, final int pageNumber);

  /**
   * Shows the scan complete screen with the reason the scan ended. It also takes the page number,
   * as showScanPrompt does.
   */
  void showScanComplete(final DeviceSession deviceSession, final CompleteReason completionReason, final int pageNumber);

  /**
   * Shows the scan send screen on the device of the given session.
   */
  void showScanSend(final DeviceSession deviceSession);
  /**
   * Shows the scan failed screen.
   *
   * @param deviceSession The device session.
   * @param errorMessage The error message to display
   */
  void showScanFailed(final DeviceSession deviceSession, final String errorMessage);

  /**
   * Shows the scan stop screen on the device of the given session.
   */
  void showScanStop(final DeviceSession deviceSession);

  /**
   * The locale is looked up by PaperCut ID rather than session. It may be null, so callers need
   * their own fallback.
   */
  @Nullable
  Locale getLocale(final long papercutId);

  /**
   * Returns the page count multipliers for the given device.
   */
  Map<String, Double> getPageCountMultipliers(final DeviceSession deviceSession);

  /**
   * Shows the scan start screen with an error message.
   */
  void showScanStartWithError(final DeviceSession deviceSession, @Nullable final String jobId,
      final String message, int pageCount);

  /**
   * Shows the scan in progress screen on the device of the given session.
   */
  void showScanInProgress(final DeviceSession deviceSession);
}
