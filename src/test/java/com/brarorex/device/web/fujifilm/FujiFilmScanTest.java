package com.brarorex.device.web.fujifilm;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A scan started on the screens gives the job flow sheet for the printer (at the printer's automatic
 * size when the action names none); the printer's LinkSwA call with the scanned file attaches it to
 * the host's scan job.
 */
class FujiFilmScanTest extends FujiFilmTestBase {

    @Test
    void scanAndLinkSwA() {
        HttpClient client = loggedInAs("gina");
        follow(client, get(client, BASE + "scan-list"));
        get(client, BASE + "scan-list?returning=true");
        postForm(client, BASE + "scan-list", "scan-action-id=1");
        assertEquals(302, postForm(client, BASE + "scan-action", "page=1&fields%5Bsubject%5D=Report&start=").statusCode());
        String page = get(client, BASE + "scan-in-progress").body();
        assertTrue(page.contains("ExecuteJobTemplate") && page.contains("/device-web/fb-ws/linkage"), page);

        Matcher userString = Pattern.compile("ls:UserString&gt;([^&]+)&lt;").matcher(page);
        assertTrue(userString.find(), page);
        String jobId = new String(Base64.getDecoder().decode(userString.group(1)), StandardCharsets.UTF_8).split(":", 2)[1];
        String soap = "--B\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<ls:LinkSwA xmlns:ls=\"http://www.fujifilm.com/fb/2021/04/aip/library/linkageService\"><ls:param>"
                + "<ls:JobFlowID>7</ls:JobFlowID><ls:UserString>" + userString.group(1) + "</ls:UserString>"
                + "<ls:ImageCount>1</ls:ImageCount></ls:param></ls:LinkSwA></s:Body></s:Envelope>\r\n"
                + "--B\r\nContent-Type: application/pdf\r\nContent-ID: <page1>\r\n\r\n%PDF-1.4 page\r\n--B--\r\n";
        int status = send(client, HttpRequest.newBuilder(URI.create(url("/device-web/fb-ws/linkage")))
                .header("Content-Type", "multipart/related; type=\"text/xml\"; start=\"<root>\"; boundary=B")
                .header("SOAPAction", "\"http://www.fujifilm.com/fb/2021/04/aip/library/linkageService#LinkSwA\"")
                .POST(HttpRequest.BodyPublishers.ofString(soap))).statusCode();
        assertEquals(200, status);
        List<byte[]> files = hostData().scanJobFiles.get(jobId);
        assertEquals(1, files.size());
        assertArrayEquals("%PDF-1.4 page".getBytes(StandardCharsets.UTF_8), files.get(0));
    }

    @Test
    void actionWithoutPaperSizeScansAtThePrintersAutomaticSize() {
        HttpClient client = loggedInAs("alice");
        postForm(client, BASE + "scan-list", "scan-action-id=3");
        postForm(client, BASE + "scan-action", "page=1&fields%5Btype-field.fax-number%5D=%2B1+555+0200&start=");
        String page = get(client, BASE + "scan-in-progress").body();
        assertTrue(page.contains("ExecuteJobTemplate") && page.contains("StandardMediumSize&gt;Mixed"), page);
    }
}
