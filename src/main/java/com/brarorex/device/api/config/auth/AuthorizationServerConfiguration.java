/*
 * Sets up the Spring OAuth 2.0 authorization server that issues signed JWT access tokens for the
 * device API. The issuer URL comes from the network address and SSL port reported by extDeviceAPI,
 * and registered clients are looked up through deviceApiClientDetailsService. One RSA key pair is
 * generated in memory when the JWK source bean is created. That same source both signs tokens and
 * backs the JwtDecoder that verifies them. Tokens issued before a restart are signed with a key
 * the new process no longer holds.
 */
package com.brarorex.device.api.config.auth;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Configures Authorization Server. Which is needed to use OAuth 2.0.
 */
@Configuration
class AuthorizationServerConfiguration {

    /**
     * Algorithm name passed to KeyPairGenerator.getInstance; the casts in jwkSource depend on it
     * being RSA.
     */
    private static final String ALGORITHM_RSA = "RSA";

    private static final int PUBLIC_KEY_SIZE_RSA = 2048;

    /**
     * Acts as the registered client repository, so token requests are checked against the clients
     * it returns.
     */
    private final DeviceApiClientDetailsService deviceApiClientDetailsService;

    /**
     * Supplies the host and SSL port that make up the issuer URL.
     */
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public AuthorizationServerConfiguration(DeviceApiClientDetailsService deviceApiClientDetailsService,
                                            ExtDeviceAPI extDeviceAPI) {
        this.deviceApiClientDetailsService = deviceApiClientDetailsService;
        this.extDeviceAPI = extDeviceAPI;
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings() {
        return AuthorizationServerSettings.builder()
                .issuer("https://" + extDeviceAPI.getServerNetworkAddress() + ":" + extDeviceAPI.getServerSslPort() +
                        "/device-api/v2")
                .tokenEndpoint("/device-api/v2/oauth/token")
                .build();
    }

    @Bean
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity http) throws Exception {
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer =
                OAuth2AuthorizationServerConfigurer.authorizationServer();

        // The security matcher limits this chain to the authorization server endpoints. permitAll
        // only removes URL-level rules. Client credentials are still checked by the authorization
        // server's own filters against deviceApiClientDetailsService.
        http.with(authorizationServerConfigurer, authorizationServer ->
                        authorizationServer
                                .registeredClientRepository(deviceApiClientDetailsService))
                .securityMatcher(authorizationServerConfigurer.getEndpointsMatcher())
                .authorizeHttpRequests(authorize ->
                        authorize
                                .anyRequest().permitAll()
                );

        return http.build();
    }

    @Bean
    public OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer() {
        // Spring applies this customizer each time a JWT is encoded, so its changes appear in
        // every issued token.
        return new ApiVersionTokenEnhancer();
    }

    @Bean
    public JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
        // Built on the same JWK source as the encoder, so it verifies only tokens signed by the
        // key generated in jwkSource.
        return OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource);
    }

    @Bean
    public JWKSource<SecurityContext> jwkSource() {
        // Runs once per bean creation; the key is not persisted, so each application start has a
        // different signing key.
        KeyPair keyPair = generateRsaKey();
        // The casts hold because generateRsaKey always asks for an RSA generator.
        RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
                .privateKey((RSAPrivateKey) keyPair.getPrivate())
                .keyID(UUID.randomUUID().toString())
                .build();
        JWKSet jwkSet = new JWKSet(rsaKey);
        // The immutable set never changes after startup, so no key rotation happens at runtime.
        return new ImmutableJWKSet<>(jwkSet);
    }

    private static KeyPair generateRsaKey() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM_RSA);
            // 2048 is the RSA modulus size in bits.
            keyPairGenerator.initialize(PUBLIC_KEY_SIZE_RSA);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires every platform to support RSA key pair generation, so this only
            // happens on a non-conforming runtime.
            throw new IllegalStateException("Failed to generate RSA key pair.", e);
        }
    }
}
