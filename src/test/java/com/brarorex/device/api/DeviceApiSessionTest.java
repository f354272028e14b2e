/*
 * Integration test against a started program. Beginning a session with the matching vendor key
 * must answer 201 with a body holding only a sessionId, while a wrong key must answer an error
 * status with a code and a message.
 */
package com.brarorex.device.api;

import com.brarorex.server.host.StartedProgram;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceApiSessionTest extends StartedProgram {

    @Test
    void sessionOpensForKnownVendorCredentialsOnly() {
        HttpResponse<String> opened = postJson(client(), "/device-api/1.7.0/session/begin",
                "{\"vendorName\":\"example-vendor\",\"apiKey\":\"example-vendor-key\"}");
        assertEquals(201, opened.statusCode(), opened.body());
        // The regex must match the whole body: exactly one sessionId member with a non-empty
        // string value and nothing else.
        assertTrue(opened.body().matches("\\{\"sessionId\":\"[^\"]+\"}"), opened.body());

        HttpResponse<String> refused = postJson(client(), "/device-api/1.7.0/session/begin",
                "{\"vendorName\":\"example-vendor\",\"apiKey\":\"wrong\"}");
        assertTrue(refused.statusCode() >= 400, refused.body());
        // Only the presence of the code and message keys is checked, not their values.
        assertTrue(refused.body().contains("\"code\":") && refused.body().contains("\"message\":"), refused.body());
    }
}
