package com.brarorex.device.web.sharposa;

import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;

/**
 * Removes the JPA entities from the database when the device is deleted in pcng.
 */
public class SharpOsaCleanupRegistration extends DeviceRegistrationBase {

  /**
   * Kept so cleanup can still read the device id when the device is deleted.
   */
  private final SharpOsaExtDevice extDevice;
  private final SharpOsaManager sharpOsaManager;

  public SharpOsaCleanupRegistration(final SharpOsaExtDevice extDevice, final SharpOsaManager sharpOsaManager) {
    this.extDevice = extDevice;
    this.sharpOsaManager = sharpOsaManager;
  }

  @Override
  public void setup() {
    // This doesn't need to do anything.
  }

  /**
   * Purges by the id of the wrapped device, so that id must still be readable when this runs.
   */
  @Override
  public void cleanup() {
    // This will remove all the users added to the osa auth table for the device
    sharpOsaManager.purgeObsoleteDevice(extDevice.getDeviceId());
  }
}
