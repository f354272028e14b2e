/*
 * Posts to the OpenAPI endpoint the authentication request a printer sends when a user signs in on
 * its own login screen, and checks the answers. On device 1005, correct credentials get result 1
 * with the user's name, and a wrong password gets result 2 with an error message. On legacy device
 * 1009, once its status shows it is set up or being confirmed, the same user is accepted with both
 * the personal account and a shared account.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.HostData;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class KonicaOpenApiAuthTest extends KonicaTestSupport {

    /** A login on the printer's own login screen of a device: username, password and, if given, the account. */
    private static String authenticate(long deviceId, int major, int minor, String screen, String... values) {
        // Values are matched to ids by position, so the order must be username, password, account,
        // and no more than three values may be passed.
        String[] ids = {"Username", "Password", "Account"};
        StringBuilder valueLists = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            valueLists.append("<ValueList><ArraySize>1</ArraySize><ID>%s</ID><Value>%s</Value></ValueList>"
                    .formatted(ids[i], values[i]));
        }
        // The numbered format arguments fill in the function version, the node PPCT plus the
        // device id, the screen id used twice, and the count and list of values; for example
        // device 1005, version 3.4, StartScreen and two values.
        String body = """
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"
                    xmlns:h="http://www.konicaminolta.com/Header/ExtOpenAPI" xmlns:k="http://www.konicaminolta.com/service/ExtOpenAPI">
                 <s:Header><h:DevReqHeader/></s:Header>
                 <s:Body><k:DevReqExtAuthenticate>
                  <FunctionVersion><ApplicationType>5</ApplicationType><Major>%1$d</Major><Minor>%2$d</Minor></FunctionVersion>
                  <ApplicationRegistration><Node>PPCT%3$d</Node></ApplicationRegistration>
                  <Screen><ID>%4$s</ID></Screen>
                  <CustomAuthValue><ID>%4$s</ID><ValueListList><ArraySize>%5$d</ArraySize>%6$s</ValueListList></CustomAuthValue>
                 </k:DevReqExtAuthenticate></s:Body>
                </s:Envelope>""".formatted(major, minor, deviceId, screen, values.length, valueLists);
        return send(client(), HttpRequest.newBuilder(URI.create(url("/OpenAPI/")))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate\"")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    @Test
    void authenticationIsAnsweredFromTheHostsUsers() throws InterruptedException {
        setUp(1005);
        String ok = authenticate(1005, 3, 4, "StartScreen", "kim", "kim-pw");
        assertTrue(ok.contains("<ResultInfo>1</ResultInfo>") && ok.contains("<Name>kim</Name>"), ok);
        String refused = authenticate(1005, 3, 4, "StartScreen", "kim", "nope");
        assertTrue(refused.contains("<ResultInfo>2</ResultInfo>")
                && refused.contains("Invalid username or password."), refused);
    }

    @Test
    void aSharedAccountLoginBesideTheUsersPersonalSessionIsAccepted() throws InterruptedException {
        servletContext();
        // the legacy device shows "Set up OK", then "Confirming ..." and "Connection confirmed" while it is watched
        HostData.DeviceData device = HostData.current().findDevice(1009);
        // Polls every 500 ms for up to 60 seconds; the onfirm check matches both Confirming and
        // confirmed.
        for (int i = 0; i < 120 && !device.statusText.startsWith("Set up OK") && !device.statusText.contains("onfirm"); i++) {
            Thread.sleep(500);
        }
        String personal = authenticate(1009, 1, 1, "AuthScreen", "bob", "bob-pw", "0");
        assertTrue(personal.contains("<ResultInfo>1</ResultInfo>"), personal);
        String shared = authenticate(1009, 1, 1, "AuthScreen", "bob", "bob-pw", "MKT");
        assertTrue(shared.contains("<ResultInfo>1</ResultInfo>") && shared.contains("<Name>Marketing</Name>"), shared);
    }
}
