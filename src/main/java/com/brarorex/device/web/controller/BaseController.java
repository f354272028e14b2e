/*
 * Spring MVC base class for the device web controllers. Its @ModelAttribute methods fill the
 * shared template model for each request of a subclass: language, script and style sources, logos,
 * inactivity timeout and user agent. Most of these come from DeviceResources and DeviceStyle,
 * keyed by the device id that DeviceResources extracts from the request. The @ExceptionHandler
 * methods turn failures into a redirect or an error page. Error pages are built by
 * prepareModelForErrorMessagePage, which calls prepareModelForMessagePage to add the same
 * attributes again, each wrapped in safely so that one failing lookup leaves null instead of
 * breaking the page.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.util.ApplicationInfo;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.security.SecurityTokenException;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.metadata.ConstraintDescriptor;
import jakarta.ws.rs.WebApplicationException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.security.auth.login.CredentialNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;

public abstract class BaseController {
    private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

    /**
     * Fallback inactivity timeout in seconds, returned when the request has no valid device id or
     * the per-device lookup throws.
     */
    static final int SESSION_TIMEOUT_SECS = 1800; // 30 mins

    protected static final String DEVICE_ID_URI = "/{deviceId}/";

    static final String INACTIVITY_TIMEOUT_ATTR = "inactivityTimeout";
    public static final String LOGO_SOURCE_ATTR = "logoSource";
    private static final String SMALL_LOGO_SOURCE_ATTR = "smallLogoSource";
    private static final String MESSAGE_ATTR = "message";
    public static final String ERROR_MESSAGE_ATTR = "errorMessage";
    public static final String ERROR_MESSAGE_KEY_PARAM = "error-message-key";
    static final String SHOW_UI_REFRESH_BUTTON = "showRefreshButton";
    static final String SHOW_BACK_BUTTON = "showBackButton";
    static final String BACK_BUTTON_URL = "backButtonUrl";
    static final String EXCEPTION_MESSAGE_KEY_SUFFIX = "unsupported-format";

    private static final String USER_LANG_ATTR = "lang";
    private static final String URL_ATTR = "url";
    private static final String USER_SESSION_ATTR = "userSession";
    private static final String APPLICATION_INFO_ATTR = "applicationInfo";
    private static final String APPLICATION_NAME_ATTR = "applicationName";
    private static final String BASE_DEVICE_URL_ATTR = "baseDeviceURL";
    public static final String STYLE_SOURCE_ATTR = "styleSources";
    public static final String USE_MODERN_UI_ATTR = "useModernUi";
    private static final String SCRIPT_SOURCE_ATTR = "scriptSources";
    private static final String SCRIPT_VARIABLES_ATTR = "scriptVariables";
    private static final String LINE_SEPARATOR_ATTR = "lineSeparator";
    private static final String APP_ICON_SOURCE_ATTR = "appIconSource";
    protected static final String HIDE_LOGOUT_BUTTON_ATTR = "hideLogoutButton";
    static final String STACK_TRACE_ATTR = "stackTrace";
    static final String EXCEPTION_ATTR = "exception";
    public static final String EXPECTED_USER_AGENT_ATTR = "expectedUserAgent";
    public static final String USER_AGENT_ATTR = "userAgent";
    public static final String SHOW_HOME_BUTTON_ATTR = "showHomeButton";

    /**
     * Both this prefix and the string below must appear in the cause message for
     * isSiteServerDisabledException to match.
     */
    private static final String PRIMARY_SERVER_CONNECTION_FORBIDDEN_ERROR_PREFIX = "Primary server responded to command";
    private static final String PRIMARY_SERVER_CONNECTION_FORBIDDEN_ERROR_STRING = "returned a response status of 403 Forbidden";

    /**
     * Collaborators and the session are protected so subclasses share the same instances that the
     * model methods use.
     */
    protected final ExtDeviceAPI extDeviceAPI;
    protected final DeviceResources resources;
    protected final DeviceStyle style;
    protected final MessageSource messageSource;
    protected final UserSession userSession;
    protected final EventBus eventBus;

    /**
     * Read once at construction; when true, getApplicationInfo also exposes the server network
     * address.
     */
    private final boolean devProfile;

    protected BaseController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        this.extDeviceAPI = extDeviceAPI;
        this.resources = resources;
        this.style = style;
        this.messageSource = messageSource;
        this.userSession = userSession;
        this.eventBus = eventBus;
        devProfile = resourceConfig.isDevProfile();
    }

    /**
     * Returns the supplier's value, or null after logging at debug level if it throws any
     * Exception, so that building an error page cannot itself fail on one bad attribute.
     */
    @Nullable
    private static <T> T safely(final Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            logger.debug("Error when getting value: {}", e, e);
            return null;
        }
    }

    /**
     * The locale is resolved by Spring for the request and rendered as a BCP 47 tag, for example
     * "en-US".
     */
    @ModelAttribute(USER_LANG_ATTR)
    public String getUserLang(final Locale locale) {
        return locale.toLanguageTag();
    }

    @ModelAttribute(LINE_SEPARATOR_ATTR)
    public String getLineSeparator() {
        return System.lineSeparator();
    }

    /**
     * Produces name, a space and version, for example "App 1.2"; in the dev profile " @ " and the
     * server address are appended.
     */
    @ModelAttribute(APPLICATION_INFO_ATTR)
    public String getApplicationInfo() {
        String info = ApplicationInfo.getInstance().getApplicationName() + ' ' +
                ApplicationInfo.getInstance().getVersion();
        if (devProfile) {
            info += " @ " + extDeviceAPI.getServerNetworkAddress();
        }
        return info;
    }

    @ModelAttribute(APPLICATION_NAME_ATTR)
    public String getApplicationName() {
        return ApplicationInfo.getInstance().getApplicationName();
    }

    @ModelAttribute(SCRIPT_SOURCE_ATTR)
    public List<String> getScriptSources(final HttpServletRequest request) {
        return resources.getJavaScriptSources(request);
    }

    @ModelAttribute(SCRIPT_VARIABLES_ATTR)
    public Map<String, Object> getScriptVariables(final HttpServletRequest request) {
        return resources.getJavaScriptVariables(request);
    }

    /**
     * deviceId starts at -1 so the debug log has a value if extraction itself throws; an invalid
     * id and any exception both give 1800.
     */
    @ModelAttribute(INACTIVITY_TIMEOUT_ATTR)
    public int getInactivityTimeout(final HttpServletRequest request) {
        var deviceId = -1L;
        try {
            deviceId = resources.extractDeviceId(request);
            return Device.isValidDeviceId(deviceId) ? style.getInactivityTimeout(deviceId) : SESSION_TIMEOUT_SECS;
        } catch (Exception e) {
            logger.debug("Could not detect inactivity timeout for {}, error: {}",
                    deviceId, e.getMessage());
            return SESSION_TIMEOUT_SECS;
        }
    }

    @ModelAttribute(BASE_DEVICE_URL_ATTR)
    public String getBaseDeviceUrl(final HttpServletRequest request) {
        return resources.uriOfDevice(request);
    }

    /**
     * Uses per-device sources for a valid id and global defaults for an invalid id or on any
     * exception, so the page always gets some styling.
     */
    @ModelAttribute(STYLE_SOURCE_ATTR)
    public List<String> getStyleSources(final HttpServletRequest request) {
        var deviceId = -1L;

        try {
            deviceId = resources.extractDeviceId(request);
            if (Device.isValidDeviceId(deviceId)) {
                return style.getStyleSources(deviceId);
            }
            logger.debug("Device id {} is not valid", deviceId);
            return style.getStyleSources();
        } catch (Exception e) {
            logger.debug("Could not get style sources for {}, error: {}",
                    deviceId, e.getMessage());
            return style.getStyleSources();
        }
    }

    @ModelAttribute(USE_MODERN_UI_ATTR)
    public boolean isUseModernUi(final HttpServletRequest request) {
        var deviceId = -1L;

        try {
            deviceId = resources.extractDeviceId(request);
            if (Device.isValidDeviceId(deviceId)) {
                return style.isUseModernUi(deviceId);
            }
            logger.debug("Device id {} is not valid", deviceId);
            return style.isUseModernUi();
        } catch (Exception e) {
            logger.debug("Could not determine whether to use modern UI for {}, error: {}",
                    deviceId, e.getMessage());
            return style.isUseModernUi();
        }
    }

    /**
     * Unlike the style methods, this has no fallback, so an exception from extraction or lookup
     * propagates; prepareModelForMessagePage wraps it in safely.
     */
    @ModelAttribute(LOGO_SOURCE_ATTR)
    public String getLogoSource(final HttpServletRequest request) {
        return style.getLogoSource(resources.extractDeviceId(request));
    }

    @ModelAttribute(SMALL_LOGO_SOURCE_ATTR)
    public String getSmallLogoSource(final HttpServletRequest request) {
        return style.getSmallLogoSource(resources.extractDeviceId(request));
    }

    @ModelAttribute(APP_ICON_SOURCE_ATTR)
    public String getAppIconSource() {
        return style.getAppIconSource();
    }

    @ModelAttribute(USER_SESSION_ATTR)
    public UserSession getUserSession() {
        return userSession;
    }

    @ModelAttribute(EXPECTED_USER_AGENT_ATTR)
    public String getExpectedUserAgent() {
        return resources.getExpectedUserAgent();
    }

    /**
     * The header may be missing, in which case the servlet API returns null.
     */
    @ModelAttribute(USER_AGENT_ATTR)
    public String getUserAgent(final HttpServletRequest request) {
        return request.getHeader(HttpHeaders.USER_AGENT);
    }

    /**
     * Spring prefers this handler over defaultErrorHandler because its exception type is more
     * specific. It uses a fixed logo path instead of the device logo and adds only what the
     * browser-independent page needs.
     */
    @ExceptionHandler(BrowserNotSupportedException.class)
    public String unsupportedBrowserErrorHandler(final Model model, final BrowserNotSupportedException exception,
            final HttpServletRequest request) {
        model.addAttribute(LOGO_SOURCE_ATTR, "/device-web/images/logo.png");
        model.addAttribute(STYLE_SOURCE_ATTR, getStyleSources(request));
        model.addAttribute(USE_MODERN_UI_ATTR, isUseModernUi(request));
        model.addAttribute(EXPECTED_USER_AGENT_ATTR, resources.getExpectedUserAgent());
        model.addAttribute(ERROR_MESSAGE_ATTR, exception.getMessage());
        return DeviceTemplatePage.SHOW_BROWSER_INDEPENDENT_ERROR_MESSAGE.page;
    }

    /**
     * Logs at info, then picks one of three outcomes: a SecurityTokenException redirects, a
     * primary-server 403 shows an offline message without exception details, and anything else
     * shows the generic error title with the exception and its stack trace.
     */
    @ExceptionHandler(Exception.class)
    public String defaultErrorHandler(final HttpServletRequest request, final Model model,
            final Exception exception) {
        var exceptionAsString = exception.toString();
        logger.info("Handling exception: {}", exceptionAsString, exception);

        if (exception instanceof SecurityTokenException) {
            return "redirect:" + resources.uriOfRedirectOnError(request);
        }

        if (isSiteServerDisabledException(exception)) {
            // The exception is passed as null and details are off, so the offline page shows no
            // trace.
            prepareModelForErrorMessagePage(model,
                    null,
                    request,
                    getMessage("device.web.site-server.offline.message", request.getLocale()),
                    false, //showExceptionDetails
                    false, //showRefreshButton
                    false, //showBackButton
                    null,
                    true); //showLogoutButton
        } else {
            prepareModelForErrorMessagePage(model,
                    exception,
                    request,
                    getMessage("device.web.error.title", request.getLocale()),
                    true, //showExceptionDetails
                    false, //showRefreshButton
                    false, //showBackButton
                    null,
                    true); //showLogoutButton
        }

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * The cause is bound by the pattern only if it is an Exception; a message such as "Primary
     * server responded to command X returned a response status of 403 Forbidden" matches, while a
     * message with a 500 status fails the second contains check.
     */
    private boolean isSiteServerDisabledException(final Exception exception) {
        return
                //Special handling for the primary server refusing a command with 403 Forbidden
                (exception instanceof WebApplicationException &&
                        exception.getCause() instanceof Exception cause &&
                        cause.getMessage() != null &&
                        //getCause().getMessage() will contain something like
                        //"Primary server responded to command ... returned a response status of 403 Forbidden"
                        (cause.getMessage().contains(PRIMARY_SERVER_CONNECTION_FORBIDDEN_ERROR_PREFIX) &&
                                cause.getMessage().contains(PRIMARY_SERVER_CONNECTION_FORBIDDEN_ERROR_STRING)
                        )
                );
    }

    /**
     * The back-button URL is added only when the back button is shown. The logout button is hidden
     * by adding hideLogoutButton=true; when the logout button is shown, that attribute is left
     * absent rather than set to false.
     */
    protected void prepareModelForErrorMessagePage(final Model model,
            @Nullable final Exception exception,
            final HttpServletRequest req,
            final String errorMessage,
            final boolean showExceptionDetails,
            final boolean showRefreshButton,
            final boolean showBackButton,
            @Nullable final String backButtonUrl,
            final boolean showLogoutButton) {
        // The generic message is null here because error pages carry their text in errorMessage
        // instead.
        prepareModelForMessagePage(model, req, null);
        if (showExceptionDetails) {
            model.addAttribute(EXCEPTION_ATTR, exception);
            // The exception is nullable, so the Optional adds the trace only when an exception was
            // given.
            Optional.ofNullable(exception)
                    .map(Exception::getStackTrace)
                    .ifPresent(stackTrace -> stackTraceToModel(model, stackTrace));
        }
        model.addAttribute(ERROR_MESSAGE_ATTR, errorMessage);
        model.addAttribute(SHOW_UI_REFRESH_BUTTON, showRefreshButton);
        model.addAttribute(SHOW_BACK_BUTTON, showBackButton);
        if (showBackButton) {
            model.addAttribute(BACK_BUTTON_URL, backButtonUrl);
        }
        if (!showLogoutButton) {
            model.addAttribute(HIDE_LOGOUT_BUTTON_ATTR, true);
        }
    }

    private static void stackTraceToModel(final Model model, final StackTraceElement[] stackTrace) {
        model.addAttribute(STACK_TRACE_ATTR, toString(stackTrace));
    }

    /**
     * Frames are joined with "\n" rather than the platform line separator, one frame per line.
     */
    private static String toString(final StackTraceElement[] stackTrace) {
        return Arrays.stream(stackTrace)
                .map(StackTraceElement::toString)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Sets every shared attribute directly on the given model, so message pages rendered from
     * exception handlers get them too. Each lookup goes through safely, so an attribute can be
     * null when its source fails.
     */
    protected void prepareModelForMessagePage(final Model model,
            final HttpServletRequest req,
            @Nullable final String message) {
        model.addAttribute(USER_SESSION_ATTR, userSession);
        model.addAttribute(USER_AGENT_ATTR, safely(() -> getUserAgent(req)));
        model.addAttribute(URL_ATTR, safely(req::getRequestURL));
        model.addAttribute(LOGO_SOURCE_ATTR, safely(() -> getLogoSource(req)));
        model.addAttribute(SMALL_LOGO_SOURCE_ATTR, safely(() -> getSmallLogoSource(req)));
        model.addAttribute(APP_ICON_SOURCE_ATTR, safely(this::getAppIconSource));
        model.addAttribute(LINE_SEPARATOR_ATTR, safely(this::getLineSeparator));
        model.addAttribute(STYLE_SOURCE_ATTR, safely(() -> getStyleSources(req)));
        model.addAttribute(USE_MODERN_UI_ATTR, safely(() -> isUseModernUi(req)));
        model.addAttribute(SCRIPT_SOURCE_ATTR, safely(() -> getScriptSources(req)));
        model.addAttribute(SCRIPT_VARIABLES_ATTR, safely(() -> getScriptVariables(req)));
        model.addAttribute(BASE_DEVICE_URL_ATTR, safely(() -> getBaseDeviceUrl(req)));
        model.addAttribute(INACTIVITY_TIMEOUT_ATTR, safely(() -> getInactivityTimeout(req)));
        model.addAttribute(MESSAGE_ATTR, message);
    }

    /**
     * Missing credentials redirect to the same error target as a SecurityTokenException in
     * defaultErrorHandler.
     */
    @ExceptionHandler(CredentialNotFoundException.class)
    public String securityErrorHandler(final HttpServletRequest request) {
        return "redirect:" + resources.uriOfRedirectOnError(request);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public String validationErrorHandler(final HttpServletRequest req,
            final Model model,
            final ConstraintViolationException exception) {
        // Violation messages are joined with "\n" in the set's iteration order.
        var errorMessage = exception.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .collect(Collectors.joining("\n"));
        var deviceIdError = exception.getConstraintViolations().stream()
                .map(ConstraintViolation::getConstraintDescriptor)
                .map(ConstraintDescriptor::getAnnotation)
                .anyMatch(DeviceId.class::isInstance);

        prepareModelForErrorMessagePage(model,
                exception,
                req,
                errorMessage,
                false,
                deviceIdError,
                false,
                null,
                true);

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * An IllegalArgumentException maps to the translated key prefix + "unsupported-format", for
     * example "device.web.scan." becomes "device.web.scan.unsupported-format". The prefix must end
     * in a period, otherwise checkArgument throws. Any other exception yields its raw message. A
     * null exception fails instanceof and yields null.
     */
    String getMessageForException(final String codePrefix,
            final Exception exception,
            final Locale locale,
            final Object... args) {
        if (exception instanceof IllegalArgumentException) {
            Preconditions.checkArgument(codePrefix.endsWith("."), "Translation key prefix must end in a period");
            var code = codePrefix + EXCEPTION_MESSAGE_KEY_SUFFIX;
            return messageSource.getMessage(code, args, locale);
        }
        return exception != null
                ? exception.getMessage()
                : null;
    }

    /**
     * Delegates to the MessageSource overload without a default message, which throws
     * NoSuchMessageException when the code has no translation.
     */
    protected String getMessage(final String code, final Locale locale, final Object... args) {
        return messageSource.getMessage(code, args, locale);
    }
}
