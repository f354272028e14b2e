/*
 * A StatisticsAgentRecord with value equality, used by the admin client to decide whether the
 * device's registered agent already matches the wanted one. One constructor takes every field. The
 * other takes a record fetched from the device and passes its getter values to the superclass.
 * equals checks each field in turn. For the localized name, the description and the agent web
 * resource it compares toString output, not their own equals. hashCode hashes the same string
 * forms so equal records hash alike.
 */
package com.brarorex.device.web.hp.statistics;

import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeoutAndRetry;
import com.hp.www.schemas.imaging.OXPd.service.statistics.PersistenceFrequency;
import com.hp.www.schemas.imaging.OXPd.service.statistics.StatisticsAgentRecord;

import java.util.Objects;

public class HpStatisticsAgentRecord extends StatisticsAgentRecord {

  public HpStatisticsAgentRecord(final String id,
      final String name,
      final LocalizedStrings localizedName,
      final LocalizedStrings localizedDescription,
      final WebResourceWithTimeoutAndRetry statisticsAgent,
      final boolean ackRequiredForDelete,
      final PersistenceFrequency dataPersistenceFrequency,
      final boolean enableScannedSheetDeliveredNotification,
      final boolean enablePrintedSheetDeliveredNotification,
      final String serverContextId) {

    super(
        id,
        name,
        localizedName,
        localizedDescription,
        statisticsAgent,
        ackRequiredForDelete,
        dataPersistenceFrequency,
        enableScannedSheetDeliveredNotification,
        enablePrintedSheetDeliveredNotification,
        serverContextId);
  }

  /**
   * Lets a plain StatisticsAgentRecord from the proxy be compared with the record built locally.
   */
  public HpStatisticsAgentRecord(final StatisticsAgentRecord record) {

    super(
            record.getId(),
            record.getName(),
            record.getLocalizedName(),
            record.getLocalizedDescription(),
            record.getStatisticsAgent(),
            record.isAckRequiredForDelete(),
            record.getDataPersistenceFrequency(),
            record.isEnableScannedSheetDeliveredNotification(),
            record.isEnablePrintedSheetDeliveredNotification(),
            record.getServerContextId());
  }


  @Override
  public boolean equals(final Object object) {
    if (object == null) {
      return false;
    }
    // Any StatisticsAgentRecord can match, not only this subclass; a non-record argument falls
    // through to false.
    if (object instanceof StatisticsAgentRecord) {
      final StatisticsAgentRecord record = (StatisticsAgentRecord) object;
      if (!Objects.equals(record.getId(), getId())) {
        return false;
      }
      if (!Objects.equals(record.getName(), getName())) {
        return false;
      }
      // Two LocalizedStrings whose toString outputs are the same text count as equal even if they
      // are distinct objects.
      if (!equalsToString(record.getLocalizedName(), getLocalizedName())) {
        return false;
      }
      if (!equalsToString(record.getLocalizedDescription(), getLocalizedDescription())) {
        return false;
      }
      if (!equalsToString(record.getStatisticsAgent(), getStatisticsAgent())) {
        return false;
      }
      // Flags are compared directly because they are primitives and cannot be null.
      if (record.isAckRequiredForDelete() != isAckRequiredForDelete()) {
        return false;
      }
      if (!Objects.equals(record.getDataPersistenceFrequency(), getDataPersistenceFrequency())) {
        return false;
      }
      if (record.isEnableScannedSheetDeliveredNotification()
          != isEnableScannedSheetDeliveredNotification()) {
        return false;
      }
      if (record.isEnablePrintedSheetDeliveredNotification()
          != isEnablePrintedSheetDeliveredNotification()) {
        return false;
      }
      // The server context ID is the last check, so with every other field the same it alone
      // decides the result.
      return Objects.equals(record.getServerContextId(), getServerContextId());

    }


    return false;
  }

  /**
   * Both null gives true, exactly one null gives false, otherwise the toString texts decide.
   */
  private boolean equalsToString(final Object object1, final Object object2) {
    if (object1 == null && object2 == null) {
      return true;
    }
    if (object1 != null && object2 != null) {
      return object1.toString().equals(object2.toString());
    }
    return false;
  }

  @Override
  public int hashCode() {

    // Hashes the toString forms of the three nested objects, matching how equals compares them.
    return Objects.hash(
        getId(),
        getName(),
        getLocalizedName().toString(),
        getLocalizedDescription().toString(),
        getStatisticsAgent().toString(),
        isAckRequiredForDelete(),
        getDataPersistenceFrequency(),
        isEnableScannedSheetDeliveredNotification(),
        isEnablePrintedSheetDeliveredNotification(),
        getServerContextId());
  }

}
