/*
 * Gathers the helpers that the device web pages share. It resolves logo and icon paths from the
 * web directory and falls back to bundled images when no custom file exists. It reports
 * application and connector version text, builds request paths and error-message URIs for the
 * device browser, and turns exceptions into a message for display. Its fields are injected
 * collaborators assigned once in the constructor, so its methods keep no state between calls and
 * can be called in any order.
 */
package com.brarorex.device.web.konica.service;

import biz.papercut.pcng.util.ApplicationInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.brarorex.device.web.konica.ConnectorInfo;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.ioption.Message;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.DeviceUtilities;
import com.brarorex.server.lang.service.SystemDefaultLocaleManager;

import jakarta.servlet.ServletContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class KMCommonService {
    private static final Logger logger =
            LoggerFactory.getLogger(KMCommonService.class);

    /**
     * Custom logos and the icon are looked up under this directory, relative to the web directory;
     * file names are appended directly, so the trailing slash is required.
     */
    private static final String CUSTOM_LOGO_DIR = "device/konica/ioption/";
    private static final String DEFAULT_CUSTOM_LOGO =
            CUSTOM_LOGO_DIR + "logo.png";
    private static final String CUSTOM_ICON =
            CUSTOM_LOGO_DIR + "icon.png";

    private final ServletContext servletContext;

    private final WebContentUtil webContentUtil;

    private final ExtDeviceAPI extDeviceAPI;

    private final DeviceUtilities deviceUtilities;

    private final SystemDefaultLocaleManager systemDefaultLocaleManager;

    @Autowired
    public KMCommonService(final ServletContext servletContext,
            final WebContentUtil webContentUtil,
            final ExtDeviceAPI extDeviceAPI,
            final DeviceUtilities deviceUtilities,
            final SystemDefaultLocaleManager systemDefaultLocaleManager) {

        this.servletContext = servletContext;
        this.webContentUtil = webContentUtil;
        this.extDeviceAPI = extDeviceAPI;
        this.deviceUtilities = deviceUtilities;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    }

    @Nullable
    public URL getResource(final String name) throws MalformedURLException {
        return servletContext.getResource(name);
    }

    /**
     * The caller supplies only a file name inside CUSTOM_LOGO_DIR. If that file exists in the web
     * directory, its relative web path wins. Otherwise a bundled image is chosen by useModernUi:
     * for example, false gives "/device-web/images/konica/logo.png".
     */
    public String getLogoPath(String logoFilename, boolean useModernUi) {
        final String customLogo = CUSTOM_LOGO_DIR + logoFilename;

        if (webContentUtil.fileExistsInWebDir(customLogo)) {
            return webContentUtil.getRelativeWebPath(customLogo);

        } else {
            return "/device-web"
                    + (useModernUi ? "/images/konica/modern/logo.png"
                            : "/images/konica/logo.png");
        }
    }

    /**
     * Returns the path to the configured icon otherwise it returns null so that
     * the default concepts icon would be used
     *
     * @return path of the custom icon inside device-web directory, null if no
     *         custom icon exists.
     */
    @Nullable
    public String getIconPath() {
        // Null here tells the caller to keep the default icon, so callers must check for null.
        if (webContentUtil.fileExistsInWebDir(CUSTOM_ICON)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_ICON);

        } else {
            return null;
        }
    }

    public String getApplicationName() {
        return ApplicationInfo.getInstance().getApplicationName();
    }

    public String getApplicationInfo() {

        // Joins name and version with a single space; a name "App" with version "2.1" gives "App
        // 2.1".
        return String.format("%s %s",
                ApplicationInfo.getInstance().getApplicationName(),
                ApplicationInfo.getInstance().getVersion());
    }

    public String getConnectorVersion() {
        return ConnectorInfo.getInstance().getVersion();
    }

    /**
     * The device id becomes its own path segment and endPoint is appended unchanged. For example,
     * id 42 with "/home" gives BROWSER_BASE_URL + "/42/home", so endPoint must carry its own
     * leading slash.
     */
    public String constructRequestPath(final long deviceId,
            String endPoint) {
        return Constants.BROWSER_BASE_URL + "/" + deviceId + endPoint;
    }

    /**
     * A ServiceException's user message takes priority. Otherwise the root cause's localized
     * message is used, and when that is null, ex.toString() is used, which never yields null. ex
     * must not be null, since getRootCause dereferences it.
     */
    public String getExceptionMessage(Throwable ex) {
        String message = null;
        if (ex instanceof ServiceException) {
            message = ((ServiceException) ex).getUserMessage();
        }

        String exceptionMessage =
                MoreObjects.firstNonNull(
                        Throwables.getRootCause(ex)
                                .getLocalizedMessage(),
                        ex.toString());

        return MoreObjects.firstNonNull(message,
                exceptionMessage);
    }

    public ExtDeviceAPI getExtDeviceAPI() {
        return extDeviceAPI;
    }

    public String getErrorMessageUri(
            final KonicaSoapOutboundBrowser device,
            final String errorMessage, final String targetPage,
            final Locale locale) {
        // Targets the device's "message" page. The error text is looked up under "error" for the
        // locale with errorMessage passed in, and the page to return to goes in "target". encode()
        // percent-encodes both query values after they are built.
        return UriComponentsBuilder.fromUri(device.getDeviceUrl("message"))
                .queryParam("message", Message.getString("error",
                        locale, errorMessage))
                .queryParam("target", device.getDeviceUrl(targetPage))
                .build()
                .encode()
                .toUriString();
    }

    public boolean isUseModernUi(long deviceId) {
        return getExtDeviceAPI().isUseModernUi(deviceId);

    }
}
