/*
 * Checks the files that device web pages share, using the login page of device 1001 as the source
 * of links. bytes() fetches any path with a fresh client and keeps the body as raw bytes.
 * loginPage() loads the login page twice on one client and returns the second answer. hostData()
 * reaches the HostData bean in the root Spring context, whose icon field one test sets and then
 * clears.
 */
package com.brarorex.device.web;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The device-web files every module's pages use, seen through the login screen of Canon device 1001. */
class SharedResourcesTest extends StartedProgram {

    /**
     * This icon lies under dynamic-resources, so the static-file pattern in the second test never
     * picks it up.
     */
    private static final String ICON = "/device-web/dynamic-resources/1001/images/grows-icon.png";

    private static HttpResponse<byte[]> bytes(String path) throws Exception {
        return client().send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The login screen, as a device session shows it once it has its cookie. */
    private static String loginPage() {
        java.net.http.HttpClient client = client();
        get(client, "/device-web/canon-meap/1001/login");
        // The first GET above only opens the session and its body is discarded; this second one
        // returns the page that is checked.
        return get(client, "/device-web/canon-meap/1001/login").body();
    }

    private static HostData hostData() {
        return ((WebApplicationContext) servletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE))
                .getBean(HostData.class);
    }

    @Test
    void loginIconIsPlaceholderOrTheHostsIcon() throws Exception {
        HttpResponse<byte[]> placeholder = bytes(ICON);
        // With no icon set on the host, a placeholder PNG is served: the content type starts with
        // image/png and the body begins with the four bytes of the PNG signature.
        assertTrue(placeholder.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(placeholder.body(), 4));

        // The classic and modern images get different contents, so the response shows which one is
        // served.
        HostData.GrowsIconData icon = new HostData.GrowsIconData();
        icon.createdAt = "2024-05-01T10:00:00Z";
        icon.imageBase64 = Base64.getEncoder().encodeToString("classic-icon".getBytes(StandardCharsets.US_ASCII));
        icon.modernImageBase64 = Base64.getEncoder().encodeToString("modern-icon".getBytes(StandardCharsets.US_ASCII));
        icon.text.put("default", "Printed responsibly");
        // HostData is shared by the whole program, so the finally block must clear the icon again
        // for later tests.
        hostData().growsIcon = icon;
        try {
            // The modern image must be served, not the classic one.
            assertEquals("modern-icon", new String(bytes(ICON).body(), StandardCharsets.US_ASCII));
            String login = loginPage();
            // The login page must show the icon next to the text stored under the "default" key.
            assertTrue(login.contains("<img src=\"" + ICON + "\" alt=\"\"> <span>Printed responsibly</span>"), login);
        } finally {
            hostData().growsIcon = null;
        }
    }

    @Test
    void staticFilesAtTheirVersionedNames() throws Exception {
        String login = loginPage();
        // Collects every href or src that points into /device-web/css, js or images.
        Matcher link = Pattern.compile("(?:href|src)=\"(/device-web/(?:css|js|images)/[^\"]+)\"").matcher(login);
        List<String> files = link.results().map(m -> m.group(1)).toList();
        HostData.AppInfo app = hostData().application;
        assertFalse(files.isEmpty(), login);
        for (String file : files) {
            // Each name must carry the application version and build; with version 5 and build 12,
            // for example, the name must contain -5.12.
            assertTrue(file.contains("-" + app.version + "." + app.build + "."), file);
            HttpResponse<byte[]> response = bytes(file);
            assertEquals(200, response.statusCode(), file);
            assertTrue(response.body().length > 0, file);
        }
        // The stylesheet and the common script must both be among the links found.
        assertTrue(files.stream().anyMatch(f -> f.startsWith("/device-web/css/canon/style-")), files.toString());
        assertTrue(files.stream().anyMatch(f -> f.startsWith("/device-web/js/canon/common-")), files.toString());
    }
}
