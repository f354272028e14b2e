/*
 * Base for tests of device 1001 under the device-web path. Its helpers log a client in through the
 * form, follow redirects by hand, and reach the program's root Spring context for the host data.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Canon device 1001 of the host data, as its embedded browser reaches it. */
abstract class CanonTestBase extends StartedProgram {

    static final String BASE = "/device-web/canon-meap/1001/";

    /**
     * Follows only 302 redirects. Each Location is resolved against the URI that answered, and its
     * raw path and query are requested again through get. A 302 without a Location header throws
     * NoSuchElementException.
     */
    static HttpResponse<String> follow(HttpClient client, HttpResponse<String> response) {
        while (response.statusCode() == 302) {
            URI next = response.uri().resolve(response.headers().firstValue("Location").orElseThrow());
            response = get(client, next.getRawPath() + (next.getRawQuery() == null ? "" : "?" + next.getRawQuery()));
        }
        return response;
    }

    /** A device session of the user, logged in with the form fields given ("username=...&password=..."). */
    static HttpClient loggedIn(String form) {
        HttpClient client = client();
        get(client, BASE + "login");
        HttpResponse<String> login = postForm(client, BASE + "login", form);
        assertEquals(302, login.statusCode(), login.body());
        return client;
    }

    /**
     * The password is the username plus "-pw", so "x" posts "username=x&password=x-pw". Nothing is
     * URL-encoded.
     */
    static HttpClient loggedInAs(String username) {
        return loggedIn("username=" + username + "&password=" + username + "-pw");
    }

    /**
     * If no root context is stored, getAttribute returns null and hostData fails with a
     * NullPointerException.
     */
    static WebApplicationContext root() {
        return (WebApplicationContext) servletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    }

    static HostData hostData() {
        return root().getBean(HostData.class);
    }
}
