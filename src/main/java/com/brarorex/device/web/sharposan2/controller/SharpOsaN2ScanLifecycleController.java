/*
 * Manages starting and pricing scan jobs for this platform on top of the generic
 * ScanLifecycleController, typed to SharpOsaN2ScanJob and SharpOsaN2ScanSession.
 * createDeviceScanSession bundles the injected collaborators into a new SharpOsaN2ScanSession for
 * each server job id; these include the device manager, security provider, escrow handler,
 * executor and request locale. preScanStartValidation rejects black-and-white JPEG before a scan
 * starts. getAdditionalCostForCurrentJobs prices the pages already scanned in the current job. The
 * redirect into the in-progress page carries a flag that disables that page's cancel button.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanLifecycleController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanExecutorService;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanJob;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for Scan Lifecycle management (Scan button and all related settings).
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanLifecycleController extends ScanLifecycleController<SharpOsaN2ScanJob, SharpOsaN2ScanSession> {

  /**
   * These six collaborators are held only to be passed into each new SharpOsaN2ScanSession; the
   * request also supplies that session's locale.
   */
  private final SharpOsaN2Manager sharpOsaN2Manager;
  private final HttpServletRequest servletRequest;
  private final ServerConfig serverConfig;
  private final SharpOsaN2SecurityProvider securityProvider;
  private final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler;
  private final SharpOsaN2ScanExecutorService executorService;

  /**
   * Spring injects all fourteen arguments. The first eight go to the base class and the remaining
   * six are stored for session creation.
   */
  @Autowired
  protected SharpOsaN2ScanLifecycleController(ExtDeviceAPI extDeviceAPI,
                                              @SharpOsaN2 DeviceResources resources,
                                              @SharpOsaN2 DeviceStyle style,
                                              MessageSource messageSource,
                                              UserSession userSession,
                                              EventBus eventBus,
                                              ScanSettings scanSettings,
                                              ResourceConfig resourceConfig,
                                              SharpOsaN2Manager sharpOsaN2Manager,
                                              HttpServletRequest servletRequest,
                                              ServerConfig serverConfig,
                                              SharpOsaN2SecurityProvider securityProvider,
                                              SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
                                              SharpOsaN2ScanExecutorService executorService) {
    // Pass through to superclass
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);

    // None of the stored collaborators is used until createDeviceScanSession is called.
    this.sharpOsaN2Manager = sharpOsaN2Manager;
    this.servletRequest = servletRequest;
    this.serverConfig = serverConfig;
    this.securityProvider = securityProvider;
    this.escrowTransactionHandler = escrowTransactionHandler;
    this.executorService = executorService;
  }

  /**
   * Builds the platform-specific session the base lifecycle uses for the given server job id.
   */
  @Override
  protected SharpOsaN2ScanSession createDeviceScanSession(String serverJobId) {
    // Creates a new session on every call. The locale is read from the current request when the
    // session is created and passed alongside messageSource.
    return new SharpOsaN2ScanSession(serverJobId,
                                     sharpOsaN2Manager,
                                     eventBus,
                                     userSession,
                                     servletRequest,
                                     serverConfig,
                                     securityProvider,
                                     extDeviceAPI,
                                     escrowTransactionHandler,
                                     messageSource,
                                     servletRequest.getLocale(),
                                     executorService);
  }

  /**
   * Validates the scan settings before the scan job is started, throwing a
   * {@link ConstraintViolationException} for an unsupported combination.
   */
  protected void preScanStartValidation() {

    // validate that we don't allow JPEG in black and white.
    if (scanSettings.getColorMode().equals(ColorModeEnum.BLACK_AND_WHITE) &&
        scanSettings.getFileType().equals(FileTypeEnum.JPEG)) {

      // The message is a braced key for the validation message source, with an empty violation
      // set. Colour mode BLACK_AND_WHITE with file type JPEG lands here; any other combination
      // passes.
      throw new ConstraintViolationException("{device.web.validation.scan-action.settings.JPEG-BLACK_AND_WHITE}", Collections.emptySet());
    }

  }

  /**
   * Prices only the pages already completed in the user session's current scan job.
   */
  @Override
  protected double getAdditionalCostForCurrentJobs() {
    // For example, a job with 3 pages completed yields getScanCost(3). If there is no job, or its
    // page count is null, the base class result is used instead.
    return userSession.getScanJob()
                   .map(CommonScanJob::getPagesCompleted)
                   .map(pages -> this.getScanCost(pages))
                   .orElseGet(super::getAdditionalCostForCurrentJobs);
  }

  protected void populateRedirectAttributesForScanInProgressFromStart(RedirectAttributes redirectAttributes) {
    // Sets disable-cancel-button to true on the redirect, and SharpOsaN2ScanInProgressController
    // reads it into its disableCancelButton model attribute.
    redirectAttributes.addAttribute("disable-cancel-button", true);
  }

}
