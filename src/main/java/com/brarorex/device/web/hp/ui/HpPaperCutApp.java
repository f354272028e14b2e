/*
 * Holds the fixed description of one top-level button and builds the TopLevelButtonRecord that is
 * sent to the device. asButton combines a localized title, an English-only description, a browser
 * target, the position and the icon bytes. The browser target pairs the launch URL with the query
 * string. The icon comes from a custom file under device/hp-oxp in the custom web directory when
 * one exists; otherwise it comes from a resource located relative to HpOxpExtDevice. An
 * IOException from either read becomes an ApplicationException.
 */
package com.brarorex.device.web.hp.ui;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.web.util.CustomContent;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResource;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.BrowserTarget;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.soap.HpOxpUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.togglz.core.util.Strings;

public class HpPaperCutApp {
    // Max length of the localized application title
    private static final int MAX_APP_TITLE_LENGTH = 64;

    /**
     * Package-visible so the registration can unregister by ID without building a full record.
     */
    final String buttonId;
    private final String buttonNameKey;
    private final String buttonDescription;
    private final String queryString;
    private final String launchUrl;
    private final int buttonPosition;
    private final String iconFileName;
    private static final String customIconLocation = "device/hp-oxp";
    /**
     * Read by the registration to choose between registering and unregistering the button.
     */
    final boolean enabled;

    HpPaperCutApp(final String buttonId,
                  final String buttonNameKey,
                  final String buttonDescription,
                  final String queryString,
                  final String launchUrl,
                  final int buttonPosition,
                  final String iconFileName,
                  final boolean enabled
    ) {
        this.buttonId = buttonId;
        this.buttonNameKey = buttonNameKey;
        this.buttonDescription = buttonDescription;
        this.queryString = queryString;
        this.launchUrl = launchUrl;
        this.buttonPosition = buttonPosition;
        this.iconFileName = iconFileName;
        this.enabled = enabled;
    }

    byte[] getIconAsBytes() {
        try {
            String iconPath = getIconPath();
            // getIconPath returns null when no custom file exists, which selects the bundled
            // resource named iconFileName; otherwise the custom file is read through its URI.
            return Strings.isEmpty(iconPath) ? IOUtils.toByteArray(HpOxpExtDevice.class.getResource(iconFileName)) :
                    IOUtils.toByteArray(Paths.get(iconPath).toUri());
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        }
    }

    private String getIconPath() {
        // Example: scan_icon_big.png gives device/hp-oxp/scan_icon_big.png, which is checked
        // relative to the custom web directory.
        String icon = Paths.get(customIconLocation, iconFileName).toString();
        if (fileExistsInWebDir(icon)) {
            // Turns the relative path into a path under the custom web directory so it can be read
            // directly.
            return getCustomResourcePath(icon);
        }
        return null;
    }

    TopLevelButtonRecord asButton(final HpOxpUtils oxpdUtils) {
        final LocalizedStrings title = oxpdUtils.createLocalizedStrings(MessagesPackage.class,
                buttonNameKey, MAX_APP_TITLE_LENGTH);
        final LocalizedStrings description = oxpdUtils.createEnglishOnlyLocalizedString(buttonDescription);
        // The resource carries no query parameters of its own; the login token travels in the
        // browser target's query string instead.
        final WebResource appResource = new WebResource(launchUrl, Binding.PLAIN, /* query params */ null);
        final BrowserTarget appTarget = new BrowserTarget(queryString, appResource);
        // The icon is read on every call, so a newly added custom icon is used the next time a
        // button is built.
        byte[] iconAsBytes = getIconAsBytes();

        return new TopLevelButtonRecord(
                buttonId, title, description, buttonPosition, appTarget, iconAsBytes);
    }

    private boolean fileExistsInWebDir(final String path) {
        return CustomContent.fileExistsInWebDir(path);
    }

    private String getCustomResourcePath(String path) {
        return new File(CustomContent.getCustomWebDir(), path).getPath();
    }
}
