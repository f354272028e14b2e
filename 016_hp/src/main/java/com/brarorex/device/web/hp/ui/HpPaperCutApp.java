/*
 * Describes one button on the starting page of the HP OXPd web app and turns it into an OXPd
 * TopLevelButtonRecord. Instances are made with new, so the constructor asks Spring to inject
 * webContentUtil before any icon lookup runs. The icon comes from a custom file under the web
 * directory if one exists, and otherwise from a resource bundled with the driver.
 */
package com.brarorex.device.web.hp.ui;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResource;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.BrowserTarget;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.server.lang.helper.WebContentUtil;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;
import org.togglz.core.util.Strings;

/**
 * This class represents a single paper cut "app" which appears as a button on the initial
 * HP OXPd Web App page.
 */
class HpPaperCutApp {

  @Autowired
  private WebContentUtil webContentUtil;

  /**
   * Maximum title length passed to createLocalizedStrings when building the button title.
   */
  private static final int MAX_APP_TITLE_LENGTH = 64;

  final String buttonId;
  private final String buttonNameKey;
  private final String buttonDescription;
  private final String queryString;
  private final String launchUrl;
  private final int buttonPosition;
  private final String iconFileName;
  /**
   * Folder under the web directory that is checked first for custom icons. For example,
   * iconFileName "release.png" becomes the path device/hp-oxp/release.png, joined with the
   * platform's path separator.
   */
  private static final String customIconLocation = "device/hp-oxp";
  final boolean enabled;

  HpPaperCutApp(String buttonId, String buttonNameKey, String buttonDescription, String queryString, String launchUrl, int buttonPosition,
      String iconFileName, boolean enabled) {

    // Fills the @Autowired field from the current Spring context. This must happen before
    // getIconPath, which uses webContentUtil.
    SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);

    this.buttonId = buttonId;
    this.buttonNameKey = buttonNameKey;
    this.buttonDescription = buttonDescription;
    this.queryString = queryString;
    this.launchUrl = launchUrl;
    this.buttonPosition = buttonPosition;
    this.iconFileName = iconFileName;
    this.enabled = enabled;
  }

  /**
   * Reads the whole icon into memory each time it is called. IOException is wrapped in the
   * unchecked ApplicationException. The bundled lookup resolves iconFileName relative to
   * HpOxpExtDevice's package unless the name starts with '/'.
   */
  byte[] getIconAsBytes() {
    try {
      String iconPath = getIconPath();

      // A custom icon in the web directory takes precedence over the bundled one
      return Strings.isEmpty(iconPath) ?
          IOUtils.toByteArray(HpOxpExtDevice.class.getResource(iconFileName)) :
          IOUtils.toByteArray(Paths.get(iconPath).toUri());

    } catch (IOException ex) {
      throw new ApplicationException(ex);
    }
  }

  /**
   * Returns the resolved custom path only when the file exists in the web directory. Otherwise it
   * returns null, which makes getIconAsBytes use the bundled icon.
   */
  private String getIconPath() {

    String icon = Paths.get(customIconLocation, iconFileName).toString();

    if (webContentUtil.fileExistsInWebDir(icon)) {

      return webContentUtil.getCustomResourcePath(icon);
    }

    return null;
  }

  /**
   * Builds a new record on each call and reloads the icon, so a custom icon added later is picked
   * up. The title is localized from MessagesPackage by key, and the description is English only.
   */
  TopLevelButtonRecord asButton(HpOxpUtils oxpdUtils) {

    LocalizedStrings title = oxpdUtils.createLocalizedStrings(MessagesPackage.class, buttonNameKey, MAX_APP_TITLE_LENGTH);
    LocalizedStrings description = oxpdUtils.createEnglishOnlyLocalizedString(buttonDescription);
    // The launch URL is used as a plain web resource, with null as the third argument.
    WebResource appResource = new WebResource(launchUrl, Binding.PLAIN, null);
    BrowserTarget appTarget = new BrowserTarget(queryString, appResource);
    byte[] iconAsBytes = getIconAsBytes();

    return new TopLevelButtonRecord(buttonId, title, description, buttonPosition, appTarget, iconAsBytes);
  }

}
