/*
 * Checks the other login forms of device 1001: ID with PIN, card number, linking an unknown card
 * to a user, setting a first PIN and a blank field. login() posts a form to the login page.
 * assertLoggedIn() treats a 302 to a Location starting with home as success, while failures come
 * back as a page with an error element.
 */
package com.brarorex.device.web.canon;

import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login forms of Canon device 1001 other than username and password (users leo and kate). */
class CanonLoginTest extends CanonTestBase {

    private static HttpResponse<String> login(HttpClient client, String form) {
        return postForm(client, BASE + "login", form);
    }

    private static void assertLoggedIn(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Location").orElse("").startsWith("home"));
    }

    @Test
    void idAndPin() {
        HttpClient client = client();
        // A wrong PIN leaves this client on the login page with an error; the right PIN then logs
        // the same client in.
        assertTrue(login(client, "id=1012&pin=0000").body().contains("id=\"error-message\""));
        assertLoggedIn(login(client, "id=1012&pin=5678"));
    }

    @Test
    void card() {
        assertLoggedIn(login(client(), "cardnumber=88888888"));
    }

    @Test
    void unknownCardIsLinkedToTheUser() {
        HttpClient client = client();
        // An unknown card number first brings up the form for linking the card to an account.
        assertTrue(login(client, "cardnumber=79797979").body().contains("id=\"card-association-form\""));
        // Posting the card with a user's name and password links them, and the host's user record
        // then holds the card number.
        assertTrue(login(client, "cardnumber=79797979&username=kate&password=kate-pw").body()
                .contains("id=\"association-success\""));
        assertEquals("79797979", hostData().findUser("kate").cardNumber);
        // A fresh client can now log in with the card alone.
        assertLoggedIn(login(client(), "cardnumber=79797979"));
    }

    @Test
    void newPinForId() {
        HttpClient client = client();
        // This ID has no PIN yet, so the page asks for a new one.
        assertTrue(login(client, "id=1011").body().contains("name=\"new-pin\""));
        // The entries 2468 and 2469 differ, so the new PIN is refused.
        String mismatch = login(client, "id=1011&new-pin=2468&confirmed-new-pin=2469").body();
        assertTrue(mismatch.contains("The two PINs do not match."), mismatch);
        assertTrue(login(client, "id=1011&new-pin=2468&confirmed-new-pin=2468").body().contains("id=\"new-pin-success\""));
        // Matching entries set the PIN, and the ID with the new PIN then logs in.
        assertLoggedIn(login(client, "id=1011&pin=2468"));
    }

    @Test
    void blankFieldShowsError() {
        String page = login(client(), "username=&password=x").body();
        // An empty username with any password yields exactly this error paragraph.
        assertTrue(page.contains("<p id=\"error-message\" class=\"error\">Enter your username.</p>"), page);
    }
}
