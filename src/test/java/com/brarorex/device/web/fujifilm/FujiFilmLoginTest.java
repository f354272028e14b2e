/*
 * Posts a blank and then the correct password for one user to device 1004's login form. A refusal
 * comes back as the login page with status 200 and an error text. Acceptance is a 302 whose
 * followed target shows the user's full name.
 */
package com.brarorex.device.web.fujifilm;

import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Login with a password on the Fujifilm device: a blank one is refused. */
class FujiFilmLoginTest extends FujiFilmTestBase {

    @Test
    void passwordLogin() {
        HttpClient client = client();
        assertEquals(200, get(client, BASE + "login?skipSessionCheck").statusCode());
        HttpResponse<String> refused = postForm(client, BASE + "login", "username=gina&password=");
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("Invalid username or password."), refused.body());
        HttpResponse<String> accepted = postForm(client, BASE + "login", "username=gina&password=gina-pw");
        assertEquals(302, accepted.statusCode());
        assertTrue(follow(client, accepted).body().contains("Gina Gray"));
    }
}
