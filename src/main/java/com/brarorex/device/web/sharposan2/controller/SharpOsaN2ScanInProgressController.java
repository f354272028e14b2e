/*
 * Handles the scan-in-progress screen and adds a cancel endpoint that asks the device to cancel
 * its scan job before the page continues. The cancel POST finds the request's device session
 * through DeviceSessionUtil. If that session has scan job details, SharpOsaN2Manager.cancelScanJob
 * is called. On success, the base in-progress page is shown with isCanceling set; otherwise the
 * user is redirected to scan-stop. Model attributes always disable the logout button and let a
 * request parameter disable the cancel button.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanInProgressController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for Scan in progress action. Intercept cancel in progress button press and ensure to send cancel job
 * request to device before continuing.
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanInProgressController extends ScanInProgressController {

  /**
   * Path segment shared by the cancel POST mapping and getScanCancelRedirectUrl, so both use the
   * same value.
   */
  private static final String SHARP_CANCEL_SCAN_REDIRECT_URI = "scan-in-progress-cancelled";

  /**
   * Full mapping template; for example, device 42 gives /42/scan-in-progress-cancelled.
   */
  public static final String SCAN_IN_PROGRESS_CANCEL_URI = "/{deviceId}/" + SHARP_CANCEL_SCAN_REDIRECT_URI;

  /**
   * Provides the request's device session and sends the cancel command to the device.
   */
  private final SharpOsaN2Manager sharpOsaN2Manager;

  /**
   * Spring autowires this protected constructor. Only the manager is kept here; everything else
   * goes to the base class.
   */
  @Autowired
  protected SharpOsaN2ScanInProgressController(ExtDeviceAPI extDeviceAPI,
                                               @SharpOsaN2 DeviceResources resources,
                                               @SharpOsaN2 DeviceStyle style,
                                               MessageSource messageSource,
                                               UserSession userSession,
                                               EventBus eventBus,
                                               ResourceConfig resourceConfig,
                                               ScanSettings scanSettings,
                                               SharpOsaN2Manager sharpOsaN2Manager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);

    this.sharpOsaN2Manager = sharpOsaN2Manager;
  }

  /**
   * Sends the cancel job command to the device and shows the scan in progress page while cancelling.
   */
  @PostMapping(path = SCAN_IN_PROGRESS_CANCEL_URI)
  public String showScanInProgressAfterCancel(@PathVariable("deviceId") @DeviceId
                                              @IntegratedScanningEnabled
                                              long deviceId,
                                              @RequestParam(name = "scans-completed", defaultValue = "0")
                                              int pagesCompleted,
                                              Model model,
                                              RedirectAttributes redirectAttributes,
                                              HttpServletRequest request) {

    // Yields false in three cases: there is no session, the session has no scan job details, or
    // cancelScanJob itself returns false. Only a true result from the device cancel leads to the
    // in-progress page.
    boolean isCanceling = DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
        .filter(DeviceSession::hasScanJobDetails)
        .map(sharpOsaN2Manager::cancelScanJob)
        .orElse(false);

    if (isCanceling) {
      // Tells the view that a cancel is under way before the base controller builds the
      // in-progress page.
      model.addAttribute("isCanceling", true);
      // Reuses the base handler with the scans-completed count from the request, which is 0 when
      // the parameter is absent.
      return super.showScanInProgress(deviceId, pagesCompleted, model, redirectAttributes);
    }
    // If not canceling go straight to the scan stop page
    return UrlUtil.getControllerRedirect("scan-stop", deviceId);
  }

  @ModelAttribute("disableLogoutButton")
  public boolean getDisableLogoutButton() {
    // Fixed at true for every request handled by this controller, so the view always receives
    // disableLogoutButton as true.
    return true;
  }

  /**
   * Returns only the relative segment, not the full mapping that includes the device id.
   */
  protected String getScanCancelRedirectUrl() {
    return SHARP_CANCEL_SCAN_REDIRECT_URI;
  }

  /**
   * Copies the disable-cancel-button query parameter into the model, defaulting to false. The
   * lifecycle controller's populateRedirectAttributesForScanInProgressFromStart adds this
   * parameter as true.
   */
  @ModelAttribute("disableCancelButton")
  public boolean isScanCancelButtonDisabled(@RequestParam(name = "disable-cancel-button", defaultValue = "false")
                                            boolean scanDisableCancelButton) {
    return scanDisableCancelButton;
  }

  protected String getPageTemplate(final RedirectAttributes redirectAttributes) {
    // Always the SharpOsaN2 in-progress template; the redirect attributes are not consulted.
    return SharpOsaN2Template.SCAN_IN_PROGRESS.getPath();
  }
}
