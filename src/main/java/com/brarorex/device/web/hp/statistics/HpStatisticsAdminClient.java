/*
 * Registers and removes this server's statistics agent record on one device, through an
 * IStatisticsProxy built once from the discovery tree in the constructor. registerStatisticsAgent
 * builds the wanted record and reads the device's current one. Only when they differ does it
 * replace it: unregister, then register, then read it back to log the result. Every device call is
 * wrapped by HpOxpUtils.executeOxpdAction or oxpdResult, with a failure message that names the
 * device id.
 */
package com.brarorex.device.web.hp.statistics;

import com.hp.www.oxpd.helpers.IStatisticsProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeoutAndRetry;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.statistics.PersistenceFrequency;
import com.hp.www.schemas.imaging.OXPd.service.statistics.StatisticsAgentRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpStatisticsAdminClient {
  private static final Logger logger = LoggerFactory.getLogger(HpStatisticsAdminClient.class);

  /**
   * Key for every ID-based device call here: the read-back after registering and
   * unregisterStatisticsAgent.
   */
  private static final String STATISTICS_AGENT_ID = "3b4d9a00-6d2e-46e4-9b11-67ab5e8d0e3c";
  /**
   * Also the lookup key: getExistingStatisticsAgentRecord takes a device record whose name
   * contains this text.
   */
  private static final String STATISTICS_AGENT_NAME = "PaperCut Statistics Agent";
  /**
   * Package-private so HpStatisticsService can parse the server context ID with the same service
   * name it was built from.
   */
  static final String STATISTICS_SERVICE_NAME = "stats";
  private static final String STATISTICS_AGENT_DESC = "PaperCut statistics agent server.";
  private final IStatisticsProxy statisticsProxy;
  private final HpDeviceAdminDetails adminDetails;
  private final HpOxpUtils oxpdUtils;


  public HpStatisticsAdminClient(
      final HpDeviceAdminDetails adminDetails,
      final OXPdDiscoveryTree discoveryTree,
      final HpOxpUtils oxpdUtils) {

    this.adminDetails = adminDetails;
    this.oxpdUtils = oxpdUtils;
    // The proxy is made once here and reused by every later register, lookup and unregister call.
    this.statisticsProxy = oxpdUtils.createStatisticsProxy(discoveryTree, adminDetails);
    logger.trace("HpStatisticsAdminClient created for {}", adminDetails);
  }

  /**
   * Registers this service as an agent. Updates or replaces the registered agent if necessary.
   */
  public void registerStatisticsAgent(final String agentUri) {
    logger.debug("Registering statistics agent with ID {} at {} deviceId: {}",
        STATISTICS_AGENT_ID, agentUri, adminDetails.getDeviceId());


    HpOxpUtils.executeOxpdAction(
        "Could not register Statistics Agent for deviceId: " + adminDetails.getDeviceId(),
        () -> {
          // The binding is taken from the bindings the device reports on each registration, so it
          // follows whatever that device supports.
          Binding agentBinding = oxpdUtils.getPreferredBinding(
              statisticsProxy.GetSupportedAgentBindings());

          WebResourceWithTimeoutAndRetry statisticsAgent =
              new WebResourceWithTimeoutAndRetry(agentUri, agentBinding, null, 60, 5, 2, 4);

          final HpStatisticsAgentRecord record = createAgentRecordFor(statisticsAgent);

          final HpStatisticsAgentRecord existing = getExistingStatisticsAgentRecord();
          // HpStatisticsAgentRecord.equals compares field by field, so an unchanged registration
          // leaves the device untouched; a null existing record never matches, so it goes to
          // addNewStatisticsAgentRecord.
          if (!Objects.equals(record, existing)) {
            addNewStatisticsAgentRecord(record);
          } else {
            logger.debug("Existing statistics agent is the same: {}. Keeping existing.",
                record);
          }
        }
    );
  }

  /**
   * The server context ID packs the service name and device id, which lets endJobNotification
   * recover the device id from each callback.
   */
  protected HpStatisticsAgentRecord createAgentRecordFor(final WebResourceWithTimeoutAndRetry agent) {
    LocalizedStrings statisticsNames =
        oxpdUtils.createEnglishOnlyLocalizedString(STATISTICS_AGENT_NAME);

    LocalizedStrings descriptions =
        oxpdUtils.createEnglishOnlyLocalizedString(STATISTICS_AGENT_DESC);

    String scid = new HpServerContextId(STATISTICS_SERVICE_NAME, adminDetails.getDeviceId()).value();
    boolean ackRequiredForDelete = true;
    return new HpStatisticsAgentRecord(
        STATISTICS_AGENT_ID,
        STATISTICS_AGENT_NAME,
        statisticsNames,
        descriptions,
        agent,
        ackRequiredForDelete,
        PersistenceFrequency.JOB_AND_SHEET,
        false, //disable scanned sheet delivered notification
        false,  //disable printed sheet delivered notification
        scid
    );


  }

  private void addNewStatisticsAgentRecord(final StatisticsAgentRecord record)
      throws OXPdFaultException {
    // Fetches the device records again, a second round trip; any match is unregistered before the
    // new record is registered.
    Optional.ofNullable(getExistingStatisticsAgentRecord()).ifPresent(existingRecord -> {
      final WebResourceWithTimeoutAndRetry agent = existingRecord.getStatisticsAgent();
      logger.debug("Statistics Agent is already registered at {}", agent.toString());

      unregisterStatisticsAgent();
    });

    statisticsProxy.RegisterStatisticsAgent(record);

    // The read-back by ID is only logged; a null result does not raise an error.
    StatisticsAgentRecord newRecord = statisticsProxy.GetStatisticsAgentRecord(STATISTICS_AGENT_ID);

    if (newRecord != null) {
      logger.debug("Added a statistics agent record: {}", newRecord);
    } else {
      logger.debug("Statistics agent record is not properly set STATISTICS_AGENT_ID={}",
          STATISTICS_AGENT_ID);
    }
  }

  public void unregisterStatisticsAgent() {
    logger.debug("Unregistering statistics agent with ID {} for deviceId: {}",
        STATISTICS_AGENT_ID, adminDetails.getDeviceId());


    HpOxpUtils.executeOxpdAction("Could not unregister Statistics Agent for deviceId: "
            + adminDetails.getDeviceId(),
        () -> statisticsProxy.UnregisterStatisticsAgent(STATISTICS_AGENT_ID));


  }

  private HpStatisticsAgentRecord getExistingStatisticsAgentRecord() {

    StatisticsAgentRecord[] statisticsAgentRecords = HpOxpUtils.oxpdResult(
        "Could not get Statistics Agent Records for deviceId: " + adminDetails.getDeviceId(),
        statisticsProxy::GetStatisticsAgentRecords);

    // Returns the first name match, wrapped so the field-wise equals applies, or null when the
    // device lists no match.
    for (StatisticsAgentRecord agentRecord : statisticsAgentRecords) {
      if (agentRecord.getName().contains(STATISTICS_AGENT_NAME)) {
        return new HpStatisticsAgentRecord(agentRecord);
      }
    }
    return null;
  }

}
