/*
 * Exposes one JSON POST endpoint that starts a session. The request body is validated into
 * VendorCredentials and passed to EmbeddedSessionService.createSession, and the returned id goes
 * back as a one-entry {"sessionId": ...} object with status 201.
 */
package com.brarorex.device.api.controller.session;

import com.brarorex.server.lang.device.session.EmbeddedSessionService;
import com.brarorex.server.lang.device.session.VendorCredentials;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The path prefix accepts only versions 1.0.0 through 1.7.0, because the regex allows a single
 * digit 0 to 7 between "1." and ".0"; for example 1.3.0 matches but 1.8.0 and 2.0.0 do not.
 */
@RestController
@RequestMapping("/{version:1\\.[0-7]\\.0}/session")
public class DeviceApiSessionController {

  private final EmbeddedSessionService embeddedSessionService;

  @Autowired
  DeviceApiSessionController(final EmbeddedSessionService embeddedSessionService) {
    this.embeddedSessionService = embeddedSessionService;
  }

  @PostMapping(value = "/begin", consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> begin(@Valid @RequestBody VendorCredentials credentials) {
    String sessionId = embeddedSessionService.createSession(credentials);

    Map<String, String> responseBody = Collections.singletonMap("sessionId", sessionId);

    return new ResponseEntity<>(responseBody, HttpStatus.CREATED);
  }

}
