/*
 * Runs while the authorization server encodes each JWT and adds two claims taken from the
 * VersionTwo constants; the claim names are package-visible constants.
 */
package com.brarorex.device.api.config.auth;

import com.brarorex.device.api.VersionTwo;

import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;

/**
 * Adds the Device API version of this server to each access token: the current version under
 * "version" and the oldest supported one under "minVersion", as the API listing names them.
 */
public class ApiVersionTokenEnhancer implements OAuth2TokenCustomizer<JwtEncodingContext> {

    static final String VERSION_CLAIM = "version";
    static final String MIN_VERSION_CLAIM = "minVersion";

    @Override
    public void customize(final JwtEncodingContext context) {
        // Only access tokens get the claims; a token of any other type passes through this
        // customizer unchanged.
        if (OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
            // The claims builder is changed in place, so nothing needs to be returned.
            context.getClaims()
                    .claim(VERSION_CLAIM, VersionTwo.CURRENT_VERSION)
                    .claim(MIN_VERSION_CLAIM, VersionTwo.MINIMUM_VERSION);
        }
    }
}
