// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.statistics;

import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeoutAndRetry;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsAgentRecord {

    protected String id;
    protected String name;
    protected LocalizedStrings localizedName;
    protected LocalizedStrings localizedDescription;
    protected WebResourceWithTimeoutAndRetry statisticsAgent;
    protected boolean ackRequiredForDelete;
    protected PersistenceFrequency dataPersistenceFrequency;
    protected boolean enableScannedSheetDeliveredNotification;
    protected boolean enablePrintedSheetDeliveredNotification;
    protected String serverContextId;

    public StatisticsAgentRecord() {
    }

    public StatisticsAgentRecord(final String id, final String name, final LocalizedStrings localizedName, final LocalizedStrings localizedDescription, final WebResourceWithTimeoutAndRetry statisticsAgent, final boolean ackRequiredForDelete, final PersistenceFrequency dataPersistenceFrequency, final boolean enableScannedSheetDeliveredNotification, final boolean enablePrintedSheetDeliveredNotification, final String serverContextId) {
        this.id = id;
        this.name = name;
        this.localizedName = localizedName;
        this.localizedDescription = localizedDescription;
        this.statisticsAgent = statisticsAgent;
        this.ackRequiredForDelete = ackRequiredForDelete;
        this.dataPersistenceFrequency = dataPersistenceFrequency;
        this.enableScannedSheetDeliveredNotification = enableScannedSheetDeliveredNotification;
        this.enablePrintedSheetDeliveredNotification = enablePrintedSheetDeliveredNotification;
        this.serverContextId = serverContextId;
    }

    public String getId() {
        return id;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public LocalizedStrings getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(final LocalizedStrings value) {
        this.localizedName = value;
    }

    public LocalizedStrings getLocalizedDescription() {
        return localizedDescription;
    }

    public void setLocalizedDescription(final LocalizedStrings value) {
        this.localizedDescription = value;
    }

    public WebResourceWithTimeoutAndRetry getStatisticsAgent() {
        return statisticsAgent;
    }

    public void setStatisticsAgent(final WebResourceWithTimeoutAndRetry value) {
        this.statisticsAgent = value;
    }

    public boolean isAckRequiredForDelete() {
        return ackRequiredForDelete;
    }

    public void setAckRequiredForDelete(final boolean value) {
        this.ackRequiredForDelete = value;
    }

    public PersistenceFrequency getDataPersistenceFrequency() {
        return dataPersistenceFrequency;
    }

    public void setDataPersistenceFrequency(final PersistenceFrequency value) {
        this.dataPersistenceFrequency = value;
    }

    public boolean isEnableScannedSheetDeliveredNotification() {
        return enableScannedSheetDeliveredNotification;
    }

    public void setEnableScannedSheetDeliveredNotification(final boolean value) {
        this.enableScannedSheetDeliveredNotification = value;
    }

    public boolean isEnablePrintedSheetDeliveredNotification() {
        return enablePrintedSheetDeliveredNotification;
    }

    public void setEnablePrintedSheetDeliveredNotification(final boolean value) {
        this.enablePrintedSheetDeliveredNotification = value;
    }

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    @Override
    public String toString() {
        return "StatisticsAgentRecord{" + "id=" + id
                + ", name=" + name
                + ", localizedName=" + localizedName
                + ", localizedDescription=" + localizedDescription
                + ", statisticsAgent=" + statisticsAgent
                + ", ackRequiredForDelete=" + ackRequiredForDelete
                + ", dataPersistenceFrequency=" + dataPersistenceFrequency
                + ", enableScannedSheetDeliveredNotification=" + enableScannedSheetDeliveredNotification
                + ", enablePrintedSheetDeliveredNotification=" + enablePrintedSheetDeliveredNotification
                + ", serverContextId=" + serverContextId + "}";
    }
}
