/*
 * Serves as the authorization server's client store but keeps no client state of its own. Each
 * lookup builds a new RegisteredClient from the secret that extDeviceAPI returns at that moment,
 * so a secret changed on the application server applies to the next token request. Lookups by
 * registration id and by client id take the same path, and save only logs.
 */
package com.brarorex.device.api.config.auth;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.stereotype.Component;

/**
 * The OAuth 2.0 clients of the Device API, read from the application server. A client is known when
 * the server holds a secret for its id; it may then get tokens with the client credentials grant,
 * sending its secret either as HTTP basic credentials or as form parameters.
 */
@Component
public class DeviceApiClientDetailsService implements RegisteredClientRepository {

    private static final Logger logger = LoggerFactory.getLogger(DeviceApiClientDetailsService.class);

    /**
     * The server hands out the secret as it was issued, so it is compared as is.
     */
    private static final String PLAIN_SECRET_PREFIX = "{noop}";

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public DeviceApiClientDetailsService(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * The clients belong to the application server, so nothing is stored here. The authorization
     * server calls this to re-encode a secret after a successful check; the server's copy stays as
     * it is.
     */
    @Override
    public void save(final RegisteredClient registeredClient) {
        logger.debug("Device API client {} is kept by the application server, not saved", registeredClient.getClientId());
    }

    /**
     * The registration id of a Device API client is its client id.
     */
    @Override
    public RegisteredClient findById(final String id) {
        // A lookup by registration id therefore returns the same client as findByClientId, or null
        // for an unknown id.
        return findByClientId(id);
    }

    @Override
    public RegisteredClient findByClientId(final String clientId) {
        final String secret = extDeviceAPI.getDeviceApiClientSecret(clientId);
        // A null secret means the server does not know the id; returning null lets the
        // authorization server reject the client.
        if (secret == null) {
            logger.debug("Unknown Device API client {}", clientId);
            return null;
        }
        // The registration id and the client id are the same. A secret s is stored as "{noop}" +
        // s, the prefix that tells Spring Security's delegating password encoder to compare plain
        // text. Client credentials is the only grant type allowed.
        return RegisteredClient.withId(clientId)
                .clientId(clientId)
                .clientSecret(PLAIN_SECRET_PREFIX + secret)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .build();
    }
}
