/*
 * Connects one device's card readers to the server by building the accessories callback URL from
 * the server base URL and passing it, with the device id, to HpAccessoriesClient. setup registers
 * the readers and cleanup unregisters them.
 */
package com.brarorex.device.web.hp.accessories;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

public class HpCardReaderRegistration extends HpDeviceRegistrationBase {
  public static final String ACCESSORIES_EVENTS_AGENT_PATH = "/device-web/hp-ws/accessories-event";
  private final HpAccessoriesClient accessoriesClient;

  public HpCardReaderRegistration(
      final long deviceId,
      final OXPdDiscoveryTree discoveryTree,
      final String serverBaseUrl,
      final HpAccessoriesClient accessoriesClient) {
    super(deviceId, discoveryTree, serverBaseUrl);
    this.accessoriesClient = accessoriesClient;
  }

  public void setup() {
    // serverBaseUrl is used as it is, so it must not end with a slash, or the path will contain a
    // double slash.
    final String accessoriesCallbackUrl = serverBaseUrl + ACCESSORIES_EVENTS_AGENT_PATH;
    accessoriesClient.registerCardReaders(accessoriesCallbackUrl, deviceId);
  }

  public void cleanup() {
    accessoriesClient.unregisterCardReaders();
  }
}
