/*
 * Stands in for an HP printer (OXPd): the browser of its control panel, which shows the pages the
 * program's agents name (over HTTP on 127.0.0.1).
 */
package com.brarorex.server.standin.hp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The panel's browser: one session, with the printer's UI context id on each request. */
final class HpStandinPanel {

    private static final Logger logger = LoggerFactory.getLogger(HpStandinPanel.class);

    private static final Pattern CARD_SUBMIT_FORM = Pattern.compile(
            "id=\"card-submit-form\".*?name=\"cardnumber\" value=\"([^\"]*)\"", Pattern.DOTALL);

    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
    private final String uiContextId = UUID.randomUUID().toString();
    private volatile String page;

    /**
     * Shows the sign-in page of the authentication context. True when the page let the user in
     * at once (it led on to another page, as for a card swiped before); false while it waits for
     * the user.
     */
    boolean show(final String uri, final String authenticationContextId) {
        try {
            HttpResponse<String> response = browser.send(request(URI.create(uri), authenticationContextId).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // the page that sends a card read before on to the login (its script submits the form)
            final Matcher cardForm = CARD_SUBMIT_FORM.matcher(response.body());
            if (response.statusCode() == 200 && cardForm.find()) {
                response = browser.send(request(response.uri().resolve("login"), authenticationContextId)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("cardnumber="
                                + URLEncoder.encode(cardForm.group(1), StandardCharsets.UTF_8))).build(),
                        HttpResponse.BodyHandlers.ofString());
            }
            page = response.uri().toString();
            logger.info("Stand-in printer panel shows {} ({})", page, response.statusCode());
            return response.statusCode() == 200 && !response.uri().getPath().replaceAll(";.*", "").endsWith("/login");
        } catch (IOException e) {
            logger.warn("Stand-in printer panel cannot show {}: {}", uri, e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private HttpRequest.Builder request(final URI uri, final String authenticationContextId) {
        return HttpRequest.newBuilder(uri).header("OXPd.AuthenticationContextId", authenticationContextId)
                .header("OXPd.UIContextId", uiContextId).timeout(Duration.ofSeconds(30));
    }

    /** The page the panel shows, or null. */
    String page() {
        return page;
    }
}
