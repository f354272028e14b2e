/*
 * Ties one device's statistics agent to this server. setup registers the agent at the server base
 * URL plus the stats path. cleanup unregisters it through the same admin client.
 */
package com.brarorex.device.web.hp.statistics;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

public class HpStatisticsRegistration extends HpDeviceRegistrationBase {

  /**
   * Appended by plain string concatenation, with no slash handling, so serverBaseUrl must not end
   * with a slash.
   */
  public static final String STATISTICS_SERVICE_PATH = "/device-web/hp-ws/stats";

  private final HpStatisticsAdminClient statisticsAdminClient;

  public HpStatisticsRegistration(
      final long deviceId,
      final OXPdDiscoveryTree discoveryTree,
      final String serverBaseUrl,
      final HpStatisticsAdminClient statisticsAdminClient) {

    super(deviceId, discoveryTree, serverBaseUrl);

    this.statisticsAdminClient = statisticsAdminClient;
  }


  public void setup() {
    final String statAgentUri = getStatisticsServiceUrl(serverBaseUrl);
    // Registration may keep, replace or add the device record, depending on what the admin client
    // finds there.
    statisticsAdminClient.registerStatisticsAgent(statAgentUri);
  }

  public void cleanup() {
    statisticsAdminClient.unregisterStatisticsAgent();
  }

  private String getStatisticsServiceUrl(final String serverBaseUrl) {

    return serverBaseUrl + STATISTICS_SERVICE_PATH;

  }


}
