// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.statistics.StatisticsAgentRecord;

/**
 * The printer's statistics service.
 */
public interface IStatisticsProxy {

    Binding[] GetSupportedAgentBindings() throws OXPdFaultException;

    StatisticsAgentRecord[] GetStatisticsAgentRecords() throws OXPdFaultException;

    StatisticsAgentRecord GetStatisticsAgentRecord(String statisticsAgentId) throws OXPdFaultException;

    void RegisterStatisticsAgent(StatisticsAgentRecord record) throws OXPdFaultException;

    void UnregisterStatisticsAgent(String statisticsAgentId) throws OXPdFaultException;
}
