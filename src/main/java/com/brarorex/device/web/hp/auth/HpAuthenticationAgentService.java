/*
 * Answers the device's OXPd authentication agent SOAP calls for a login flow whose per-device
 * state lives in HpAuthenticationState. getPrePromptResult records the device's authentication
 * context id and always sends the device on to the login prompt with placeholder user info.
 * getPostPromptResult later reads the HpAuthInfo stored for that device and returns SUCCEEDED with
 * it, or CANCELED when none is stored. Both build their reply through createAuthenticatedUserInfo
 * and createAuthenticationInfo, which default and truncate user fields. Every call takes the
 * device id from serverContextId with the "atn" tag, and signOutNotification uses it to tell the
 * matching HpOxpdExtDevice that logout completed.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.NetworkUtils;

import com.hp.www.schemas.imaging.OXPd.common.EmailAddressWithDisplayName;
import com.hp.www.schemas.imaging.OXPd.common.EmailAddressesWithDisplayNames;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticationType;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserOverrides;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserPreferences;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.AuthenticationInfo;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.IAuthenticationAgentService;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResultCode;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResultCode;
import com.brarorex.device.web.hp.HpOxpdExtDevice;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.UserDetails;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.BindingType;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the SOAP interface {@link IAuthenticationAgentService}.
 */

@Service
@WebService(
        targetNamespace =  "http://www.hp.com/schemas/imaging/OXPd/service/authenticationagent/2013/03/01",
        endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.authenticationagent.IAuthenticationAgentService")
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HpAuthenticationAgentService
        implements IAuthenticationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpAuthenticationAgentService.class);

    /**
     * Shared per-device state: the pre-prompt call writes the context id here, and the post-prompt
     * call reads the stored login result and clears the device's entry on cancel.
     */
    private final HpAuthenticationState authState;
    private final ExtDeviceAPI extDeviceAPI;
    /**
     * Injected by the container through setWsContext; getServletRequest reads the current request
     * from it, so it must be set before any SOAP method runs.
     */
    private WebServiceContext wsContext;

    /**
     * Upper bound on the length of the display name, home folder and email sent to the device;
     * truncateIfRequired cuts anything longer.
     */
    private static final int VALID_MAX_LEN = 255;
    private static final String UNKNOWN = "unknown";

    @Autowired
    public HpAuthenticationAgentService(final HpAuthenticationState authState,
                                        final ExtDeviceAPI extDeviceAPI) {

        this.authState = authState;
        this.extDeviceAPI = extDeviceAPI;

        // Sets a JVM-wide system property, so it affects every JAX-WS endpoint in the process, not
        // only this one; it runs in the constructor so it is in place before the first request.
        configureEndpoint();

        logger.debug("HP (FutureSmart 4+) IAuthenticationAgentService endpoint initialized");
    }

    @Resource
    public final void setWsContext(final WebServiceContext wsContext) {
        this.wsContext = wsContext;
    }

    private void configureEndpoint() {
        // Ensure meaningful SOAP error messages even if stack-traces scarce.
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");

        // Ensure that any HTTPS calls made will trust all certificates
        // and disable the hostname checker.
        NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors();
    }

    private HttpServletRequest getServletRequest() {
        MessageContext msgCtx = wsContext.getMessageContext();
        return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
    }

    /**
     * Returns the id of the existing HTTP session, or null when the request has none;
     * getSession(false) keeps the logging from creating a session.
     */
    String getSessionId() {
        return Optional
                .ofNullable(getServletRequest().getSession(false))
                .map(HttpSession::getId)
                .orElse(null);
    }

    @Override
    public PrePromptResult getPrePromptResult(final String authenticationContextId,
                                              final String languageCode,
                                              final String serverContextId) {

        logger.debug("getPrePromptResult for authContextId={} languageCode={} serverContextId={} sessionId={}",
                     authenticationContextId, languageCode, serverContextId, getSessionId());

        // No user is known yet, so the info carries "unknown" as username and display name and no
        // email, which also leaves the To override empty.
        AuthenticatedUserInfo userInfo = createAuthenticatedUserInfo(null, null);
        AuthenticationInfo authInfo = createAuthenticationInfo(userInfo, "Opaque Authentication Token");

        // Parses the device id from serverContextId using the authentication tag "atn"; the
        // authorization service uses "atz" instead.
        long deviceId = HpServerContextId.from(serverContextId, "atn").deviceId;

        // Stores the context id under this device id in the shared state before replying.
        authState.setAuthContextIdPerDevice(deviceId, authenticationContextId);
        logger.trace("getPrePromptResult Login continued");
        // CONTINUED tells the device to go on to the login prompt; the result carries the
        // placeholder token and no message.
        return new PrePromptResult(PrePromptResultCode.CONTINUED, authInfo, null);
    }

    @Override
    public void signOutNotification(final String authenticationContextId,
                                    final String serverContextId) {

        logger.debug("signOutNotification for authContextId={} serverContextId={} sessionId={}",
                authenticationContextId, serverContextId, getSessionId());

        long deviceId = HpServerContextId.from(serverContextId, "atn").deviceId;

        // An unknown device id ends in IllegalArgumentException, which is not caught here and
        // reaches the SOAP caller.
        HpOxpdExtDevice device = extDeviceAPI
                .findDevice(deviceId, HpOxpdExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        device.logoutCompleted();
    }

    @SuppressWarnings({"ConstantConditions"}) // for code clarity
    @Override
    public PostPromptResult getPostPromptResult(final String authenticationContextId,
                                                final String languageCode,
                                                final String serverContextId) {

        logger.debug("getPostPromptResult for authContextId={} languageCode={} serverContextId={} sessionId={}",
                authenticationContextId, languageCode, serverContextId, getSessionId());

        try {
            // The parse sits inside the try, so a malformed serverContextId produces a FAILED
            // result rather than a SOAP fault.
            long deviceId = HpServerContextId.from(serverContextId, "atn").deviceId;

            Optional<HpAuthInfo> storedAuthInfo = authState.getAuthInfoPerDevice(deviceId);

            // An absent entry is read as the user leaving the login page without logging in, so
            // the device's state is cleared and CANCELED is returned.
            if (!storedAuthInfo.isPresent()) {
                logger.debug("Back was pressed from login page for serverContextId = {}", serverContextId);
                authState.clear(deviceId);
                return new PostPromptResult(PostPromptResultCode.CANCELED, null, null);
            }

            // Fields of a present HpAuthInfo may still be null; a null username becomes "unknown"
            // in createAuthenticatedUserInfo.
            String username = storedAuthInfo.map(info -> info.username).orElse(null);
            UserDetails userDetails = storedAuthInfo.map(info -> info.userDetails).orElse(null);
            String loginToken = storedAuthInfo.map(info -> info.loginToken).orElse(null);

            AuthenticatedUserInfo userInfo = createAuthenticatedUserInfo(username, userDetails);
            AuthenticationInfo authInfo = createAuthenticationInfo(userInfo, loginToken);

            return new PostPromptResult(PostPromptResultCode.SUCCEEDED, authInfo, null);
        } catch (Exception e) {
            // Any exception, from parsing, state lookup or building the reply, is logged and
            // turned into FAILED with placeholder user info and a fixed retry message.
            logger.error("PostPromptResult exception for serverContextId = {}", serverContextId, e);

            AuthenticationInfo authenticationInfo =
                    createAuthenticationInfo(createAuthenticatedUserInfo(null, null), "Opaque Authentication Token");

            String failureMessage = "Something went wrong, Please try again to login.";
            return new PostPromptResult(PostPromptResultCode.FAILED, authenticationInfo, failureMessage);
        }
    }

    AuthenticatedUserInfo createAuthenticatedUserInfo(final String username, final BasicUserDetails userDetails) {
        // force the username here to be a sensible value and also provide a display name that is not null,
        // even though it could equal "unknown".
        final String validatedUserName = username != null ? username : UNKNOWN;
        // A null or empty full name falls back to the username. For example, a null username with
        // full name "" gives both username and display name "unknown".
        final String displayName = createUserProperty(userDetails,
                                                      BasicUserDetails::getFullName,
                                                      validatedUserName,
                                                      VALID_MAX_LEN);
        // Home folder and email have no default, so missing or empty values stay null.
        final String homeFolderPath = createUserProperty(userDetails,
                                                         BasicUserDetails::getHomeDirectory,
                                                         null,
                                                         VALID_MAX_LEN);
        final String emailAddress = createUserProperty(userDetails,
                                                       BasicUserDetails::getEmailAddress,
                                                       null,
                                                       VALID_MAX_LEN);

        return new AuthenticatedUserInfo(
                AuthenticationType.OTHER,
                validatedUserName,
                validatedUserName,
                displayName,
                null,
                null,
                null,
                null,
                homeFolderPath,
                null,
                null,
                null,
                emailAddress,
                null,
                null);
    }

    String createUserProperty(final BasicUserDetails userDetails,
                              final Function<BasicUserDetails, String> property,
                              final String defaultValue,
                              final int maxLen) {
        // The default is applied before truncation, so a default longer than maxLen is cut as
        // well.
        String data = nonNullUserProperty(userDetails, property, defaultValue);
        return truncateIfRequired(data, maxLen);
    }

    String nonNullUserProperty(final BasicUserDetails userDetails,
                               final Function<BasicUserDetails, String> property,
                               final String defaultValue) {
        // Null details, a null property value and an empty string all yield defaultValue; a
        // whitespace-only value such as " " is kept as it is.
        return Optional.ofNullable(userDetails)
                .map(property)
                .filter(s -> !s.isEmpty())
                .orElse(defaultValue);
    }

    String truncateIfRequired(final String data, final int maxLen) {
        // Null passes through unchanged. For example, a 300-character name with maxLen 255 keeps
        // characters 0 to 254.
        return data != null && data.length() > maxLen ? data.substring(0, maxLen) : data;
    }

    AuthenticationInfo createAuthenticationInfo(final AuthenticatedUserInfo userInfo, final String loginToken) {
        // pre-fill the 'to' address with the user's email, if there is one.
        String userEmail = userInfo.getEmailAddress();
        EmailAddressesWithDisplayNames to = null;
        // A null, empty or whitespace-only email leaves the To override null, so no address is
        // prefilled.
        if (StringUtils.isNotBlank(userEmail)) {
            EmailAddressWithDisplayName emailAddressWithDisplayName =
                    new EmailAddressWithDisplayName(userEmail, userInfo.getDisplayName());
            List<EmailAddressWithDisplayName> toList = Collections.singletonList(emailAddressWithDisplayName);
            to = new EmailAddressesWithDisplayNames(toList);
        }
        UserOverrides userOverrides = new UserOverrides(null, null, null, to, null, null, "", "");
        // Preferences always report "en-US", whatever languageCode the request carried.
        UserPreferences userPreferences = new UserPreferences(null, "en-US");
        return new AuthenticationInfo(userInfo, null, loginToken, null, userPreferences, userOverrides);
    }
}
