/*
 * Declares the resource server's chain as a bean. Spring Security serves each request with the
 * first chain whose security matcher matches it. The JwtDecoder parameter is injected from the
 * application context, so bearer tokens are checked with that decoder bean and not with one built
 * here.
 */
package com.brarorex.device.api.config.auth;

import com.brarorex.device.api.ApiConstants;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;

/**
 * Spring Security for version 2 of the Device API. {@code @EnableWebSecurity} provides the bean
 * "springSecurityFilterChain" that DeviceApiInitializer's filter proxy delegates to. It holds two
 * chains: the authorization server's (AuthorizationServerConfiguration) for the OAuth endpoints, and
 * the resource server's below for every other version 2 path, which needs a bearer token signed by
 * that authorization server. The API listing stays open.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration {

    @Bean
    public SecurityFilterChain resourceServerSecurityFilterChain(final HttpSecurity http, final JwtDecoder jwtDecoder)
            throws Exception {
        // One builder yields the three path matchers used below. Inside this chain, the listing
        // path is open without a token and every other request needs a JWT that the injected
        // decoder accepts; a missing or rejected token gets the resource server's 401 response.
        final PathPatternRequestMatcher.Builder paths = PathPatternRequestMatcher.withDefaults();

        // The OAuth paths are left out, so this chain never takes a token request from the
        // authorization server's chain, whichever of the two comes first.
        http.securityMatcher(new AndRequestMatcher(
                        paths.matcher(ApiConstants.OAUTH_RESOURCE_SECURE_PATH),
                        new NegatedRequestMatcher(paths.matcher(ApiConstants.OAUTH_SECURITY_OAUTH_PATH))))
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers(paths.matcher(ApiConstants.OAUTH_SECURITY_IGNORE_PATH)).permitAll()
                        .anyRequest().authenticated())
                .oauth2ResourceServer(resourceServer -> resourceServer.jwt(jwt -> jwt.decoder(jwtDecoder)))
                // Clients send their token with every request; no session or cookie is involved.
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(AbstractHttpConfigurer::disable);

        // build() turns the settings above into this chain. HttpSecurity is supplied as a new
        // instance for each bean method, so none of these settings reach the authorization
        // server's chain.
        return http.build();
    }
}
