/*
 * Supplies device UI styling from a single DeviceStyleBundle, which is computed in a transaction
 * on the first call that needs it and then reused for later calls. The bundle takes its inactivity
 * timeout and modern-UI flag from the device API, and the subclass fills the rest through
 * populateDeviceStyleBundle. An instance serves one device: asking for a different device ID after
 * the first throws IllegalArgumentException. Welcome patterns are escaped so that only {0} is
 * replaced, and button labels fall back to message codes when the bundle has none.
 */
package com.brarorex.device.web.resource;

import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;

/**
 * Provides basic support for the resource bundles definitions and default settings.
 */
public abstract class DefaultDeviceStyle implements DeviceStyle {

    public static final String DEFAULT_LOGO_SOURCE = "/device-web/images/logo.png";

    public static final String DEFAULT_LOGO_SOURCE_MODERN = "/device-web/images/modern/logo.png";

    public static final String DEFAULT_SMALL_LOGO_SOURCE = "/device-web/images/small-logo.png";

    public static final String DEFAULT_STYLE_SOURCE = "/device-web/css/style.css";

    public static final String DEFAULT_STYLE_SOURCE_MODERN = "/device-web/css/style-modern.css";

    private static final String DEFAULT_APP_ICON_SOURCE = "";

    private final ExtDeviceAPI extDeviceAPI;

    private final TransactionHelper transactionHelper;

    private final MessageSource messageSource;
    
    /**
     * The cached bundle is null until the first computeStyleBundle call, and it is read and
     * written only inside that synchronized method.
     */
    private DeviceStyleBundle style;

    public DefaultDeviceStyle(final ExtDeviceAPI extDeviceAPI, final TransactionHelper transactionHelper, final MessageSource messageSource) {
        this.extDeviceAPI = extDeviceAPI;
        this.transactionHelper = transactionHelper;
        this.messageSource = messageSource;
    }

    /**
     * Synchronization makes concurrent first calls build the bundle only once. The ID check runs
     * on every call; for example, after the bundle is computed for 42, a call with 43 throws.
     */
    protected synchronized DeviceStyleBundle computeStyleBundle(final long deviceId) {
        if (style == null) {
            style = transactionHelper.runInTransaction(() -> {
                DeviceStyleBundle.DeviceStyleBundleBuilder builder = DeviceStyleBundle.builder(deviceId);

                builder.setInactivityTimeout(computeInactivityTimeout(deviceId));
                builder.setUseModernUi(extDeviceAPI.isUseModernUi(deviceId));

                populateDeviceStyleBundle(deviceId, builder);

                return builder.build();
            });
        }
        if (style.getDeviceId() != deviceId) {
            throw new IllegalArgumentException("Style bundle already computed for device ID " + style.getDeviceId()
                    + ". Device ID " + deviceId + " should not belong to this session.");
        }
        return style;
    }

    protected int computeInactivityTimeout(final long deviceId) {
        // Parses the config value as whole seconds. A missing or non-numeric value throws
        // NumberFormatException out of the bundle computation.
        return Integer.parseInt(extDeviceAPI.getDeviceConfig(deviceId, "system.inactivity-timeout-secs"));
    }

    /**
     * Runs in the same transaction after the timeout and modern-UI flag are set, so a subclass can
     * overwrite those values by setting them again on the builder.
     */
    protected abstract void populateDeviceStyleBundle(final long deviceId, final DeviceStyleBundle.DeviceStyleBundleBuilder builder);

    @Override
    public Optional<String> getHeaderBackgroundColor(final long deviceId) {
        return computeStyleBundle(deviceId).getHeaderBackgroundColor();
    }

    @Override
    public Optional<String> getHeaderTextColor(final long deviceId) {
        return computeStyleBundle(deviceId).getHeaderTextColor();
    }

    @Override
    public String getLogoSource(final long deviceId) {
        // Invalid IDs get the modern logo without computing the bundle, so no bundle is cached for
        // them.
        if (!Device.isValidDeviceId(deviceId)) {
            return DEFAULT_LOGO_SOURCE_MODERN;
        }
        
        boolean useModernUi = computeStyleBundle(deviceId).isUseModernUi();
        return useModernUi ? DEFAULT_LOGO_SOURCE_MODERN : DEFAULT_LOGO_SOURCE;
    }

    @Override
    public String getSmallLogoSource(long deviceId) {
        return DEFAULT_SMALL_LOGO_SOURCE;
    }

    @Override
    public String getAppIconSource() {
        return DEFAULT_APP_ICON_SOURCE;
    }

    @Override
    public List<String> getStyleSources(long deviceId) {
        boolean useModernUi = computeStyleBundle(deviceId).isUseModernUi();
        // Exactly one stylesheet is returned, chosen by the bundle's modern-UI flag.
        return Collections.singletonList(useModernUi ? DEFAULT_STYLE_SOURCE_MODERN : DEFAULT_STYLE_SOURCE);
    }

    @Override
    public List<String> getStyleSources() {
        boolean useModernUi = isUseModernUi();
        return Collections.singletonList(useModernUi ? DEFAULT_STYLE_SOURCE_MODERN : DEFAULT_STYLE_SOURCE);
    }

    @Override
    public boolean isUseModernUi(final long deviceId) {
        return computeStyleBundle(deviceId).isUseModernUi();
    }

    @Override
    public boolean isUseModernUi() {
        // This device-independent variant passes a null device ID to the device API and never
        // reads or builds the cached bundle.
        return extDeviceAPI.isUseModernUi(null);
    }

    @Override
    public List<String> getWelcomeMessages(final UserSession userSession) {
        // Each pattern is formatted with the full name as argument {0}. For "Hi {0} {x}" and name
        // "Ann", the result is "Hi Ann {x}". Any other placeholder, such as {1}, is quoted first
        // and so appears literally; an apostrophe is doubled first and so shows as one.
        return computeStyleBundle(userSession.getDeviceId()).getWelcomeMessagePatterns().stream()
                .map(s -> MessageFormat.format(replaceBrackets(s), userSession.getFullName()))
                .collect(Collectors.toList());
    }

    private static final Pattern BRACKETS_PATTERN = Pattern.compile("\\{(?!0\\})|(?<!\\{0)\\}"); // Will match open brackets "{" not followed by "0}" or closing brackets "}" not preceded by "{0".

    private static final String BRACKETS_REPLACE_REG = "'$0'"; // Will surround both open and closing brackets with apostrophes to prevent them from being processed by the MessageFormat.

    protected String replaceBrackets(final String input) {
        // Apostrophes are doubled before the brackets are quoted, so the apostrophes added by
        // replaceAll remain quote marks for MessageFormat. For example, "It's {0}!{1}" becomes
        // "It''s {0}!'{'1'}'", which formats to "It's Ann!{1}".
        Matcher openBracketsPatternMatcher = BRACKETS_PATTERN.matcher(input.replace("'", "''"));
        return openBracketsPatternMatcher.replaceAll(BRACKETS_REPLACE_REG);
    }

    @Override
    public boolean isScanProgressPageCustomizable() {
        return true;
    }

    @Override
    public boolean isNativeKeyboardSupported(final long deviceId) {
        return computeStyleBundle(deviceId).isNativeKeyboardSupported();
    }

    @Override
    public boolean isVirtualNumberPadSupported(long deviceId) {
        return computeStyleBundle(deviceId).isVirtualNumberPadSupported();
    }

    @Override
    public Optional<String> getLoginInstruction(final long deviceId) {
        return computeStyleBundle(deviceId).getLoginInstructions();
    }

    @Override
    public boolean isShowHomeButtonOnAuthScreen() {
        return false;
    }
    
    @Override
    public boolean isShowBackButtonOnAuthScreen() {
        return true;
    }

    @Override
    public String getAccessDeviceButtonLabel(final long deviceId, final Locale locale) {
        // The bundle label wins when it is set. Otherwise the code is resolved without arguments,
        // and a missing code throws NoSuchMessageException from the MessageSource.
        return computeStyleBundle(deviceId).getAccessDeviceButtonLabel().orElseGet(() -> messageSource.getMessage("device.web.access-device", null, locale));
    }

    @Override
    public String getIntegratedScanningButtonLabel(final long deviceId, final Locale locale) {
        return computeStyleBundle(deviceId).getIntegratedScanningButtonLabel().orElseGet(() -> messageSource.getMessage("device.web.scan", null, locale));
    }

    @Override
    public int getInactivityTimeout(final long deviceId) {
        return computeStyleBundle(deviceId).getInactivityTimeout();
    }

    @Override
    public boolean isLoginIdFieldNumeric(final long deviceId) {
        return computeStyleBundle(deviceId).isLoginIdFieldNumeric();
    }

    /**
     * Not part of DeviceStyle; it exposes the raw three-state value so callers can tell "unset"
     * apart from an explicit false.
     */
    public Optional<Boolean> getAutoFocusLoginIdField(final long deviceId) {
        return computeStyleBundle(deviceId).isAutoFocusLoginIdField();
    }

    @Override
    public boolean isAutoFocusLoginIdField(final long deviceId, final boolean masked) {
        // The masked argument does not affect the result in this implementation.
        return getAutoFocusLoginIdField(deviceId).orElse(true); // By default, the login field auto-focuses
    }
}
