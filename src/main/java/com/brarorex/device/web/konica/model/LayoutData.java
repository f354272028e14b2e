/*
 * Holds the layout settings that a device web page needs: header styling, screen size, timers,
 * which navigation buttons to show and where they lead, and user and host details. The constructor
 * reads the application name and version from the ApplicationInfo singleton and the connector
 * version from the ConnectorInfo singleton, and those values cannot change afterwards. The logout
 * button, back button and home-back flags are each guarded by a capability fixed at construction.
 * A setter call is ignored when its capability is false, so those flags stay false. All other
 * fields are plain mutable properties, and several, such as basePath, logoutTarget, cancelTarget
 * and username, stay null until a caller sets them.
 */
package com.brarorex.device.web.konica.model;

import biz.papercut.pcng.util.ApplicationInfo;

import com.brarorex.device.web.konica.ConnectorInfo;
import com.brarorex.device.web.konica.Constants;

import javax.annotation.Nullable;

import org.springframework.web.bind.annotation.RequestMethod;

public class LayoutData {

    private static final String DEFAULT_HEADER_IMAGE_COLOR = "";
    private static final String DEFAULT_HEADER_TEXT_COLOR = "";
    private static final String DEFAULT_HEADER_BACKGROUND_COLOR = "";
    /**
     * 60 * 1000 = 60,000 ms, one minute; every new instance starts with this as its
     * inactivityTimeout.
     */
    private static final int DEFAULT_INACTIVITY_TIMEOUT_MS = 60 * 1000;//timer in ms
    /**
     * 30 * 1000 = 30,000 ms, the starting value of the timer property.
     */
    private static final int DEFAULT_TIMER_MS = 30 * 1000;
    /**
     * The default back target; the constructor pairs it with a GET form method.
     */
    private static final String DEFAULT_BACK_TARGET = "start";

    private String headerBackgroundColor = DEFAULT_HEADER_BACKGROUND_COLOR;
    private String headerTextColor = DEFAULT_HEADER_TEXT_COLOR;
    private String headerImageColor = DEFAULT_HEADER_IMAGE_COLOR;
    private String headerBackgroundImage = "/device-web/images/konica/header-background.png";
    /**
     * The default screen size is 800 by 440 until setScreenWidth or setScreenHeight changes it.
     */
    private int screenWidth = 800;
    private int screenHeight = 440;
    private int inactivityTimeout = DEFAULT_INACTIVITY_TIMEOUT_MS;
    private int timer = DEFAULT_TIMER_MS;
    private boolean showHostname = false;
    private String hostInfo = "";

    private final String applicationName;
    private final String applicationInfo;
    private final String connectorVersion;

    /**
     * Fixed at construction; when false, setShowLogoutButton has no effect and showLogoutButton
     * keeps its default of false.
     */
    private final boolean canShowLogoutButton;
    private boolean showLogoutButton;
    /**
     * Fixed at construction; it guards both showBackButton and homeBackButton, since both setters
     * check it.
     */
    private final boolean canShowBackButton;
    private boolean showBackButton;
    private boolean homeBackButton;
    private String backTarget;
    private RequestMethod backFormMethod;
    private String username;
    private boolean showUsername;
    private final String logoPath;
    private String basePath;
    private String logoutTarget;
    private boolean showFooter;
    private String cancelTarget;
    private boolean inDevice;
    private boolean showReleaseAllButton;
    private boolean popupKeyboard;
    private boolean useModernUi;

    /**
     * The two capability flags are final, so a page that must never offer logout or back should be
     * built with false here, not fixed later through a setter.
     */
    public LayoutData(String logoPath, boolean canShowLogoutButton, boolean canShowBackButton) {
        ApplicationInfo appInfo = ApplicationInfo.getInstance();
        this.applicationName = appInfo.getApplicationName();
        // Joined with a single space, so name "X" and version "2" give "X 2"; applicationName
        // keeps the name alone.
        this.applicationInfo = appInfo.getApplicationName() + " " + appInfo.getVersion();
        this.connectorVersion = ConnectorInfo.getInstance().getVersion();

        this.logoPath = logoPath;
        this.homeBackButton = false;
        this.backTarget = DEFAULT_BACK_TARGET;
        // The back button submits with GET by default; setBackFormMethod can switch it, for
        // example to POST.
        this.backFormMethod = RequestMethod.GET;

        this.canShowLogoutButton = canShowLogoutButton;
        this.canShowBackButton = canShowBackButton;
        showFooter = false;
        useModernUi = false;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(final String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public String getHeaderImageColor() {
        return headerImageColor;
    }

    public void setHeaderImageColor(String headerImageColor) {
        this.headerImageColor = headerImageColor;
    }

    public String getHeaderBackgroundImage() {
        return headerBackgroundImage;
    }

    public void setHeaderBackgroundImage(String headerBackgroundImage) {
        this.headerBackgroundImage = headerBackgroundImage;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(final int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getInactivityTimeout() {
        return inactivityTimeout;
    }

    public void setInactivityTimeout(final int inactivityTimeout) {
        this.inactivityTimeout = inactivityTimeout;
    }

    public boolean isShowHostname() {
        return showHostname;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public void setShowHostname(boolean showHostname) {
        this.showHostname = showHostname;
    }

    public String getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(String hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationInfo() {
        return applicationInfo;
    }

    public String getConnectorVersion() {
        return connectorVersion;
    }

    public boolean isShowLogoutButton() {
        return showLogoutButton;
    }

    public void setShowLogoutButton(final boolean showLogoutButton) {
        // Ignored when logout is not allowed: with canShowLogoutButton false,
        // setShowLogoutButton(true) leaves the flag false.
        if (canShowLogoutButton) {
            this.showLogoutButton = showLogoutButton;
        }
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(final boolean showBackButton) {
        if (canShowBackButton) {
            this.showBackButton = showBackButton;
        }
    }

    public boolean isHomeBackButton() {
        return homeBackButton;
    }

    public void setHomeBackButton(final boolean homeBackButton) {
        // Uses the back-button capability, not a separate one, so a page that cannot show a back
        // button also cannot show a home-back button.
        if (canShowBackButton) {
            this.homeBackButton = homeBackButton;
        }
    }

    public String getBackTarget() {
        return backTarget;
    }

    public void setBackTarget(String backTarget) {
        this.backTarget = backTarget;
    }

    public RequestMethod getBackFormMethod() {
        return backFormMethod;
    }

    public void setBackFormMethod(RequestMethod backFormMethod) {
        this.backFormMethod = backFormMethod;
    }

    /**
     * Returns null until setUsername has been called; a caller may also pass null to the setter.
     */
    @Nullable
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isShowUsername() {
        return showUsername;
    }

    public void setShowUsername(boolean showUsername) {
        this.showUsername = showUsername;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Builds the path from Constants.BROWSER_BASE_URL, a slash and the device ID; for device 42
     * this is BROWSER_BASE_URL + "/42", stored through the String overload.
     */
    public void setBasePath(final long deviceId) {
        setBasePath(Constants.BROWSER_BASE_URL + "/" + deviceId);
    }

    public String getLogoutTarget() {
        return logoutTarget;
    }

    public void setLogoutTarget(final String logoutTarget) {
        this.logoutTarget = logoutTarget;
    }

    public void setShowFooter( boolean showFooter ) {
        this.showFooter = showFooter;
    }

    public boolean isShowFooter() {
        return showFooter;
    }

    public String getCancelTarget() {
        return cancelTarget;
    }

    public void setCancelTarget(final String cancelTarget) {
        this.cancelTarget = cancelTarget;
    }

    public boolean isInDevice() {
        return inDevice;
    }

    public void setInDevice(boolean inDevice) {
        this.inDevice = inDevice;
    }

    public boolean isShowReleaseAllButton() {
        return showReleaseAllButton;
    }

    public void setShowReleaseAllButton(boolean showReleaseAllButton) {
        this.showReleaseAllButton = showReleaseAllButton;
    }

    public boolean isPopupKeyboard() {
        return popupKeyboard;
    }

    public void setPopupKeyboard(boolean popupKeyboard) {
        this.popupKeyboard = popupKeyboard;
    }

    public boolean isUseModernUi() {
        return useModernUi;
    }

    public void setUseModernUi(final boolean modernUi) {
        this.useModernUi = modernUi;
    }
}
