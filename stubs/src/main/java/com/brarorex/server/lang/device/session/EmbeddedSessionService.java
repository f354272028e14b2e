/*
 * Stands in for the host application server: sessions of the version 1 device API. A session is
 * opened with vendor credentials listed in the host data file and lives until the host stops.
 */
package com.brarorex.server.lang.device.session;

import com.brarorex.server.host.HostData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EmbeddedSessionService {

    private final HostData data;
    /** Session id to the vendor that opened it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public EmbeddedSessionService(HostData data) {
        this.data = data;
    }

    public String createSession(VendorCredentials credentials) {
        boolean known = data.vendorCredentials.stream().anyMatch(c ->
                c.vendorName.equals(credentials.getVendorName()) && c.apiKey.equals(credentials.getApiKey()));
        if (!known) {
            throw new InvalidSessionException("Unknown vendor credentials for " + credentials.getVendorName());
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, credentials.getVendorName());
        return sessionId;
    }

    public void validate(String sessionId) {
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            throw new InvalidSessionException("Invalid session: " + sessionId);
        }
    }
}
