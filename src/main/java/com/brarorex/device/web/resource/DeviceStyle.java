package com.brarorex.device.web.resource;

import com.brarorex.device.web.session.UserSession;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Interface that provides support for skinning of the networking device web UI.
 */
public interface DeviceStyle {

    /**
     * Get the URL of the main logo for the device.
     *
     * @param deviceId the id of the requesting device
     * @return the source
     */
    String getLogoSource(long deviceId);

    /**
     * Get the URL of the small logo for the device (used in file previews).
     *
     * @param deviceId the id of the requesting device
     * @return the source
     */
    String getSmallLogoSource(long deviceId);

    /**
     * Get the URL of the app icon for the device.
     *
     * @return the source
     */
    String getAppIconSource();

    /**
     * Get all the style source for given device.
     *
     * @param deviceId the id of the requesting device
     * @return List of style source
     */
    List<String> getStyleSources(long deviceId);

    /**
     * Get the style source
     *
     * @return List of style source
     */
    List<String> getStyleSources();

    /**
     * Determine whether the modern UI is in use by the device.
     *
     * @param deviceId the id of the requesting device
     * @return Whether the modern UI is used
     */
    boolean isUseModernUi(long deviceId);

    /**
     * Determine whether the modern UI is in use.
     *
     * @return Whether the modern UI is used
     */
    boolean isUseModernUi();

    /**
     * Get the CSS attribute value for a header background color, if it should be different than the default.
     *
     * @param deviceId the id of the device
     * @return the color, if any
     */
    Optional<String> getHeaderBackgroundColor(long deviceId);

    /**
     * Get the CSS attribute value for a header text color, if it should be different than the default.
     *
     * @param deviceId the id of the device
     * @return the color, if any
     */
    Optional<String> getHeaderTextColor(long deviceId);

    /**
     * Get the welcome messages, formatted from MessageFormat patterns with the user's full name.
     *
     * @param userSession the user session
     * @return the list of welcome messages (leave empty for no welcome message)
     */
    List<String> getWelcomeMessages(UserSession userSession);

    /**
     * Determine whether the scan progress page is customizable.
     *
     * @return is supported
     */
    boolean isScanProgressPageCustomizable();

    /**
     * Determine whether the native keyboard should be used instead of the default JS keyboard.
     *
     * @param deviceId the id of the requesting device
     * @return is use native keyboard
     */
    boolean isNativeKeyboardSupported(long deviceId);

	/**
	 * Determine whether a numeric virtual keypad is shown when the login screen prompts for an ID.
	 *
	 * @param deviceId the id of the requesting device
	 * @return whether virtual numeric keypad is supported
	 */
	boolean isVirtualNumberPadSupported(long deviceId);

    /**
     * Get an additional message to show on the login page
     *
     * @param deviceId the id of the requesting device
     * @return The message
     */
    Optional<String> getLoginInstruction(long deviceId);

    /**
     * Determine if the Home key should be displayed on the authentication screen.
     *
     * @return is allowed
     */
    boolean isShowHomeButtonOnAuthScreen();

    /**
     * Determine if the Back button should be displayed on the authentication screen.
     *
     * @return is allowed
     */
    boolean isShowBackButtonOnAuthScreen();

    /**
     * Get the access device button label.
     *
     * @param deviceId the id of the device
     * @param locale   current user's locale
     * @return the button label
     */
    String getAccessDeviceButtonLabel(long deviceId, Locale locale);

    /**
     * Get the integrated scanning button label.
     *
     * @param deviceId the id of the device
     * @param locale   current user's locale
     * @return the button label
     */
    String getIntegratedScanningButtonLabel(long deviceId, Locale locale);

    /**
     * Get the inactivity timeout in seconds.
     *
     * @param deviceId the id of the device
     * @return the time in seconds that we wait before resetting the idle screen
     */
    int getInactivityTimeout(long deviceId);

    /**
     * Determine whether the ID field should only accept digits.
     *
     * @param deviceId the id of the device
     * @return is the ID field numeric
     */
    boolean isLoginIdFieldNumeric(long deviceId);

    /**
     * Get whether the login ID/name field should be automatically selected, given no user is logged in.
     *
     * @param deviceId the id of the device
     * @param masked   is the PIN value masked
     * @return true/ false if login ID/name field should be auto focus
     */
    boolean isAutoFocusLoginIdField(long deviceId, boolean masked);
}
