/*
 * Answers HP OXPd authentication agent callbacks from devices. Each callback names its device
 * through a server context ID that is parsed with the "atn" service name and looked up through
 * ExtDeviceAPI. The pre-prompt step rejects devices that are not ready and records the context ID
 * in the shared HpAuthenticationState. On fast-swipe or kiosk devices that already hold stored
 * user auth info it succeeds at once; otherwise it continues to the login page. The post-prompt
 * step reads the auth info stored for the device after the login page. It cancels when there is
 * none and otherwise succeeds with the user info, login token and the device's email overrides.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.Messages;

import com.hp.www.schemas.imaging.OXPd.common.EmailAddressWithDisplayName;
import com.hp.www.schemas.imaging.OXPd.common.EmailAddressesWithDisplayNames;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticationType;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserOverrides;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserPreferences;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.AuthenticationInfo;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResultCode;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResultCode;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.UserDetails;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the HP.OXPd.IAuthenticationAgent.
 * <p>
 * The OXP Authentication Agent implementation is not stateless and can host multiple end-points. For that reason, the
 * implementation needs to coordinate the order of GetPrePromptResult and GetPostPromptResult operations based on the
 * end-point.
 * <p>
 * The state between prePrompt and postPrompt is kept per device in the {@link HpAuthenticationState}.
 */
public abstract class HpOxpAuthenticationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAuthenticationAgentService.class);

    /**
     * Shared with the admin client. It holds the per-device context ID and the auth info that the
     * pre-prompt and post-prompt steps read.
     */
    protected final HpAuthenticationState authState;
    private final ExtDeviceAPI extDeviceAPI;

    /**
     * Upper limit on the length of the display name, home folder path and email address sent to
     * the device.
     */
    private static final int VALID_MAX_LEN = 255;
    /**
     * User name used when no user name is known, for example in the placeholder info of CONTINUED
     * and FAILED results.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * Message key resolved through Messages in the device's requested language when the device is
     * not ready.
     */
    private static final String LOGIN_FAILED_MESSAGE = "hp-oxpd.login.error.integration-failed";

    public HpOxpAuthenticationAgentService(HpAuthenticationState authState, ExtDeviceAPI extDeviceAPI) {
        this.authState = authState;
        this.extDeviceAPI = extDeviceAPI;
    }

    protected PrePromptResult getPrePromptResult(
            final String authenticationContextId,
            final String languageCode,
            final String serverContextId) {
        logger.debug("getPrePromptResult for authContextId={} languageCode={} serverContextId={} ",
                authenticationContextId, languageCode, serverContextId);
        // The server context ID was built at registration from "atn" and the device ID, and from()
        // recovers that ID. A device that cannot be found raises IllegalArgumentException out of
        // this callback.
        long deviceId = HpServerContextId.from(serverContextId, HpOxpAuthenticationAdminClient.AUTHENTICATION_SERVICE_NAME).deviceId;
        // Get the full device data from external service
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                                               .orElseThrow(() -> new IllegalArgumentException(
                                                       "Device " + deviceId + " not found"));

        // A device that is not ready gets FAILED with a localized message and no auth info. The
        // context ID is not recorded in that case.
        if (!device.isDeviceReadyToLogin()) {
            logger.debug("Login failed as the device is not ready, deviceId: {}", deviceId);
            return new PrePromptResult(
                    PrePromptResultCode.FAILED, null, Messages.getString(HpMessagesPackage.class,
                    Locale.forLanguageTag(languageCode), LOGIN_FAILED_MESSAGE)
            );
        }

        // Remember the authenticationContextId for this device
        authState.setAuthContextIdPerDevice(deviceId, authenticationContextId);

        // Placeholder info with user "unknown", a fixed token string and no overrides. It is
        // attached to the CONTINUED result and to the FAILED result from the catch below.
        AuthenticationInfo dummyAuthInfo = createAuthenticationInfo(
                createAuthenticatedUserInfo(null, null),
                "Opaque Authentication Token",
                languageCode,
                null); // for dummy so no email override settings required

        // For convenience, we also allow for cards to authorize immediately.
        if (device.isFastSwipeLoginFlow() || device.isKioskModeEnabled()) {
            // Only the stored-info lookup and building the info are guarded. Any exception turns
            // into FAILED with a generic message instead of escaping the callback.
            try {
                Optional<HpAuthInfo> storedAuthInfo = authState.getAuthInfoPerDevice(deviceId);
                // With no stored info, control falls through to CONTINUED, so the device goes on
                // to show the login page.
                if (storedAuthInfo.isPresent()) {
                    logger.debug("getPrePromptResult Login success for deviceId: {}", deviceId);
                    // Building the info also looks the device up again for its email overrides,
                    // and this lookup can throw into the catch.
                    AuthenticationInfo authInfo = createAuthenticationInfo(languageCode, storedAuthInfo.get(), serverContextId);
                    return new PrePromptResult(PrePromptResultCode.SUCCEEDED, authInfo, null);
                }
            } catch (Exception e) {
                logger.error("PostPromptResult exception for serverContextId = {}", serverContextId, e);
                String failureMessage = "Something went wrong, Please try again to login.";
                return new PrePromptResult(PrePromptResultCode.FAILED, dummyAuthInfo, failureMessage);
            }
        }

        logger.debug("getPrePromptResult Login continued for deviceId: {}", deviceId);

        // CONTINUED makes the device show the login page registered as the user prompt target, and
        // the post-prompt step comes after it.
        return new PrePromptResult(PrePromptResultCode.CONTINUED, dummyAuthInfo, null);
    }

    /*
     * Invoked by the OXP client (Printer) on sign out. Tells the device that the logout has completed.
     */
    protected void signOutNotification(String authenticationContextId, String serverContextId) {
        logger.debug(
                "signOutNotification for authContextId={} serverContextId={}",
                authenticationContextId, serverContextId);
        // Same parsing and lookup as in the pre-prompt step. Nothing here is caught, so a missing
        // device raises out of the callback before logoutCompleted runs.
        long deviceId = HpServerContextId.from(serverContextId, HpOxpAuthenticationAdminClient.AUTHENTICATION_SERVICE_NAME).deviceId;
        // Get the full device data from external service
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                                               .orElseThrow(() -> new IllegalArgumentException(
                                                       "Device " + deviceId + " not found"));
        device.logoutCompleted();
    }

    protected PostPromptResult getPostPromptResult(
            String authenticationContextId,
            String languageCode,
            String serverContextId) {
        logger.debug(
                "getPostPromptResult for authContextId={} languageCode={} serverContextId={}",
                authenticationContextId, languageCode, serverContextId);

        // Errors in the lookup and info building become a FAILED result. The catch block does not
        // look the device up again, so no email override settings are applied there.
        try {

            // The parsing sits inside the try, so a failure to parse the context ID also ends as
            // FAILED.
            long deviceId = HpServerContextId.from(serverContextId, HpOxpAuthenticationAdminClient.AUTHENTICATION_SERVICE_NAME).deviceId;

            // Retrieve user from getAuthInfoPerDevice here
            Optional<HpAuthInfo> storedAuthInfo = authState.getAuthInfoPerDevice(deviceId);

            // An empty result is treated as the user leaving the login page without signing in.
            // All stored state for the device is cleared and the prompt is cancelled.
            if (storedAuthInfo.isEmpty()) {
                logger.debug("Back was pressed from login page for serverContextId = {}", serverContextId);
                authState.clear(deviceId);
                return new PostPromptResult(PostPromptResultCode.CANCELED, null, null);
            }

            // On success the stored info is read but not cleared here.
            AuthenticationInfo authInfo =
                    createAuthenticationInfo(languageCode, storedAuthInfo.get(), serverContextId);
            return new PostPromptResult(PostPromptResultCode.SUCCEEDED, authInfo, null);
        } catch (Exception e) {
            logger.error("PostPromptResult exception for serverContextId = {}", serverContextId, e);
            // Same placeholder info as in the pre-prompt step, so a FAILED result still carries
            // user "unknown" and a fixed token.
            AuthenticationInfo authenticationInfo =
                    createAuthenticationInfo(
                            createAuthenticatedUserInfo(null, null),
                            "Opaque Authentication Token",
                            languageCode,
                            null); // no device lookup here, as it may be what failed

            String failureMessage = "Something went wrong, Please try again to login.";
            return new PostPromptResult(PostPromptResultCode.FAILED, authenticationInfo, failureMessage);
        }

    }


    /**
     * Optional.of needs a non-null authInfo; both callers pass the value of a present Optional.
     * Each map step yields null when that field is null, and a null user name later becomes
     * "unknown".
     */
    private AuthenticationInfo createAuthenticationInfo(
            final String languageCode,
            final HpAuthInfo authInfo,
            final String serverContextId) {
        Optional<HpAuthInfo> optionalAuthInfo = Optional.of(authInfo);
        String username = optionalAuthInfo.map(a -> a.username).orElse(null);
        UserDetails userDetails = optionalAuthInfo.map(a -> a.userDetails).orElse(null);
        String loginToken = optionalAuthInfo.map(a -> a.loginToken).orElse(null);

        // The email chosen for the user info is also passed to the device, which uses it to build
        // the override addresses.
        AuthenticatedUserInfo userInfo = createAuthenticatedUserInfo(username, userDetails);
        return createAuthenticationInfo(
                userInfo,
                loginToken,
                languageCode,
                getOverrideEmailInfo(serverContextId, userInfo.getEmailAddress()));
    }

    /**
     * A null username becomes "unknown" and fills both name fields. The display name falls back to
     * that name, while the home folder and email fall back to null. Example: null username and
     * null details give name "unknown", display name "unknown", home folder null, email null.
     */
    AuthenticatedUserInfo createAuthenticatedUserInfo(
            final String username,
            final BasicUserDetails userDetails) {
        String validatedUserName = username == null ? UNKNOWN : username;

        String displayName = createUserProperty(userDetails, BasicUserDetails::getFullName, validatedUserName, VALID_MAX_LEN);
        String homeFolderPath = createUserProperty(userDetails, BasicUserDetails::getHomeDirectory, null, VALID_MAX_LEN);
        String emailAddress = createUserProperty(userDetails, BasicUserDetails::getEmailAddress, null, VALID_MAX_LEN);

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
                null
        );
    }

    /**
     * Creates a user property or the default if not set, truncated to the max length
     */
    String createUserProperty(
            final BasicUserDetails userDetails,
            final Function<BasicUserDetails, String> property,
            final String defaultValue,
            int maxLen) {
        // Example: a 300-character full name is cut to its first 255 characters, while a null
        // default stays null.
        String data = nonNullUserProperty(userDetails, property, defaultValue);
        return truncateIfRequired(data, maxLen);
    }

    /**
     * If the UserDetails object, or the property within the UserDetails object are empty, NULL, or not defined
     * return a default value. If the value exists return that.
     *
     * @param userDetails associated user
     * @param property    the property to retrieve
     * @param defaultValue value if property not defined
     * @return value from property or the default value
     */
    String nonNullUserProperty(
            final BasicUserDetails userDetails,
            final Function<BasicUserDetails, String> property,
            final String defaultValue) {
        // A null details object, a null property value or an empty string gives the default. A
        // blank string such as " " is not empty and is kept. Example: full name "" with default
        // "jsmith" gives "jsmith".
        return Optional.ofNullable(userDetails)
                       .map(property)
                       .filter(s -> !s.isEmpty())
                       .orElse(defaultValue);
    }

    String truncateIfRequired(String data, int maxLen) {
        // Null passes through unchanged. A longer string keeps its first maxLen characters.
        return data != null && data.length() > maxLen ? data.substring(0, maxLen) : data;
    }

    AuthenticationInfo createAuthenticationInfo(
            final AuthenticatedUserInfo userInfo,
            final String loginToken,
            final String languageCode,
            @Nullable HpUserEmailOverrides overrideEmailInfo) {

        final String userEmail = userInfo.getEmailAddress();
        EmailAddressesWithDisplayNames to = null;
        if (StringUtils.isNotBlank(userEmail)) {
            EmailAddressWithDisplayName emailAddressWithDisplayName = new EmailAddressWithDisplayName(
                    userEmail, userInfo.getDisplayName());
            List<EmailAddressWithDisplayName> toList = Collections.singletonList(emailAddressWithDisplayName);
            to = new EmailAddressesWithDisplayNames(toList);

        }

        // A missing override set is replaced by one with all fields null, so the getters below do
        // not hit a null object and the device gets no overrides.
        if (overrideEmailInfo == null) {
            overrideEmailInfo = new HpUserEmailOverrides(null, null, null, null,
                    null, null);
        }

        UserOverrides userOverrides = new UserOverrides(
                null,
                null,
                overrideEmailInfo.getFrom(),
                overrideEmailInfo.getTo(),
                overrideEmailInfo.getCc(),
                overrideEmailInfo.getBcc(),
                overrideEmailInfo.getSubject(),
                overrideEmailInfo.getMessage());

        // Only the language code is set as a preference, taken from the language the device sent
        // with the callback.
        UserPreferences userPreferences = new UserPreferences(null, languageCode);

        // The user info, the login token, the preferences and the overrides are the only values
        // passed; all other fields are null.
        return new AuthenticationInfo(userInfo, null, loginToken, null, userPreferences, userOverrides);
    }

    private HpUserEmailOverrides getOverrideEmailInfo(final String serverContextId, final String userEmail) {
        // The device is looked up anew for each call. A missing device raises
        // IllegalArgumentException, which both callers catch inside their try blocks.
        long deviceId = HpServerContextId.from(serverContextId, HpOxpAuthenticationAdminClient.AUTHENTICATION_SERVICE_NAME).deviceId;
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                                               .orElseThrow(
                                                       () -> new IllegalArgumentException("Device "
                                                               + deviceId
                                                               + " not found")
                                               );

        // Subject and message are the device's settings alone. The To, From, CC and BCC values are
        // computed by the device from the user's email, which may be null.
        return new HpUserEmailOverrides(
                device.getOverrideEmailSubject(),
                device.getOverrideEmailMessage(),
                device.getOverrideEmailToAddresses(userEmail),
                device.getOverrideEmailFromAddress(userEmail),
                device.getOverrideEmailCCAddresses(userEmail),
                device.getOverrideEmailBCCAddresses(userEmail));
    }
}
