/*
 * Ends a device user's session and sends the browser on with a redirect. logout posts a logout
 * event while the username is still readable, invalidates the HTTP session, runs the
 * device-specific deviceLogout hook, then takes the redirect from the overridable response() hook
 * and adds any error code to its Location. The order matters, because the username is lost once
 * the session is invalidated.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller that handles clearing of user session
 */
public abstract class LogoutController extends DeviceController {

    /**
     * The deviceId path segment is bound by logout and validated by the DeviceId annotation.
     */
    public static final String LOGOUT_MAPPING_URI = "/{deviceId}/logout";

    public static final String PAGE_PATH = LOGOUT_MAPPING_URI.replace("{deviceId}", "*");

    private static final Logger logger = LoggerFactory.getLogger(LogoutController.class);

    /**
     * A relative target, so a browser at /5/logout resolves it to /5/login.
     */
    protected static final String LOGIN_REDIRECT = "login";

    /**
     * @param extDeviceAPI   - API to external functions.
     * @param resources      - the string resources
     * @param style          - the style elements to place on the page
     * @param messageSource  - Common message source
     * @param userSession    - the session representing a single user.
     * @param eventBus       - central event bus for posting events
     * @param resourceConfig - the resource configuration
     */
    protected LogoutController(final ExtDeviceAPI extDeviceAPI,
                               final DeviceResources resources,
                               final DeviceStyle style,
                               final MessageSource messageSource,
                               final UserSession userSession,
                               final EventBus eventBus,
                               final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Accepts GET and POST so that both links and form submissions can log out.
     */
    @RequestMapping(path = LOGOUT_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public ResponseEntity<Void> logout(@PathVariable("deviceId") @DeviceId final long deviceId,
                                       final HttpSession session,
                                       @ModelAttribute("errorCode") @Nullable final String errorCode,
                                       @RequestParam(name = "source", defaultValue = "unknown") final String source,
                                       @RequestHeader(value = "Referer", required = false) String referer,
                                       final RedirectAttributes redirectAttributes) {
        // The source parameter defaults to "unknown" and referer may be null, so both always have
        // a value to log.
        logger.debug("Logging out on device {} with error code '{}' from source '{}' and referer '{}'",
                deviceId, errorCode, source, referer);

        // Need to get the user before logging out to post the UserLogoutEvent
        Optional.ofNullable(userSession.getUsername())
                .ifPresent(username -> eventBus.post(new UserLogoutEvent(deviceId, username)));

        // Clear user session
        session.invalidate();

        // Do any device specific logout
        deviceLogout(deviceId);

        // Append errorCode to redirect
        if (StringUtils.isNotBlank(errorCode)) {
            // Only a non-blank error code is recorded, so whitespace-only codes are dropped.
            redirectAttributes.addAttribute("error", errorCode);
        }

        // The Location is rewritten only when the response has one and an error code is present;
        // other responses, such as one with no Location, are returned unchanged.
        ResponseEntity<Void> response = response();
        URI location = response.getHeaders().getLocation();
        if (StringUtils.isNotBlank(errorCode) && location != null) {
            HttpHeaders headers = new HttpHeaders();
            headers.putAll(response.getHeaders());
            // The code is expanded into a URI template variable after encode(), so reserved
            // characters are escaped; for example Location "login" with code "bad code" becomes
            // "login?error=bad%20code".
            headers.setLocation(UriComponentsBuilder.fromUri(location).queryParam("error", "{error}")
                    .encode().buildAndExpand(errorCode).toUri());
            // The rebuilt entity copies every original header and keeps the original status code,
            // so a subclass's status survives.
            response = new ResponseEntity<>(headers, response.getStatusCode());
        }
        logger.debug("Using logout response entity: {}", response);
        return response;
    }

    /**
     * Runs after the session is invalidated, so an override cannot read session state through it.
     */
    protected void deviceLogout(final long deviceId) {
        // No op
    }

    /**
     * Subclasses may override this to return a different status or location; the error code is
     * still added to whatever Location they set.
     */
    protected ResponseEntity<Void> response() {
        // Return Found (302) and location
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(LOGIN_REDIRECT)).build();
    }

}
