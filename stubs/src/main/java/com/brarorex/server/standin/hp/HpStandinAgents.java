/*
 * Stands in for an HP printer (OXPd): its quota and statistics services, in memory, and a job made
 * at the panel, which the printer checks with the quota agent and reports to the statistics agent.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IQuotaProxy;
import com.hp.www.oxpd.helpers.IStatisticsProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Ack;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.Timestamp;
import com.hp.www.schemas.imaging.OXPd.common.XMLElementContainer;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDataSource;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDoneStatus;
import com.hp.www.schemas.imaging.OXPd.domain.media.MediaSizeId;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.ExtendedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.ImpressionClassification;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobDestinations;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobStatisticsData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.Plex;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetInfo;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetSet;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetSets;
import com.hp.www.schemas.imaging.OXPd.service.quota.ProxyConfiguration;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.IQuotaAgentService;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.JobData;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.StartJobPrePromptResult;
import com.hp.www.schemas.imaging.OXPd.service.statistics.StatisticsAgentRecord;
import com.hp.www.schemas.imaging.OXPd.service.statisticsagent.IStatisticsAgentService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;

/** The quota agent and statistics agents configured on the printer, and copy jobs at its panel. */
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

    /**
     * A user starts a copy job at the panel: the printer asks the quota agent whether and how far
     * the job may go. Null when no quota agent is configured.
     */
    public StartJobPrePromptResult startCopy(final String jobId, final String userName) {
        final ProxyConfiguration configuration = getQuotaConfiguration();
        if (configuration == null) {
            return null;
        }
        final JobData job = new JobData(jobId, JobCategory.PRINT, JobDataSource.SCANNER, user(userName));
        return HpStandinCallbacks.client(IQuotaAgentService.class, configuration.getQuotaAgent().getUri())
                .getStartJobPrePromptResult(jobId, job, "en-US", configuration.getServerContextId());
    }

    /**
     * The copy job is done: the printer reports it (A4 sheets, colour or mono, simplex or duplex) to
     * each statistics agent; the answer of the last one is returned (null when there is none).
     */
    public Ack finishCopy(final String jobId, final String userName, final int sheets, final boolean color,
            final boolean duplex) {
        final ImpressionClassification side = color ? ImpressionClassification.COLOR : ImpressionClassification.MONO;
        final PrintedSheetSets sets = new PrintedSheetSets();
        sets.getPrintedSheetSet().add(new PrintedSheetSet(sheets, MediaSizeId.ISO_A_4_210_X_297_MM,
                duplex ? Plex.DUPLEX : Plex.SIMPLEX, side, duplex ? side : ImpressionClassification.NONE));
        final long impressions = duplex ? 2L * sheets : sheets;
        final PrintInfo print = new PrintInfo(impressions, color ? impressions : 0, duplex ? sheets : 0,
                new PrintedSheetInfo(sets));
        final JobInfo info = new JobInfo(JobCategory.PRINT, JobDataSource.SCANNER, JobDoneStatus.SUCCEEDED, now(),
                new JobDestinations(), "Copy " + jobId);
        final JobStatisticsData data = new JobStatisticsData(info, user(userName), print, null, null, null, null);
        final XMLElementContainer payload = new XMLElementContainer();
        payload.getAny().add(toElement(data));
        Ack ack = null;
        for (StatisticsAgentRecord agent : getStatisticsAgents().values()) {
            ack = HpStandinCallbacks.client(IStatisticsAgentService.class, agent.getStatisticsAgent().getUri())
                    .endJobNotification("standin-" + jobId, jobId, 1, payload, agent.getServerContextId());
        }
        return ack;
    }

    private static ExtendedUserInfo user(final String userName) {
        final AuthenticatedUserInfo user = new AuthenticatedUserInfo();
        user.setUserName(userName);
        user.setDisplayName(userName);
        return new ExtendedUserInfo(user);
    }

    private static Timestamp now() {
        try {
            return new Timestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static org.w3c.dom.Element toElement(final JobStatisticsData data) {
        try {
            final Document document = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
            JAXBContext.newInstance(JobStatisticsData.class).createMarshaller().marshal(data, document);
            return document.getDocumentElement();
        } catch (JAXBException | ParserConfigurationException e) {
            throw new IllegalStateException("Cannot write the job statistics", e);
        }
    }
}
