package com.brarorex.device.web.fujifilm;

import biz.papercut.pcng.util.TrustAllSSLSocketFactory;
import com.brarorex.server.lang.scan.CompleteReason;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.HtmlUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A scan started on the screens gives the job flow sheet (at the printer's automatic size when the
 * action names none), which the printer's browser hands to the printer; the printer scans and posts
 * the files to the linkage service, which attaches them to the host's scan job.
 */
class FujiFilmScanTest extends FujiFilmTestBase {

    @Test
    void scanThroughThePrinter() throws Exception {
        HttpClient client = loggedInAs("gina");
        follow(client, get(client, BASE + "scan-list"));
        get(client, BASE + "scan-list?returning=true");
        // Chooses scan action 1, then starts it on page 1 with a subject field. The start is
        // expected to answer with a 302.
        postForm(client, BASE + "scan-list", "scan-action-id=1");
        assertEquals(302, postForm(client, BASE + "scan-action", "page=1&fields%5Bsubject%5D=Report&start=").statusCode());
        String page = get(client, BASE + "scan-in-progress").body();
        Matcher sheet = Pattern.compile("<textarea id=\"job-flow-sheet\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(page);
        assertTrue(sheet.find(), page);
        // The sheet sits HTML-escaped in a textarea, so it is unescaped before it is read or
        // posted.
        String flowSheet = HtmlUtils.htmlUnescape(sheet.group(1));
        Matcher userString = Pattern.compile("ls:UserString>([^<]+)<").matcher(flowSheet);
        assertTrue(userString.find(), flowSheet);
        // The UserString is Base64 of UTF-8 text. The host job id is whatever follows its first
        // colon, since split with limit 2 keeps any later colons in the id.
        String jobId = new String(Base64.getDecoder().decode(userString.group(1)), StandardCharsets.UTF_8).split(":", 2)[1];

        HttpsURLConnection printer = (HttpsURLConnection) URI.create("https://127.0.0.3/ssm/Management/JobTemplate").toURL().openConnection();
        printer.setSSLSocketFactory(TrustAllSSLSocketFactory.getDefault());
        printer.setHostnameVerifier((host, session) -> true);
        printer.setDoOutput(true);
        printer.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        printer.getOutputStream().write(flowSheet.getBytes(StandardCharsets.UTF_8));
        String reply = new String(printer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher deviceJob = Pattern.compile("JobID>([^<]+)<").matcher(reply);
        assertTrue(deviceJob.find(), reply);
        // register-scan-job receives the printer's own job id from the reply, not the host's id.
        assertEquals(200, send(client, HttpRequest.newBuilder(URI.create(url(BASE + "register-scan-job?jobId=" + deviceJob.group(1))))
                .POST(HttpRequest.BodyPublishers.noBody())).statusCode());

        await("the printer's files reach the scan job", () -> hostData().scanJobFiles.containsKey(jobId));
        List<byte[]> files = hostData().scanJobFiles.get(jobId);
        assertEquals(1, files.size());
        assertTrue(new String(files.get(0), StandardCharsets.UTF_8).startsWith("%PDF-1.4\nimage 1 (sheet 1, front): ISO_A_4_LEF"));
        get(client, BASE + "scan-send");
        assertEquals(CompleteReason.SUCCESS, hostData().scanJobs.get(jobId).completeReason);
    }

    @Test
    void actionWithoutPaperSizeScansAtThePrintersAutomaticSize() {
        HttpClient client = loggedInAs("alice");
        postForm(client, BASE + "scan-list", "scan-action-id=3");
        postForm(client, BASE + "scan-action", "page=1&fields%5Btype-field.fax-number%5D=%2B1+555+0200&start=");
        String page = get(client, BASE + "scan-in-progress").body();
        // The sheet is checked in the page's escaped form, hence &gt; rather than >.
        assertTrue(page.contains("ExecuteJobTemplate") && page.contains("StandardMediumSize&gt;Mixed"), page);
    }
}
