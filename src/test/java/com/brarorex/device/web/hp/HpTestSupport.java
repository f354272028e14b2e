/*
 * Helpers for the device 1003 tests, built on the started program: the device id, a printer lookup
 * that waits for registration, polling, and helpers for SOAP posts and screen logins. Tests call
 * printer() first, so the device is registered with this program's agent URL before they use the
 * screens or the agents.
 */
package com.brarorex.device.web.hp;

import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.standin.hp.HpStandinPrinter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/** The HP device of the host data (1003), its stand-in printer, and SOAP posts to the agents. */
abstract class HpTestSupport extends StartedProgram {

    static final long DEVICE = 1003;

    /** The device's printer, once the device has registered with it (agents at this program's address). */
    static HpStandinPrinter printer() {
        String agent = url("/device-web/hp-ws/atn");
        HostData.DeviceData device = HostData.current().findDevice(DEVICE);
        HpStandinPrinter printer = HpStandinPrinter.at(Integer.parseInt(device.config.get("ext-device.hp-oxpd.port-num")));
        // Registration counts only when the device status is OK and an authentication agent has
        // exactly this program's URL; an agent at any other address does not count.
        BooleanSupplier registered = () -> "OK".equals(device.status) && printer.getAuthentication().getAgents().values()
                .stream().anyMatch(a -> a.getAuthenticationAgent().getUri().equals(agent));
        // First waits for any agent at all, so a registration made under an earlier address is
        // caught and redone instead of waited out.
        await(() -> "OK".equals(device.status) && !printer.getAuthentication().getAgents().isEmpty());
        if (!registered.getAsBoolean()) {
            // set up before the start published the port it listens on: set the device up again
            ((ExtDeviceCommon) device.extDevice).forceDeviceReregistration();
            device.extDevice.interruptSleep();
        }
        await(registered);
        return printer;
    }

    static void await(BooleanSupplier condition) {
        // Polls every 200 ms for up to 60 seconds (about 300 checks), then fails the test; an
        // interrupt is rethrown as an unchecked exception.
        long until = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String sci(String service) {
        return new HpServerContextId(service, DEVICE).value();
    }

    /** Posts a SOAP 1.2 request (the body element) to an agent at /device-web/hp-ws/{agent}. */
    static String soap(String agent, String body) {
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
        return send(client(), HttpRequest.newBuilder(URI.create(url("/device-web/hp-ws/" + agent)))
                .header("Content-Type", "application/soap+xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope))).body();
    }

    /** Logs the user in on the device's screens; answers the session's client. */
    static HttpClient login(String username, String password) {
        HttpClient client = client();
        // The first GET sends the authentication and UI context ids the printer would give, ctx-
        // and ui- plus the username; tests later look these up, for example among the ended
        // sessions.
        send(client, HttpRequest.newBuilder(URI.create(url("/device-web/hp/" + DEVICE + "/login")))
                .header("OXPd.AuthenticationContextId", "ctx-" + username).header("OXPd.UIContextId", "ui-" + username));
        HttpResponse<String> login = postForm(client, "/device-web/hp/" + DEVICE + "/login",
                "username=" + username + "&password=" + password);
        // The login POST redirects to an unlock page relative to the device path; fetching that
        // page completes the login.
        String unlock = login.headers().firstValue("Location").orElseThrow();
        get(client, "/device-web/hp/" + DEVICE + "/" + unlock);
        return client;
    }
}
