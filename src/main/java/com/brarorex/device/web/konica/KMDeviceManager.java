/*
 * Declares the contract for tracking devices by numeric id. Two newDevice overloads register a
 * device, one with a legacy SOAP outbound connection and one with a browser-style connection plus
 * its device and config manager. Devices are looked up through getDeviceSession and dropped
 * through removeDevice. The with* methods run a caller-supplied wrapper inside a device, user,
 * pull-print or scan session. Lookup and action methods throw ServiceException, while setup, store
 * retrieval and removal throw SetupException.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.konica.enums.SetupError;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.DeviceWrapper;
import com.brarorex.device.web.konica.session.KMDeviceUserStore;
import com.brarorex.device.web.konica.session.KMSessionStore;
import com.brarorex.device.web.konica.session.PullPrintSessionWrapper;
import com.brarorex.device.web.konica.session.ScanSessionWrapper;
import com.brarorex.device.web.konica.session.UserSessionWrapper;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Manages a set of active devices for connection state.
 */
public interface KMDeviceManager {

  /**
   * Given to newDevice so the manager can report status: a free-text message goes through
   * updateInternal, and a device name with a boolean goes through updateExternalStatus.
   */
  interface StatusCallback {

    void updateInternal(String message);

    void updateExternalStatus(String deviceName, boolean b);
  }

  /**
   * Add a new device for management.
   *
   * @param newDeviceId the printer id
   * @param hostname printer hostname
   * @param statusCallback status update
   * @param preAuthResults pre-auth details
   * @param devConfig device options
   * @param soapOutbound {@link KonicaSoapOutboundLegacy} OpenApi connection
   * @return A created device
   * @throws SetupException if there are any errors or device cannot be added
   */
  DeviceSession newDevice(
      long newDeviceId,
      String hostname,
      StatusCallback statusCallback,
      Set<PreAuthResult> preAuthResults,
      KMExtDeviceConfig devConfig,
      KonicaSoapOutboundLegacy soapOutbound)
      throws SetupException;


  /**
   * Add a new device for management.
   *
   * @param newDeviceId the printer id
   * @param hostname printer hostname
   * @param statusCallback status update
   * @param preAuthResults pre-auth details
   * @param devConfig device options
   * @param soapOutbound {@link KonicaSoapOutboundBrowser} OpenApi connection
   * @param extDevice the device
   * @param configManager the config manager
   * @return A created device
   * @throws SetupException if there are any errors or device cannot be added
   */
  DeviceSession newDevice(
      long newDeviceId,
      String hostname,
      StatusCallback statusCallback,
      Set<PreAuthResult> preAuthResults,
      KMExtDeviceConfig devConfig,
      KonicaSoapOutboundBrowser soapOutbound, KMExtDevice extDevice,
      ConfigManager configManager)
      throws SetupException;

  /**
   * Keyed by the same id and hostname pair that newDevice takes, and failures surface as
   * SetupException rather than ServiceException.
   */
  KMSessionStore getSessionStore(long newDeviceId, String hostname) throws SetupException;

  /**
   * Uses the same keying and failure rule as getSessionStore, but returns the store of device
   * users.
   */
  KMDeviceUserStore getDeviceUserStore(long newDeviceId, String hostname) throws SetupException;

  /**
   * Get the specified device.
   *
   * @param deviceId device of type long
   * @return the DeviceSession
   */
  DeviceSession getDeviceSession(long deviceId) throws ServiceException;

  /**
   * Remove the specified device.
   *
   * @param deviceId the ID of the device
   */
  void removeDevice(long deviceId) throws SetupException;

  /**
   * Get a device and perform action on it, then return the value or null.
   *
   * @param deviceId device of type long
   * @param deviceWrapper Callback for setting and getting variables from the device (if connected)
   * @param <T> The return type
   * @return the result of the action as performed on the device or null if no device in service
   */
  @Nullable
  <T> T withDevice(long deviceId, DeviceWrapper<T> deviceWrapper) throws ServiceException;


  /**
   * Perform an action within a user session on the device.
   *
   * @param newDeviceId device of type long
   * @param userType User locate type
   * @param fileID User file id, may be null
   * @param userSessionWrapper Callback for setting and getting variables from the user account (if connected)
   * @param isLockDevice Pass true if locking device
   */
  void withUserSession(
      long newDeviceId,
      int userType,
      @Nullable Integer fileID,
      UserSessionWrapper userSessionWrapper,
      final boolean isLockDevice)
      throws ServiceException;

  /**
   * Takes only a device id and a wrapper. Unlike withUserSession, it has no user type, file id or
   * lock flag to choose from.
   */
  void withCurrentUserSession(long deviceId, UserSessionWrapper userSessionWrapper)
      throws ServiceException;

  /**
   * Pairs a device id with a string token and a wrapper for this session kind, the same shape as
   * withScanSession.
   */
  void withPullPrintSession(
      final long deviceId,
      final String jobToken,
      final PullPrintSessionWrapper pullPrintSessionWrapper)
      throws ServiceException;


  void withScanSession(
          final long deviceId,
          final String fileToken,
          final ScanSessionWrapper scanSessionWrapper)
          throws ServiceException;

  /**
   * The reason is stored per device id, so a SetupError recorded through the setter can be read
   * back here later.
   */
  SetupError getDeviceSetupErrorReason(long deviceId);

  void setDeviceSetupErrorReason(long deviceId, SetupError setupError);

  /**
   * Answers from in-memory state only, by device id, without taking a hostname.
   */
  boolean isConfiguredDeviceExistsInMemory(long deviceId);

}
