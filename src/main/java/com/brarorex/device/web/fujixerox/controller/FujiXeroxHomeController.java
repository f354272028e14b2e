/*
 * Adapts the generic home page for Fuji Xerox devices. It adds an unlockRequired flag, a trimmed
 * map of custom apps and a column-layout flag to the model, then lets the parent fill in the rest
 * and renders the fx/home template. Building the model also clears any selected custom service and
 * the session's return-to-after-unlock target. An endpoint clears a return-to target by session
 * token. When home is disabled, users are sent to print release if release is enabled and any of
 * three conditions holds; otherwise the parent chooses the redirect.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.FujiXeroxSecurityProvider;
import com.brarorex.device.web.fujixerox.soap.FujiXeroxCustomServices;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Extend to provide custom apps
 */
@FujiXeroxController
public class FujiXeroxHomeController extends HomeController {

  /**
   * Model key for the flag. It is true when the security provider holds no device session for the
   * current device.
   */
  private static final String UNLOCK_FOR_SCANNING_REQUIRED_ATTR = "unlockRequired";

  private final FujiXeroxSecurityProvider securityProvider;

  private static final String FX_HOME_TEMPLATE = "fx/home";

  /**
   * Supplies the per-device setting that skips print release when a user has no jobs.
   */
  private final FujiXeroxUtils fujiXeroxUtils;

  private final FujiXeroxCustomServices fujiXeroxCustomServices;

  @Autowired
  public FujiXeroxHomeController(
      final ExtDeviceAPI extDeviceAPI,
      final ExtDeviceReleaseAPI extDeviceReleaseAPI,
      @FujiXerox DeviceResources resources,
      @FujiXerox DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      FujiXeroxSecurityProvider securityProvider,
      FujiXeroxUtils fujiXeroxUtils,
      FujiXeroxCustomServices fujiXeroxCustomServices) {
    super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession,
        eventBus, resourceConfig);
    this.securityProvider = securityProvider;
    this.fujiXeroxUtils = fujiXeroxUtils;
    this.fujiXeroxCustomServices = fujiXeroxCustomServices;
  }

  /**
   * As a ModelAttribute method, it runs before every handler in this controller, so each view gets
   * the flag.
   */
  @ModelAttribute(UNLOCK_FOR_SCANNING_REQUIRED_ATTR)
  public boolean getUnlockForScanningRequired() {
    return !securityProvider.hasDeviceSession(userSession.getDeviceId());
  }

  @Override
  protected void calculateModel(long deviceId, Model model, Locale locale, int autoReleasedJobs,
      boolean scanningEnabled, boolean releaseEnabled, @Nullable JobReleaseResponse releaseResponse) {
    // Resets the custom service selection, so the confirmation button falls back to its default
    // text until a service is chosen again.
    fujiXeroxCustomServices.selectCustomService(null);

    // The layout flag counts the trimmed map. For example, 2 apps plus scanning and release give
    // 4, which is above 3, so the page uses two columns.
    Map<String, String> customApps = getCustomApps(scanningEnabled, releaseEnabled);

    // Two column layout only if there are more than 3 functions
    model.addAttribute("isColumnLayout", (customApps.size() + (scanningEnabled ? 1 : 0) + (releaseEnabled ? 1 : 0)) > 3);
    model.addAttribute("customServices", customApps);

    // The Fuji Xerox attributes go into the model before the parent computes the shared model.
    super.calculateModel(deviceId, model, locale, autoReleasedJobs, scanningEnabled, releaseEnabled, releaseResponse);

    // Showing home always drops any pending return-to target from an earlier unlock.
    userSession.setReturnToAfterUnlock(null);
  }

  private Map<String, String> getCustomApps(boolean scanningEnabled, boolean releaseEnabled) {
    // Upper bound on custom apps plus the slots counted in numButtons.
    int maxWithCustom = 6;

    // Filter out copy if user can't select it
    Map<String, String> customApps = new LinkedHashMap<>(fujiXeroxCustomServices
        .getCustomServices(this.getUserSession().getDeviceId()));
    // The map is a copy, so removals leave the service's map untouched, and the copy keeps the
    // source's iteration order. An entry whose value contains "copy" is removed when this user may
    // not copy on this device.
    customApps.entrySet().removeIf(e -> e.getValue().contains("copy") && !extDeviceAPI.allowCopying(this.getUserSession().getDeviceId(), this.getUserSession().getUsername()));

    // Counts one slot each for scanning and release, and one more if any custom app remains.
    int numButtons = 0;
    if(scanningEnabled) {
      numButtons++;
    }
    if(releaseEnabled) {
      numButtons++;
    }
    if(customApps.size() > 0) {
      numButtons++;
    }

    // The subList start works out to maxWithCustom - numButtons. With scanning, release and 5
    // apps, numButtons is 3 and 3 + 5 = 8 > 6. The first 3 apps stay and the last 2 are removed.
    // Removal goes through a key array snapshot, so the map is not changed while it is being
    // iterated. The start index is never negative because numButtons is at most 3.
    if(numButtons + customApps.size() > maxWithCustom) {
      // Too many apps: drop the trailing custom apps so scanning and release stay visible.
      Arrays.asList(customApps.keySet().toArray()).subList(customApps.size() - (customApps.size() - (maxWithCustom - numButtons)), customApps.size()).forEach(customApps.keySet()::remove);
    }

    return customApps;
  }

  /**
   * View name rendered for the Fuji Xerox home page.
   */
  protected String getPageTemplate() {
    return FX_HOME_TEMPLATE;
  }

  /**
   * Clears the return-to-after-unlock target for the given session.
   */
  @PostMapping(path = "/{deviceId}/reset-unlock-to")
  @ResponseBody
  public ResponseEntity<Void> resetUnlockTo(@RequestParam(name = "session-token") String sessionToken) {
    // The target is found by the session-token request parameter. The reply is 200 with an empty
    // body.
    securityProvider.clearReturnTo(sessionToken);

    return ResponseEntity.ok().build();
  }

  /**
   * Redirects to print release when it is enabled and the user has held jobs, skipping release
   * without jobs is off, or the native screen has been accessed.
   *
   * @param deviceId device Id.
   * @return Redirect to correct UI.
   */
  @Override
  protected String getHomeDisabledRedirect(long deviceId) {
    // When print release is off, the parent redirect is always used.
    boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);
    if (printReleaseEnabled) {
      boolean skipPrintReleaseWhenNoPrintJobs = fujiXeroxUtils
          .skipPrintReleaseWhenNoPrintJobs(deviceId);
      boolean hasJobs = extDeviceReleaseAPI
          .getHeldPrintJobsSummary(deviceId, userSession.getUsername()).hasJobs();
      boolean accessedNativeScreen = securityProvider.hasDeviceSession(deviceId);
      // For example, with release enabled, no held jobs, skipping turned on and no device session,
      // none of the three conditions holds, so the parent chooses the redirect.
      if (hasJobs || !skipPrintReleaseWhenNoPrintJobs || accessedNativeScreen) {
        return "print-release";
      }
    }
    return super.getHomeDisabledRedirect(deviceId);
  }
}
