/*
 * Runs HTTP checks against the started program's version 2 device API: issuing client-credentials
 * tokens, listing APIs, reading and releasing held jobs, media-type version negotiation and
 * registering remote device types. Requests go through three helpers. token() posts the basic-auth
 * grant, bearer() takes the access token out of its JSON, and call() builds a request with the
 * versioned content type and, when given, the bearer token. The registration tests then look up
 * the result in the registry bean of the root Spring context. The jobs test reads the account
 * balance before and after a release, so the release changes state kept on the server.
 */
package com.brarorex.device.api;

import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;
import com.brarorex.device.api.controller.v2.account.DeviceApiV2AccountController;
import com.brarorex.device.api.version.MediaTypeVersion;
import org.junit.jupiter.api.Test;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.context.WebApplicationContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Version 2 of the device API: OAuth2 client-credentials tokens and media-type versions. */
class DeviceApiV2Test extends StartedProgram {

    /** The versioned media type that the v2 controllers declare, at version 2.1.0. */
    private static final String V2_JSON = mediaType("2.1.0");

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test
     * works with its own client from client().
     */
    private final HttpClient client = client();

    private static String mediaType(String version) {
        MediaTypeVersion declared = AnnotatedElementUtils.findMergedAnnotation(
                DeviceApiV2AccountController.class, MediaTypeVersion.class);
        return "application/vnd." + declared.subtype() + "-" + version + "+" + declared.suffix();
    }

    /**
     * Asks for a token with HTTP Basic credentials, Base64 of "device-app:<secret>", and the form
     * body grant_type=client_credentials. The response is returned as it came, so callers can
     * check both success and refusal.
     */
    private HttpResponse<String> token(String secret) {
        String basic = Base64.getEncoder().encodeToString(("device-app:" + secret).getBytes());
        return send(client, HttpRequest.newBuilder(URI.create(url("/device-api/v2/oauth/token")))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")));
    }

    /**
     * Paths are relative to /device-api/v2. Every request carries the versioned type as
     * Content-Type, the header that the version tests vary.
     */
    private HttpRequest.Builder call(String path, String token) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url("/device-api/v2" + path)))
                .header("Content-Type", V2_JSON);
        // A null token leaves the Authorization header off, which the 401 check relies on.
        return token == null ? request : request.header("Authorization", "Bearer " + token);
    }

    private String bearer() {
        String body = token("device-app-secret").body();
        // Replaces the whole body with the first capture group, the value of access_token. This
        // assumes the JSON is on one line, since . does not match line breaks; when the pattern
        // does not match, replaceAll returns the body unchanged.
        return body.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void tokenIsIssuedForTheClientsSecretOnly() {
        HttpResponse<String> issued = token("device-app-secret");
        // The body is passed as the failure message, so a refused call shows what the server
        // answered.
        assertEquals(200, issued.statusCode(), issued.body());
        assertTrue(issued.body().contains("\"access_token\""), issued.body());
        // The same client id with another secret must be rejected with 401 rather than given a
        // token.
        assertEquals(401, token("wrong-secret").statusCode());
    }

    @Test
    void listsItsApisWithoutToken() {
        // No Authorization header is sent, so the listing must be public; its body must name
        // version 2.1.0, the version V2_JSON carries.
        HttpResponse<String> apis = get(client, "/device-api/v2/apis");
        assertEquals(200, apis.statusCode(), apis.body());
        assertTrue(apis.body().contains("\"version\":\"2.1.0\""), apis.body());
    }

    @Test
    void jobsAndBalanceNeedTheToken() {
        // Without a token the jobs list must answer 401, before any token has been fetched.
        assertEquals(401, send(client, call("/1001/erin/held-print-jobs", null).GET()).statusCode());
        String token = bearer();
        HttpResponse<String> jobs = send(client, call("/1001/erin/held-print-jobs", token).GET());
        assertEquals(200, jobs.statusCode(), jobs.body());
        assertTrue(jobs.body().contains("job-8"), jobs.body());
        String balance = send(client, call("/1001/erin/account/balance", token).GET()).body();
        // The balance goes from 40.0 here to 35.0 after the release below, so releasing job-8
        // charges 5.0 to the account.
        assertTrue(balance.contains("\"balance\":40.0"), balance);
        // The release body is a JSON object with an array of job ids.
        HttpResponse<String> released = send(client, call("/1001/erin/held-print-jobs/release", token)
                .POST(HttpRequest.BodyPublishers.ofString("{\"jobIds\":[\"job-8\"]}")));
        assertEquals(200, released.statusCode(), released.body());
        assertTrue(send(client, call("/1001/erin/account/balance", token).GET()).body().contains("\"balance\":35.0"));
    }

    @Test
    void versionWithCharsetIsServed() {
        // Appends ;charset=UTF-8 to the versioned type; a parameter after the type must not stop
        // the request from matching version 2.1.0.
        HttpResponse<String> served = send(client, HttpRequest.newBuilder(URI.create(url("/device-api/v2/1001/erin/account/balance")))
                .header("Content-Type", V2_JSON + ";charset=UTF-8")
                .header("Authorization", "Bearer " + bearer()).GET());
        assertEquals(200, served.statusCode(), served.body());
    }

    @Test
    void unsupportedVersionIsRefused() {
        // The same request with the type built for version 9.0.0 must be refused with 415
        // Unsupported Media Type rather than answered by another version.
        HttpResponse<String> refused = send(client, HttpRequest.newBuilder(URI.create(url("/device-api/v2/1001/erin/account/balance")))
                .header("Content-Type", mediaType("9.0.0"))
                .header("Authorization", "Bearer " + bearer()).GET());
        assertEquals(415, refused.statusCode(), refused.body());
    }

    @Test
    void remoteDeviceTypeIsRegisteredWithTheHost() {
        // The registration body holds the application name, the device type with its functions and
        // auth modes, and one config option that is safe to copy but not to propagate.
        String app = "{\"applicationName\":\"Test App\",\"deviceType\":{\"type\":\"EXT_TEST_APP\","
                + "\"displayName\":\"Test app\",\"configNameSpace\":\"ext-device.test-app\","
                + "\"supportedFunctions\":[\"SCANNER\"],\"supportedAuthModes\":[\"USERNAME\"],\"defaultAuthModes\":[\"USERNAME\"]},"
                + "\"deviceConfigOptions\":[{\"key\":\"ext-device.test-app.mode\",\"safeToCopy\":true,\"safeToPropagate\":false}]}";
        HttpResponse<String> created = send(client, call("/device-types/register", bearer())
                .POST(HttpRequest.BodyPublishers.ofString(app)));
        // A successful registration answers 201 Created.
        assertEquals(201, created.statusCode(), created.body());
        // The registry is read from the root web application context, which the servlet context
        // keeps under Spring's ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE; the new type must be found
        // there by its type name.
        WebApplicationContext root = (WebApplicationContext) servletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        assertNotNull(root.getBean(ExtDeviceTypeRegistry.class).getExtDeviceType("EXT_TEST_APP"));
    }

    @Test
    void eachRegistrationKeepsItsOwnCreationOptions() {
        String token = bearer();
        // %1$s fills in the letter for the name and type and %2$s the optional extra fields.
        // app.formatted("B", "") gives type EXT_APP_B with no creation flags, while A gets
        // displayOnCreateScreen and allowUserCreation set to true.
        String app = "{\"applicationName\":\"App %1$s\",\"deviceType\":{\"type\":\"EXT_APP_%1$s\","
                + "\"displayName\":\"App %1$s\",\"configNameSpace\":\"ext-device.app\"%2$s}}";
        String options = ",\"displayOnCreateScreen\":true,\"allowUserCreation\":true";
        // Both registrations use one token and must each return 201.
        for (String body : new String[] {app.formatted("A", options), app.formatted("B", "")}) {
            HttpResponse<String> created = send(client, call("/device-types/register", token)
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
            assertEquals(201, created.statusCode(), created.body());
        }
        WebApplicationContext root = (WebApplicationContext) servletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        ExtDeviceTypeRegistry registry = root.getBean(ExtDeviceTypeRegistry.class);
        // Options are compared through toString(). A, sent with both flags, must map to
        // WEB_SERVICE_MFP and B, sent with none, to DEFAULT, so the flags of one registration must
        // not carry over to the next.
        assertEquals(DeviceCreationOptions.WEB_SERVICE_MFP.toString(),
                registry.getExtDeviceType("EXT_APP_A").getDeviceCreationOptions().toString());
        assertEquals(DeviceCreationOptions.DEFAULT.toString(),
                registry.getExtDeviceType("EXT_APP_B").getDeviceCreationOptions().toString());
    }
}
