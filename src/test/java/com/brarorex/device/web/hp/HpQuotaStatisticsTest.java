/*
 * Replays, as SOAP posts, the two agent calls a printer makes around a copy job for a logged-in
 * user. The quota agent's pre-prompt call must answer CONTINUE and report the user's balance in
 * cents as total credits. The statistics agent's end-of-job notification describes four mono
 * simplex A4 sheets; it must be acknowledged and must lower the balance by 0.40. Each request
 * carries the server context id built for its own agent and this device.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.host.HostData;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A copy job: the quota agent opens an escrow transaction, the statistics agent charges the job. */
class HpQuotaStatisticsTest extends HpTestSupport {

    /**
     * Both requests use this block to name the user; the statistics payload needs it in the empty
     * namespace, hence the replace further down.
     */
    private static final String USER = "<extendedUserInfo><authenticatedUserInfo><userName>alice</userName>"
            + "</authenticatedUserInfo></extendedUserInfo>";

    @Test
    void copyJobIsChargedToTheUser() {
        printer();
        HttpClient session = login("alice", "alice-pw");
        HostData.UserData alice = HostData.current().findUser("alice");
        double balance = alice.balance;

        String start = soap("quota", "<q:getStartJobPrePromptResult xmlns:q=\"http://www.hp.com/schemas/imaging/OXPd/service/quotaagent\">"
                + "<quotaContextId>q-1</quotaContextId><jobData><jobId>copy-7</jobId><jobCategory>PRINT</jobCategory>"
                + "<dataSource>SCANNER</dataSource>" + USER + "</jobData><languageCode>en-US</languageCode>"
                + "<serverContextId>" + sci("quota") + "</serverContextId></q:getStartJobPrePromptResult>");
        assertTrue(start.contains("<prePromptAction>CONTINUE</prePromptAction>"), start);
        // Credits are the balance times 100, rounded, so a balance of 12.34 is expected as 1234.
        assertTrue(start.contains("<totalCredits>" + Math.round(balance * 100) + "</totalCredits>"), start);

        String end = soap("stats", "<s:endJobNotification xmlns:s=\"http://www.hp.com/schemas/imaging/OXPd/service/statisticsagent/2014/06/26\">"
                + "<deviceId>printer</deviceId><jobId>copy-7</jobId><ordinal>1</ordinal><payload>"
                + "<JobStatisticsData xmlns=\"http://www.hp.com/schemas/imaging/OXPd/domain/statistics\"><jobInfo xmlns=\"\">"
                + "<jobCategory>PRINT</jobCategory><jobDataSource>SCANNER</jobDataSource><jobDoneStatus>SUCCEEDED</jobDoneStatus>"
                + "<jobDoneTimestamp><time>2026-01-02T10:00:00Z</time></jobDoneTimestamp><deviceJobName>Copy</deviceJobName></jobInfo>"
                + USER.replace("<extendedUserInfo>", "<extendedUserInfo xmlns=\"\">")
                + "<printInfo xmlns=\"\"><totalImpressions>4</totalImpressions><colorImpressions>0</colorImpressions>"
                + "<duplexSheets>0</duplexSheets><printedSheetInfo><printedSheetSets><printedSheetSet><count>4</count>"
                + "<mediaSizeId>ISO_A_4_210_X_297_MM</mediaSizeId><plex>SIMPLEX</plex><frontImpressionClassification>MONO"
                + "</frontImpressionClassification><backImpressionClassification>NONE</backImpressionClassification>"
                + "</printedSheetSet></printedSheetSets></printedSheetInfo></printInfo></JobStatisticsData></payload>"
                + "<serverContextId>" + sci("stats") + "</serverContextId></s:endJobNotification>");
        assertTrue(end.contains("<endJobNotificationResult>OK</endJobNotificationResult>"), end);
        // Four mono simplex A4 impressions are expected to cost 0.40, within 0.001; the balance is
        // read again from the same user object the host updates.
        assertEquals(balance - 0.40, alice.balance, 0.001);
        get(session, "/device-web/hp/" + DEVICE + "/logout");
    }
}
