/*
 * Base for tests of device 1004 under the device-web path. Tests log in through loggedInAs, follow
 * redirects by hand, read the host data and other beans from the root Spring context, and poll
 * asynchronous results with await.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fujifilm device 1004 of the host data (its stand-in printer at 127.0.0.3), as its browser reaches it. */
abstract class FujiFilmTestBase extends StartedProgram {

    static final String BASE = "/device-web/fb/1004/";

    static HttpClient loggedInAs(String username) {
        HttpClient client = client();
        get(client, BASE + "login?skipSessionCheck");
        // The password is the username plus "-pw", and neither is URL-encoded.
        HttpResponse<String> login = postForm(client, BASE + "login", "username=" + username + "&password=" + username + "-pw");
        assertEquals(302, login.statusCode(), login.body());
        return client;
    }

    /**
     * Same loop as the other device base: only 302 is followed. The Location is resolved against
     * the answering URI, and its raw path and query are fetched again.
     */
    static HttpResponse<String> follow(HttpClient client, HttpResponse<String> response) {
        while (response.statusCode() == 302) {
            URI next = response.uri().resolve(response.headers().firstValue("Location").orElseThrow());
            response = get(client, next.getRawPath() + (next.getRawQuery() == null ? "" : "?" + next.getRawQuery()));
        }
        return response;
    }

    static HostData hostData() {
        return bean(HostData.class);
    }

    /** A bean of the program's root context (the host's services). */
    static <T> T bean(Class<T> type) {
        return ((WebApplicationContext) servletContext().getAttribute(
                WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE)).getBean(type);
    }

    /** Waits (at most a minute) until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Makes at most 120 checks half a second apart, about 60 seconds in all. The final
        // assertTrue checks once more, so a condition met during the last sleep still passes.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
