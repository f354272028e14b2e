/*
 * Holds one device's computed UI style settings in final fields, built through the nested builder.
 * The builder starts with these defaults: no welcome patterns, native keyboard on, numeric login
 * field off, virtual number pad off, modern UI on, timeout 0, and all text settings and auto-focus
 * unset. build copies the builder's current values into the private constructor. Unset nullable
 * settings come back as empty Optionals, and auto-focus stays a Boolean so that unset differs from
 * false.
 */
package com.brarorex.device.web.resource;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class DeviceStyleBundle implements Serializable {

    private static final long serialVersionUID = 3292340974392311490L;

    /**
     * This is the device the settings were computed for; DefaultDeviceStyle compares it with every
     * requested ID.
     */
    private final long deviceId;

    /**
     * Holds seconds, parsed from device config by DefaultDeviceStyle; it stays 0 if the builder
     * never sets it.
     */
    private final int inactivityTimeout;

    @Nullable
    private final String headerBackgroundColor;

    @Nullable
    private final String headerTextColor;

    /**
     * These are MessageFormat patterns in which {0} is the user's full name; an empty list means
     * no welcome message.
     */
    private final List<String> welcomeMessagePatterns;

    private final boolean nativeKeyboardSupported;

    private final boolean loginIdFieldNumeric;

    /**
     * Boxed so that null can mean "not configured"; DefaultDeviceStyle turns null into true.
     */
    @Nullable
    private final Boolean autoFocusLoginIdField;

    @Nullable
    private final String loginInstructions;

    @Nullable
    private final String accessDeviceButtonLabel;

    @Nullable
    private final String integratedScanningButtonLabel;

    private final boolean virtualNumberPadSupported;

    private final boolean useModernUi;

    /**
     * Only DeviceStyleBundleBuilder.build calls this. Its argument list must match this parameter
     * order, because neighbouring booleans passed in the wrong order would still compile and
     * silently swap settings.
     */
    private DeviceStyleBundle(final long deviceId,
                              final int inactivityTimeout, @Nullable final String headerBackgroundColor, @Nullable final String headerTextColor,
                              final List<String> welcomeMessagePatterns, final boolean nativeKeyboardSupported, boolean virtualNumberPadSupported,
                              final boolean loginIdFieldNumeric, @Nullable final Boolean autoFocusLoginIdField, @Nullable String loginInstructions,
                              @Nullable final String accessDeviceButtonLabel, @Nullable final String integratedScanningButtonLabel,
                              boolean useModernUi) {
        this.deviceId = deviceId;
        this.inactivityTimeout = inactivityTimeout;
        this.headerBackgroundColor = headerBackgroundColor;
        this.headerTextColor = headerTextColor;
        this.welcomeMessagePatterns = welcomeMessagePatterns;
        this.nativeKeyboardSupported = nativeKeyboardSupported;
        this.virtualNumberPadSupported = virtualNumberPadSupported;
        this.loginIdFieldNumeric = loginIdFieldNumeric;
        this.autoFocusLoginIdField = autoFocusLoginIdField;
        this.loginInstructions = loginInstructions;
        this.accessDeviceButtonLabel = accessDeviceButtonLabel;
        this.integratedScanningButtonLabel = integratedScanningButtonLabel;
        this.useModernUi = useModernUi;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public int getInactivityTimeout() {
        return inactivityTimeout;
    }

    public Optional<String> getHeaderBackgroundColor() {
        return Optional.ofNullable(headerBackgroundColor);
    }

    public Optional<String> getHeaderTextColor() {
        return Optional.ofNullable(headerTextColor);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getWelcomeMessagePatterns() {
        return welcomeMessagePatterns;
    }

    public boolean isNativeKeyboardSupported() {
        return nativeKeyboardSupported;
    }

    public boolean isLoginIdFieldNumeric() {
        return loginIdFieldNumeric;
    }

    /**
     * Despite the boolean-style name, this returns an Optional, which is empty when
     * setAutoFocusLoginField was never called.
     */
    public Optional<Boolean> isAutoFocusLoginIdField() {
        return Optional.ofNullable(autoFocusLoginIdField);
    }

    public Optional<String> getLoginInstructions() {
        return Optional.ofNullable(loginInstructions);
    }

    public Optional<String> getAccessDeviceButtonLabel() {
        return Optional.ofNullable(accessDeviceButtonLabel);
    }
    
    public Optional<String> getIntegratedScanningButtonLabel() {
        return Optional.ofNullable(integratedScanningButtonLabel);
    }

    public boolean isVirtualNumberPadSupported() {
        return virtualNumberPadSupported;
    }

    public boolean isUseModernUi() {
        return useModernUi;
    }

    /**
     * The device ID is fixed here and cannot be changed later on the builder.
     */
    public static DeviceStyleBundleBuilder builder(final long deviceId) {
        return new DeviceStyleBundleBuilder(deviceId);
    }

    public static class DeviceStyleBundleBuilder {

        private final long deviceId;

        private int inactivityTimeout;

        private String headerBackgroundColor;

        private String headerTextColor;

        private List<String> welcomeMessagePatterns = Collections.emptyList();

        private boolean nativeKeyboardSupported = true;

        private boolean loginIdFieldNumeric = false;

        private Boolean autoFocusLoginField;

        private String loginInstructions;

        private String accessDeviceButtonLabel;

        private String integratedScanningButtonLabel;

        private boolean virtualNumberPadSupported = false;

        /**
         * Defaults to true, but DefaultDeviceStyle overwrites it with the device API value before
         * the subclass populates the builder.
         */
        private boolean useModernUi = true;

        public DeviceStyleBundleBuilder(final long deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * May be called repeatedly; each call creates a new bundle from the current values, and
         * those bundles share the same welcome list reference.
         */
        public DeviceStyleBundle build() {
            return new DeviceStyleBundle(deviceId, inactivityTimeout,
                    headerBackgroundColor, headerTextColor,
                    welcomeMessagePatterns, nativeKeyboardSupported, virtualNumberPadSupported,
                    loginIdFieldNumeric, autoFocusLoginField, loginInstructions,
                    accessDeviceButtonLabel, integratedScanningButtonLabel, useModernUi);
        }

        public DeviceStyleBundleBuilder setInactivityTimeout(final int inactivityTimeout) {
            this.inactivityTimeout = inactivityTimeout;
            return this;
        }

        public DeviceStyleBundleBuilder setHeaderBackgroundColor(final String headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public DeviceStyleBundleBuilder setHeaderTextColor(final String headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        /**
         * Stores the list reference as given; a null list is kept as is and returned by the
         * bundle's getter.
         */
        public DeviceStyleBundleBuilder setWelcomeMessagePatterns(final List<String> welcomeMessagePatterns) {
            this.welcomeMessagePatterns = welcomeMessagePatterns;
            return this;
        }

        /**
         * Replaces any earlier list with a one-element list. A later setWelcomeMessagePatterns
         * call replaces it in turn.
         */
        public DeviceStyleBundleBuilder setWelcomeMessagePattern(final String welcomeMessagePattern) {
            this.welcomeMessagePatterns = Collections.singletonList(welcomeMessagePattern);
            return this;
        }

        public DeviceStyleBundleBuilder setNativeKeyboardSupported(final boolean nativeKeyboardSupported) {
            this.nativeKeyboardSupported = nativeKeyboardSupported;
            return this;
        }

        public DeviceStyleBundleBuilder setVirtualNumberPadSupported(final boolean virtualNumberPadSupported) {
            this.virtualNumberPadSupported = virtualNumberPadSupported;
            return this;
        }

        public DeviceStyleBundleBuilder setLoginIdFieldNumeric(final boolean loginIdFieldNumeric) {
            this.loginIdFieldNumeric = loginIdFieldNumeric;
            return this;
        }

        /**
         * Takes a primitive, so once called, the value can no longer go back to unset.
         */
        public DeviceStyleBundleBuilder setAutoFocusLoginField(final boolean autoFocusLoginField) {
            this.autoFocusLoginField = autoFocusLoginField;
            return this;
        }

        public DeviceStyleBundleBuilder setLoginInstructions(final String loginInstructions) {
            this.loginInstructions = loginInstructions;
            return this;
        }

        public DeviceStyleBundleBuilder setAccessDeviceButtonLabel(final String accessDeviceButtonLabel) {
            this.accessDeviceButtonLabel = accessDeviceButtonLabel;
            return this;
        }

        public DeviceStyleBundleBuilder setIntegratedScanningButtonLabel(final String integratedScanningButtonLabel) {
            this.integratedScanningButtonLabel = integratedScanningButtonLabel;
            return this;
        }

        public DeviceStyleBundleBuilder setUseModernUi(final boolean useModernUi) {
            this.useModernUi = useModernUi;
            return this;
        }
    }
}
