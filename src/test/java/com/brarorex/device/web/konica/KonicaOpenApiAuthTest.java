package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
