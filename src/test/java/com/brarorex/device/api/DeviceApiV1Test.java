/*
 * Sends HTTP calls to a started program and checks the answers for device 1001 and the users dan,
 * bob and carol. Each test opens its own session through base(), then checks held jobs and their
 * cost, release against the balance, shared account listings, a config switch that hides accounts,
 * and the state the host keeps.
 */
package com.brarorex.device.api;

import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.host.HostData;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Version 1 of the device API: a session from vendor credentials, then the user's jobs and accounts. */
class DeviceApiV1Test extends StartedProgram {

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * client.
     */
    private final HttpClient client = client();

    /**
     * Begins a fresh session on every call, so tests never share a session.
     */
    private String base() {
        String body = postJson(client, "/device-api/1.7.0/session/begin",
                "{\"vendorName\":\"example-vendor\",\"apiKey\":\"example-vendor-key\"}").body();
        // replaceAll keeps only the sessionId value, so the body {"sessionId":"abc"} gives
        // /device-api/1.7.0/1001/abc.
        return "/device-api/1.7.0/1001/" + body.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
    }

    private static double number(String json, String name) {
        // Matches "name": followed by digits and dots; a negative value has a leading minus sign
        // and does not match.
        Matcher m = Pattern.compile("\"" + name + "\":([0-9.]+)").matcher(json);
        // A missing field fails the test here, with the JSON shown as the message.
        assertTrue(m.find(), json);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void listsItsApis() {
        // The API list is fetched without a session.
        HttpResponse<String> apis = get(client, "/device-api/1.7.0/apis");
        assertEquals(200, apis.statusCode(), apis.body());
        assertTrue(apis.body().contains("\"version\":\"1.7.0\"") && apis.body().contains("/session/begin"), apis.body());
    }

    @Test
    void heldJobIsUpdatedAndReleasedAgainstTheBalance() {
        String base = base();
        String jobs = get(client, base + "/dan/held-print-jobs").body();
        assertTrue(jobs.contains("\"jobId\":\"job-6\"") && jobs.contains("\"cost\":2.0"), jobs);
        // Compared as exact text, so key order and spacing in the summary matter.
        assertEquals("{\"pages\":5,\"jobs\":2}", get(client, base + "/dan/held-print-jobs/summary").body());

        String update = "{\"jobIds\":[\"job-6\"],\"settings\":{\"copies\":2,\"grayscale\":true}}";
        // The cost endpoint prices the same update that is applied next; with two grayscale
        // copies, job-6 is expected to cost 0.8 instead of 2.0.
        assertEquals(0.8, number(postJson(client, base + "/dan/held-print-jobs/cost", update).body(), "cost"));
        assertEquals(200, postJson(client, base + "/dan/held-print-jobs/update", update).statusCode());
        // After the update is applied, the listing reports the new cost.
        assertTrue(get(client, base + "/dan/held-print-jobs").body().contains("\"cost\":0.8"));

        // The balance is read before release, so the check does not depend on the starting amount.
        double before = number(get(client, base + "/dan/account/balance").body(), "balance");
        HttpResponse<String> released = postJson(client, base + "/dan/held-print-jobs/release", "{\"jobIds\":[\"job-6\"]}");
        assertTrue(released.body().contains("SUCCESS"), released.body());
        // Release charges the updated cost, so the balance falls by exactly 0.8; the 1e-9
        // tolerance absorbs floating-point error.
        assertEquals(before - 0.8, number(get(client, base + "/dan/account/balance").body(), "balance"), 1e-9);
        // A released job no longer appears among the held jobs.
        assertTrue(!get(client, base + "/dan/held-print-jobs").body().contains("job-6"));

        // Releasing the same job a second time must fail, because the first release removed it.
        HttpResponse<String> gone = postJson(client, base + "/dan/held-print-jobs/release", "{\"jobIds\":[\"job-6\"]}");
        assertTrue(gone.statusCode() >= 400, gone.body());
    }

    @Test
    void sharedAccountsAndJobAccountDetails() {
        String base = base();
        String accounts = get(client, base + "/bob/account/list?offset=0&limit=10").body();
        assertTrue(accounts.contains("\"sharedAccountId\":\"100\"") && accounts.contains("Marketing"), accounts);
        String details = get(client, base + "/bob/held-print-jobs/job-3/account/details?includeBalance=true").body();
        assertTrue(details.contains("Marketing") && details.contains("\"balance\":100.0"), details);
        // With includeBalance=false the balance key must be absent, which the test checks by the
        // absence of that text anywhere in the body.
        String other = get(client, base + "/bob/held-print-jobs/job-3/new-account/details?accountId=101&includeBalance=false").body();
        assertTrue(other.contains("Events") && !other.contains("balance"), other);
    }

    @Test
    void hiddenJobAccountsAreLeftOut() {
        // Map.put returns the previous value, which is saved so that finally can put it back for
        // the other tests.
        String shown = HostData.current().serverConfig.put("ext-device.release.show-account", "N");
        try {
            String jobs = get(client, base() + "/bob/held-print-jobs").body();
            // Even with show-account set to N, job-3 is still listed, but no sharedAccount field
            // appears in the listing.
            assertTrue(jobs.contains("\"jobId\":\"job-3\"") && !jobs.contains("sharedAccount"), jobs);
        } finally {
            HostData.current().serverConfig.put("ext-device.release.show-account", shown);
        }
    }

    @Test
    void capabilitiesAndLocaleAreKeptByTheHost() {
        String base = base();
        assertEquals(200, postJson(client, base + "/device/capabilities/update",
                "{\"remove\":[],\"add\":{\"paper\":[\"A4\",\"A3\"]}}").statusCode());
        assertEquals(200, postJson(client, base + "/user/carol/locale", "{\"locale\":\"de_DE\"}").statusCode());
        // Reads the host's stored state straight from the root Spring context rather than through
        // the API.
        WebApplicationContext root = (WebApplicationContext) servletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        HostData host = root.getBean(HostData.class);
        // de_DE was sent, so the host is expected to store the locale with a hyphen, as de-DE.
        assertEquals("de-DE", host.findUser("carol").locale);
        // The added paper values keep the order in which they were sent.
        assertEquals(List.of("A4", "A3"), host.findDevice(1001).capabilities.get("paper"));
    }

    @Test
    void wrongSessionIsRefused() {
        // An unknown session id in the path must be answered with INVALID_SESSION; the status code
        // itself is not checked.
        HttpResponse<String> refused = get(client, "/device-api/1.7.0/1001/no-such-session/dan/account/balance");
        assertTrue(refused.body().contains("\"code\":\"INVALID_SESSION\""), refused.body());
    }
}
