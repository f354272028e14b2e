/*
 * Drives the web screens of device 1001 over HTTP as the device does: password login, home
 * balance, print release and settings, shared accounts, scanning and logout. Each test logs in
 * with its own client through loggedIn(), and follow() walks 302 redirects so the assertions see
 * the final page. Results are checked in the HTML and in HostData.current(), the host's shared
 * state, which releases and scans change. The scan test also plays the device's upload through
 * CanonStandInPrinter.scan.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.standin.canon.CanonStandInPrinter;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Canon MEAP screens and the device's callbacks, as Canon device 1001 shows and calls them. */
class CanonDeviceWebTest extends StartedProgram {

    /**
     * All device pages sit under this prefix, and their redirects use Locations relative to it,
     * such as home.
     */
    private static final String BASE = "/device-web/canon-meap/1001/";

    /**
     * Each Location is resolved against the URI of the response that sent it, so a relative home
     * becomes BASE + home; the raw path and query are passed on with their encoding intact. Any
     * status other than 302 ends the loop, and a 302 without Location throws.
     */
    private static HttpResponse<String> follow(HttpClient client, HttpResponse<String> response) {
        while (response.statusCode() == 302) {
            URI next = response.uri().resolve(response.headers().firstValue("Location").orElseThrow());
            response = get(client, next.getRawPath() + (next.getRawQuery() == null ? "" : "?" + next.getRawQuery()));
        }
        return response;
    }

    /**
     * The password is always the user name plus -pw. The first GET opens the session, and a 302
     * answer to the POST counts as a successful login.
     */
    private static HttpClient loggedIn(String username) {
        HttpClient client = client();
        get(client, BASE + "login");
        HttpResponse<String> login = postForm(client, BASE + "login", "username=" + username + "&password=" + username + "-pw");
        assertEquals(302, login.statusCode(), login.body());
        return client;
    }

    /**
     * Formats the host's current balance as the page shows it, so 12.5 becomes $12.50; Locale.US
     * keeps the decimal point a dot whatever the default locale is.
     */
    private static String balanceOf(String username) {
        return String.format(java.util.Locale.US, "$%.2f", HostData.current().findUser(username).balance);
    }

    @Test
    void passwordLogin() {
        HttpClient client = client();
        assertTrue(get(client, BASE + "login").body().contains("name=\"password\""));
        // A wrong password answers with the login page and its error message, not with a redirect.
        HttpResponse<String> wrong = postForm(client, BASE + "login", "username=alice&password=wrong");
        assertTrue(wrong.body().contains("id=\"error-message\""), wrong.body());
        HttpResponse<String> right = postForm(client, BASE + "login", "username=alice&password=alice-pw");
        // The right password redirects to a Location ending in home.
        assertTrue(right.headers().firstValue("Location").orElse("").endsWith("home"));
    }

    @Test
    void homeShowsBalance() {
        String home = get(loggedIn("alice"), BASE + "home").body();
        // The balance on the page must equal the host's value at this moment.
        assertTrue(home.contains("<span id=\"balance\">" + balanceOf("alice") + "</span>"), home);
    }

    @Test
    void releaseOneOfTwoJobs() {
        HttpClient client = loggedIn("alice");
        // job-id in the query picks job-2 as the job to release, and selected-jobs is sent empty.
        String released = postForm(client, BASE + "print-release?job-id=job-2", "release-job=&selected-jobs=").body();
        assertTrue(released.contains("id=\"job-job-1\"") && !released.contains("id=\"job-job-2\""), released);
        // The cost charged is read from the host's list of released jobs and must be positive.
        double cost = HostData.current().releasedJobs.stream().filter(j -> j.jobId().equals("job-2"))
                .findFirst().orElseThrow().cost();
        assertTrue(cost > 0);
        // The home page must show the balance the host holds after the charge.
        assertTrue(get(client, BASE + "home").body().contains(">" + balanceOf("alice") + "<"));
    }

    @Test
    void changedCopiesChangeTheCost() {
        HttpClient client = loggedIn("alice");
        assertTrue(get(client, BASE + "print-settings?job-id=job-1").body().contains("name=\"copies\""));
        // The cost endpoint answers with JSON. At the rate these assertions imply, 0.50 per page,
        // 12 pages x 3 copies = 36 pages = $18.00.
        assertEquals("{\"cost\":\"$18.00\"}", get(client, BASE
                + "print-settings/get-job-cost?job-id=job-1&copies=3&duplexMode=DISABLED&colorMode=COLOR").body());
        // Saving two copies stores them on the job, so the list then shows 12 page(s) x 2 at
        // $12.00.
        HttpResponse<String> saved = postForm(client, BASE + "print-settings",
                "job-id=job-1&copies=2&duplexMode=DISABLED&colorMode=COLOR&back=");
        String list = follow(client, saved).body();
        assertTrue(list.contains("12 page(s) x 2") && list.contains("$12.00"), list);
    }

    @Test
    void sharedAccountSelection() {
        HttpClient client = loggedIn("bob");
        // The unlock page for this user first offers shared accounts, among them account 100.
        String accounts = follow(client, get(client, BASE + "unlock")).body();
        assertTrue(accounts.contains("name=\"account-id\" value=\"100\""), accounts);
        HttpResponse<String> details = postForm(client, BASE + "account-select", "return=unlock&account-id=100");
        assertTrue(follow(client, details).body().contains("name=\"comment\""));
        // The comment and the invoiced choice are sent together, and the unlock page must then
        // carry account 100 and the comment.
        String unlock = follow(client, postForm(client, BASE + "account-details",
                "return=unlock&comment=Campaign&invoiced=true&_invoiced=on")).body();
        assertTrue(unlock.contains("data-account-id=\"100\"") && unlock.contains("data-comment=\"Campaign\""), unlock);
    }

    @Test
    void accountOfOtherUsersIsNotSelected() {
        HttpClient client = loggedIn("bob");
        follow(client, get(client, BASE + "unlock"));
        // Account 300 is not offered to this user, so the server must not move on to
        // account-details.
        HttpResponse<String> other = postForm(client, BASE + "account-select", "return=unlock&account-id=300");
        assertFalse(other.headers().firstValue("Location").orElse("").startsWith("account-details"), other.body());
    }

    @Test
    void scanUploadCompletesTheHostJob() throws Exception {
        HttpClient client = loggedIn("alice");
        // Choosing an account with return=scan-list must lead to the scan list.
        assertTrue(follow(client, get(client, BASE + "account-select?return=scan-list")).body().contains("scan-action-id"));
        assertEquals(302, postForm(client, BASE + "scan-list", "scan-action-id=1").statusCode());
        // fields%5Bsubject%5D is fields[subject] URL-encoded. start= begins the scan, and the
        // in-progress page carries the job id.
        String progress = follow(client, postForm(client, BASE + "scan-action", "fields%5Bsubject%5D=Hello&page=1&start=")).body();
        Matcher job = Pattern.compile("data-job-id=\"([^\"]+)\"").matcher(progress);
        assertTrue(job.find(), progress);
        // The WebDAV root is taken from the server config, or is back-end-webdav under the system
        // temp directory when the key is absent.
        String root = HostData.current().serverConfig.getOrDefault("system.scan.webdav.root-dir",
                Path.of(System.getProperty("java.io.tmpdir"), "back-end-webdav").toString());
        // Uploads one PDF page for the job as the device would, and the host must accept it with
        // 202.
        int status = CanonStandInPrinter.scan(url(""), 1001, root, job.group(1), "alice",
                Map.of("page-1.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(202, status);
        // The upload completes the host job with SUCCESS, records one file and deletes the job's
        // folder.
        assertEquals(CompleteReason.SUCCESS, HostData.current().scanJobs.get(job.group(1)).completeReason);
        assertEquals(1, HostData.current().scanJobFiles.get(job.group(1)).size());
        assertFalse(Path.of(root, job.group(1)).toFile().exists());
    }

    @Test
    void logout() {
        HttpClient client = loggedIn("alice");
        HttpResponse<String> out = send(client, HttpRequest.newBuilder(URI.create(url(BASE + "logout")))
                .POST(HttpRequest.BodyPublishers.noBody()));
        // A POST to logout redirects to login.
        assertEquals("login", out.headers().firstValue("Location").orElse(""));
        // After logout, home no longer opens for this session and redirects to login?error=401.
        assertTrue(get(client, BASE + "home").headers().firstValue("Location").orElse("").endsWith("login?error=401"));
    }
}
