/*
 * Exercises device 1002's pages and the callbacks the printer makes to the host: card and PIN
 * login, releasing a held job and charging its cost, a scan that the printer completes later, and
 * storing the scan capabilities that the printer posts. follow turns redirects into GETs on the
 * same client, and loggedIn gives each test its own logged-in client. The tests then read
 * HostData.current() to see what the pages changed.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.lang.scan.CompleteReason;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Ricoh screens and the printer's callbacks, as device 1002 shows and calls them. */
class RicohDeviceWebTest extends StartedProgram {

    private static final String BASE = "/device-web/ricoh/1002/";

    /**
     * Each Location is resolved against the request URI, so relative targets work; only path and
     * query are passed on, because get takes a path.
     */
    private static HttpResponse<String> follow(HttpClient client, HttpResponse<String> response) {
        while (response.statusCode() == 302) {
            java.net.URI next = response.uri().resolve(response.headers().firstValue("Location").orElseThrow());
            response = get(client, next.getRawPath() + (next.getRawQuery() == null ? "" : "?" + next.getRawQuery()));
        }
        return response;
    }

    private static HttpClient loggedIn() {
        HttpClient client = client();
        // A 302 means the card and PIN were accepted; any other answer fails the test and shows
        // the page body.
        HttpResponse<String> login = postForm(client, BASE + "login", "cardnumber=44444444&pin=4444");
        assertEquals(302, login.statusCode(), login.body());
        return client;
    }

    @Test
    void cardAndPinLogin() {
        HttpClient client = client();
        // A card number alone is not enough: the answer is the form asking for the PIN.
        assertTrue(postForm(client, BASE + "login", "cardnumber=44444444").body().contains("name=\"pin\""));
        // A wrong PIN gets an error message on the page instead of a redirect.
        HttpResponse<String> wrong = postForm(client, BASE + "login", "cardnumber=44444444&pin=1111");
        assertTrue(wrong.body().contains("id=\"error-message\""), wrong.body());
        HttpResponse<String> right = postForm(client, BASE + "login", "cardnumber=44444444&pin=4444");
        assertTrue(right.headers().firstValue("Location").orElse("").endsWith("home"));
        assertTrue(follow(client, right).body().contains("id=\"print-release-link\""));
    }

    @Test
    void releasedJobIsCharged() {
        HttpClient client = loggedIn();
        // The balance is read before the release, so the charge can be compared afterwards.
        HostData.UserData rita = HostData.current().findUser("rita");
        double before = rita.balance;
        assertTrue(get(client, BASE + "print-release").body().contains("job-r1"));
        // The job is named in the query string, and the form sends an empty selected-jobs field.
        postForm(client, BASE + "print-release?job-id=job-r1", "release-job=&selected-jobs=");
        HostData.ReleasedJob released = HostData.current().releasedJobs.stream()
                .filter(j -> j.jobId().equals("job-r1")).findFirst().orElseThrow();
        // The job costs 1.0, so the balance must end exactly 1.0 lower; 1e-9 allows for
        // floating-point rounding.
        assertEquals(1.0, released.cost(), 1e-9);
        assertEquals(before - released.cost(), rita.balance, 1e-9);
    }

    @Test
    void scanIsCompletedByThePrinter() {
        HttpClient client = loggedIn();
        // scan-list answers with a redirect, so follow is needed to reach the list of scan
        // actions.
        assertTrue(follow(client, get(client, BASE + "scan-list")).body().contains("name=\"scan-action-id\""));
        postForm(client, BASE + "scan-list", "scan-action-id=1");
        // %5B and %5D are the URL-encoded brackets of fields[subject]; page 1 is posted with the
        // start button.
        HttpResponse<String> start = postForm(client, BASE + "scan-action", "page=1&fields%5Bsubject%5D=Plans&start=");
        Matcher job = Pattern.compile("data-job-id=\"([^\"]+)\"").matcher(follow(client, start).body());
        assertTrue(job.find());
        // The completion is posted from a new client without a login, as the printer calls it
        // outside the user's session.
        assertEquals(200, postForm(client(), BASE + "scan-complete-event?scanJobId=" + job.group(1), "").statusCode());
        assertEquals(CompleteReason.SUCCESS, HostData.current().scanJobs.get(job.group(1)).completeReason);
    }

    @Test
    void scanCapabilitiesAreStored() {
        // The JSON has two resolutions, two colour modes, platen and ADF, two original sizes, and
        // PDF as the only file format.
        String caps = "{\"jobSettingCapability\":{\"scanResolutionList\":[\"200\",\"600\"],\"scanColorList\":[\"monochrome\",\"color\"],"
                + "\"scanDeviceList\":[\"platen\",\"adf\"],\"originalSizeList\":[\"iso_a4_210x297mm\",\"na_letter_8.5x11in\"],"
                + "\"fileSettingCapability\":{\"fileFormatList\":[\"pdf\"]}}}";
        HttpResponse<String> response = postJson(client(), BASE + "scan-caps", caps);
        assertEquals(200, response.statusCode(), response.body());
        var stored = HostData.current().findDevice(1002).capabilities;
        // Compared as sets, because the stored order is not asserted.
        assertEquals(Set.of("200", "600"), Set.copyOf(stored.get("scan-dpi")));
        // The posted JSON names no duplex modes, yet both values are expected to be stored.
        assertEquals(Set.of("DISABLED", "ENABLED"), Set.copyOf(stored.get("scan-duplex")));
        // The file format is stored in upper case: pdf becomes PDF.
        assertEquals(List.of("PDF"), stored.get("scan-file-type"));
    }
}
