/*
 * Stands in for an HP printer (OXPd): its quota and statistics services, in memory.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IQuotaProxy;
import com.hp.www.oxpd.helpers.IStatisticsProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.quota.ProxyConfiguration;
import com.hp.www.schemas.imaging.OXPd.service.statistics.StatisticsAgentRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/** The quota agent and statistics agents configured on the printer. */
public final class HpStandinAgents {

    final IQuotaProxy quota = new Quota();
    final IStatisticsProxy statistics = new Statistics();

    private ProxyConfiguration quotaConfiguration;
    private final Map<String, StatisticsAgentRecord> statisticsAgents = new LinkedHashMap<>();

    private final class Quota implements IQuotaProxy {

        @Override
        public Binding[] GetSupportedAgentBindings() {
            return new Binding[] {Binding.PLAIN, Binding.SOAP_12};
        }

        /** Configures the quota agent; null removes it. */
        @Override
        public void SetConfiguration(final ProxyConfiguration configuration) {
            synchronized (HpStandinAgents.this) {
                quotaConfiguration = configuration;
            }
        }
    }

    private final class Statistics implements IStatisticsProxy {

        @Override
        public Binding[] GetSupportedAgentBindings() {
            return new Binding[] {Binding.PLAIN, Binding.SOAP_12};
        }

        @Override
        public StatisticsAgentRecord[] GetStatisticsAgentRecords() {
            synchronized (HpStandinAgents.this) {
                return statisticsAgents.values().toArray(new StatisticsAgentRecord[0]);
            }
        }

        @Override
        public StatisticsAgentRecord GetStatisticsAgentRecord(final String statisticsAgentId) {
            synchronized (HpStandinAgents.this) {
                return statisticsAgents.get(statisticsAgentId);
            }
        }

        @Override
        public void RegisterStatisticsAgent(final StatisticsAgentRecord record) throws OXPdFaultException {
            if (record == null || record.getId() == null || record.getStatisticsAgent() == null) {
                throw HpStandinPrinter.invalidParameter("A statistics agent needs an id and an address");
            }
            synchronized (HpStandinAgents.this) {
                statisticsAgents.put(record.getId(), record);
            }
        }

        @Override
        public void UnregisterStatisticsAgent(final String statisticsAgentId) throws OXPdFaultException {
            synchronized (HpStandinAgents.this) {
                if (statisticsAgents.remove(statisticsAgentId) == null) {
                    throw HpStandinPrinter.invalidParameter("No statistics agent " + statisticsAgentId);
                }
            }
        }
    }

    public synchronized ProxyConfiguration getQuotaConfiguration() {
        return quotaConfiguration;
    }

    public synchronized Map<String, StatisticsAgentRecord> getStatisticsAgents() {
        return new LinkedHashMap<>(statisticsAgents);
    }
}
