package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.HostData;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class KonicaOpenApiAuthTest extends KonicaTestSupport {

    private static String authenticate(String username, String password) {
        String body = """
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"
                    xmlns:h="http://www.konicaminolta.com/Header/ExtOpenAPI" xmlns:k="http://www.konicaminolta.com/service/ExtOpenAPI">
                 <s:Header><h:DevReqHeader/></s:Header>
                 <s:Body><k:DevReqExtAuthenticate>
                  <FunctionVersion><ApplicationType>5</ApplicationType><Major>3</Major><Minor>4</Minor></FunctionVersion>
                  <ApplicationRegistration><Node>PPCT1005</Node></ApplicationRegistration>
                  <Screen><ID>StartScreen</ID></Screen>
                  <CustomAuthValue><ID>StartScreen</ID><ValueListList><ArraySize>2</ArraySize>
                   <ValueList><ArraySize>1</ArraySize><ID>Username</ID><Value>%s</Value></ValueList>
                   <ValueList><ArraySize>1</ArraySize><ID>Password</ID><Value>%s</Value></ValueList>
                  </ValueListList></CustomAuthValue>
                 </k:DevReqExtAuthenticate></s:Body>
                </s:Envelope>""".formatted(username, password);
        return send(client(), HttpRequest.newBuilder(URI.create(url("/OpenAPI/")))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate\"")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    @Test
    void authenticationIsAnsweredFromTheHostsUsers() throws InterruptedException {
        setUp(1005);
        String ok = authenticate("kim", "kim-pw");
        assertTrue(ok.contains("<ResultInfo>1</ResultInfo>") && ok.contains("<Name>kim</Name>"), ok);
        String refused = authenticate("kim", "nope");
        assertTrue(refused.contains("<ResultInfo>2</ResultInfo>")
                && refused.contains("Invalid username or password."), refused);
    }

    /** A login on the legacy (OpenAPI 2.3) device's own login screen, charging the given account ("0": personal). */
    private static String legacyLogin(String username, String password, String account) {
        String body = """
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"
                    xmlns:h="http://www.konicaminolta.com/Header/ExtOpenAPI" xmlns:k="http://www.konicaminolta.com/service/ExtOpenAPI">
                 <s:Header><h:DevReqHeader/></s:Header>
                 <s:Body><k:DevReqExtAuthenticate>
                  <FunctionVersion><ApplicationType>5</ApplicationType><Major>1</Major><Minor>1</Minor></FunctionVersion>
                  <ApplicationRegistration><Node>PPCT1009</Node></ApplicationRegistration>
                  <Screen><ID>AuthScreen</ID></Screen>
                  <CustomAuthValue><ID>AuthScreen</ID><ValueListList><ArraySize>3</ArraySize>
                   <ValueList><ArraySize>1</ArraySize><ID>Username</ID><Value>%s</Value></ValueList>
                   <ValueList><ArraySize>1</ArraySize><ID>Password</ID><Value>%s</Value></ValueList>
                   <ValueList><ArraySize>1</ArraySize><ID>Account</ID><Value>%s</Value></ValueList>
                  </ValueListList></CustomAuthValue>
                 </k:DevReqExtAuthenticate></s:Body>
                </s:Envelope>""".formatted(username, password, account);
        return send(client(), HttpRequest.newBuilder(URI.create(url("/OpenAPI/")))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate\"")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    @Test
    void aSharedAccountLoginBesideTheUsersPersonalSessionIsAccepted() throws InterruptedException {
        servletContext();
        // the legacy device shows "Set up OK", then "Confirming ..." and "Connection confirmed" while it is watched
        HostData.DeviceData device = HostData.current().findDevice(1009);
        for (int i = 0; i < 120 && !device.statusText.startsWith("Set up OK") && !device.statusText.contains("onfirm"); i++) {
            Thread.sleep(500);
        }
        String personal = legacyLogin("bob", "bob-pw", "0");
        assertTrue(personal.contains("<ResultInfo>1</ResultInfo>"), personal);
        String shared = legacyLogin("bob", "bob-pw", "MKT");
        assertTrue(shared.contains("<ResultInfo>1</ResultInfo>") && shared.contains("<Name>Marketing</Name>"), shared);
    }
}
