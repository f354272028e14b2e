/*
 * Builds the device home page and records which workflow the user picked. showHomePage passes
 * false for both force checkboxes through PrintLifecycleHelper and sets the session workflow to
 * DEVICE_FUNCTIONS. buildModel then adds the release result, held job and page counts, the scan
 * and release flags, the button titles and, where it applies, the balance of the charged account.
 * selectWorkflow stores a chosen workflow in the DeviceSession and redirects to account selection.
 * The per-device DeviceSession from AbstractController is the shared state, and buildModel clears
 * its selected print job lists whenever release is enabled.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.PrintLifecycleHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *         This controller handles requests to the home page. It displays the
 *         functions available to the user.
 */

@Controller
@RequestMapping("/konica/ioption/{deviceId}/home")
public class HomeController extends  AbstractController {

  public static final String PAGE_URI = "home";
  public static final String PAGE_PATH = "konica/home";

  /**
   * Model attribute names that the home view reads; buildModel sets each of them on every request.
   */
  protected static final String HELD_PAGES_COUNT_ATTR = "heldPages";
  protected static final String HELD_JOBS_COUNT_ATTR = "heldJobs";
  protected static final String SCAN_ENABLED_ATTR = "scanEnabled";
  protected static final String RELEASE_ENABLED_ATTR = "releaseEnabled";
  protected static final String SHOW_BALANCE_HOME_SCREEN_ATTR = "showBalance";
  protected static final String IS_AUTO_CHARGE_TO_USER_ACCOUNT_ATTR = "isAutoChargeAccount";
  protected static final String DEVICE_FUNCTION_BUTTON_TITLE = "deviceFunctionTitle";
  protected static final String INTEGRATED_SCANNING_BUTTON_TITLE = "integratedScanningTitle";
  private final ExtDeviceAPI extDeviceAPI;
  private final ExtDeviceReleaseAPI extDeviceReleaseApi;
  private final PrintLifecycleHelper printLifecycleHelper;

  @Autowired
  public HomeController(
      final ExtDeviceAPI extDeviceAPI,
      final ExtDeviceReleaseAPI extDeviceReleaseApi,
      final PrintLifecycleHelper printLifecycleHelper
  ) {
    this.extDeviceAPI = extDeviceAPI;
    this.extDeviceReleaseApi = extDeviceReleaseApi;
    this.printLifecycleHelper = printLifecycleHelper;
  }

  /**
   * The workflow parameter is converted to a DeviceSessionWorkflow constant by name, so a value
   * that names no constant fails binding before the session changes.
   */
  @RequestMapping(path = "/workflow", method = RequestMethod.POST)
  public String selectWorkflow(
      @PathVariable final long deviceId,
      @RequestParam final DeviceSessionWorkflow workflow
  ) throws ServiceException {
    getDeviceSession(deviceId).setDeviceSessionWorkflow(workflow);
    // Redirects after the POST, so the account selection page reads the workflow just stored in
    // the session.
    return "redirect:" + getUriFactory().getAccountSelectionControllerPath(deviceId);
  }

  @RequestMapping(method = RequestMethod.GET)
  public String showHomePage(
      final Locale locale,
      final Model model,
      @PathVariable("deviceId") @DeviceId final long deviceId,
      @ModelAttribute final LayoutData layoutData,
      @ModelAttribute("releaseResponse") @Nullable final JobReleaseResponse releaseResponse,
      @RequestParam(value = "jobsAutoReleased", defaultValue = "-1") final int jobsAutoReleased
  ) throws ServiceException {
    // Runs on every GET before the model is built, passing false for both checkbox values.
    this.printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), false, false);

    DeviceSession deviceSession = getDeviceSession(deviceId);
    String username = deviceSession.getLoginContext().getUsername();
    // Loading the home page always resets the workflow to DEVICE_FUNCTIONS, replacing any workflow
    // set earlier by selectWorkflow.
    deviceSession.setDeviceSessionWorkflow(DeviceSessionWorkflow.DEVICE_FUNCTIONS);

    // The scan and release checks run here and are passed into buildModel as plain flags.
    this.buildModel(
        model,
        layoutData,
        locale,
        deviceId,
        username,
        jobsAutoReleased,
        this.extDeviceAPI.hasIntegratedScanActions(deviceId, username, true),
        this.extDeviceAPI.isPrintReleaseEnabled(deviceId),
        releaseResponse);

    return PAGE_PATH;
  }

  /**
   * Adds every home page attribute and sets the LayoutData flags. The session is fetched again by
   * deviceId, and its selected and no-account print job lists are cleared when release is enabled.
   */
  private void buildModel(
      final Model model,
      final LayoutData layoutData,
      final Locale locale,
      final long deviceId,
      final String username,
      final int jobsAutoReleased,
      final boolean scanningEnabled,
      final boolean releaseEnabled,
      @Nullable final JobReleaseResponse releaseResponse) throws ServiceException {

    DeviceSession deviceSession = getDeviceSession(deviceId);

    // Build the model
    // =====================================================================================

    model.addAttribute("jobsAutoReleased", jobsAutoReleased);

    // releaseResponse is null unless a release result is supplied, because defaultReleaseResponse
    // fills the attribute with null. Only after a release does the model get a status, message and
    // job count.
    if (releaseResponse != null) {
      String releaseMessage = this.printLifecycleHelper.getReleaseResultMessage(releaseResponse, locale);
      this.printLifecycleHelper.updateModelWithReleaseResult(model, releaseResponse.status.name(),
          releaseResponse.jobsReleased, releaseMessage);
      model.addAttribute("requestedJobs", releaseResponse.jobsReleased);
    }

    model.addAttribute(RELEASE_ENABLED_ATTR, releaseEnabled);
    // When release is enabled, the held job summary supplies both counts, and the session's job
    // selections are emptied so a new release starts with none chosen. When it is disabled, both
    // counts are 0.
    if (releaseEnabled) {
      HeldPrintJobsSummary heldPrintJobsSummary = this.extDeviceReleaseApi.getHeldPrintJobsSummary(deviceId, username);
      model.addAttribute(HELD_JOBS_COUNT_ATTR, heldPrintJobsSummary.getJobCount());
      model.addAttribute(HELD_PAGES_COUNT_ATTR, heldPrintJobsSummary.getTotalPages());
      deviceSession.getSelectedPrintJobs().clear();
      deviceSession.getPrintJobsWithNoAccount().clear();
    } else {
      model.addAttribute(HELD_JOBS_COUNT_ATTR, 0);
      model.addAttribute(HELD_PAGES_COUNT_ATTR, 0);
    }

    model.addAttribute(SCAN_ENABLED_ATTR, scanningEnabled);

    // Only the exact value "Y" turns the balance on; "y", "N" or a missing setting all give false.
    boolean displayBalance = "Y".equals(this.extDeviceAPI.getDeviceConfig(deviceId, "system.home-screen.show-balance"));
    boolean isAccountSelectionRequired = extDeviceAPI.isAccountSelectionRequired(username, deviceId);

    String deviceFunctionButtonTitle = deviceSession.getDeviceConfig().getBrowserDeviceFunctionButtonTitle();
    String scanAppButtonTitle = deviceSession.getDeviceConfig().getBrowserIntegratedScanningButtonTitle();

    // A title of "DEFAULT" in any letter case is replaced by the localized built-in label; any
    // other value is shown as configured.
    if ("DEFAULT".equalsIgnoreCase(deviceFunctionButtonTitle)) {
      model.addAttribute(DEVICE_FUNCTION_BUTTON_TITLE, Messages.getString(Constants.MESSAGES_CLASS, locale, "home-button-device-functions"));
    } else {
      model.addAttribute(DEVICE_FUNCTION_BUTTON_TITLE, deviceFunctionButtonTitle);
    }

    if ("DEFAULT".equalsIgnoreCase(scanAppButtonTitle)) {
      model.addAttribute(INTEGRATED_SCANNING_BUTTON_TITLE, Messages.getString(Constants.MESSAGES_CLASS, locale, "home-button-scan"));
    } else {
      model.addAttribute(INTEGRATED_SCANNING_BUTTON_TITLE, scanAppButtonTitle);
    }

    model.addAttribute(SHOW_BALANCE_HOME_SCREEN_ATTR, displayBalance);
    // The user counts as auto-charged exactly when no account selection is required.
    model.addAttribute(IS_AUTO_CHARGE_TO_USER_ACCOUNT_ATTR, !isAccountSelectionRequired);

    // The balance is looked up only when it will be shown and the account is chosen automatically.
    if (!isAccountSelectionRequired && displayBalance) {
      SharedAccount allocatedAccount = getAllocatedAccount(deviceId, username);
      // A null account from getAllocatedAccount throws NullPointerException here. Otherwise an id
      // such as 42 is passed on as Long 42, and -1 is passed as null.
      long accountId = Objects.requireNonNull(allocatedAccount).getAccountId();
      // An account id of -1 means no specific account
      AvailableCreditAndBalance creditAndBalance =
          extDeviceAPI.getAvailableCreditAndBalance(deviceId, username, (accountId != -1L ? Long.valueOf(accountId) : null));
      model.addAttribute("unrestricted", creditAndBalance.isUnrestricted());
      model.addAttribute("account", allocatedAccount);
      model.addAttribute("balance", extDeviceAPI.formatBalance(creditAndBalance.getBalance(), locale));
    }

    // The release-all button is shown only when the session reports a release station.
    layoutData.setShowReleaseAllButton(deviceSession.isReleaseStation());
    layoutData.setShowUsername(true);
    layoutData.setShowLogoutButton(true);
    layoutData.setShowFooter(true);
  }

  /**
   * Uses the auto-charged shared account from the user's selection options. When the options or
   * that account are null, it falls back to the user's personal account, and it throws
   * ApplicationException if that Optional is empty.
   */
  private SharedAccount getAllocatedAccount(final long deviceId, final String username) {
    return Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(username, deviceId))
        .map(AccountSelectionOptions::getAutoChargedSharedAccount)
        .orElseGet(() -> extDeviceAPI.getPersonalAccount(username, null, deviceId)
            .orElseThrow(() -> new ApplicationException("Can't find personal account for user " + username)));
  }

  /**
   * Fills the releaseResponse attribute with null so that showHomePage's parameter resolves to
   * null when no release result is supplied.
   */
  @Nullable
  @ModelAttribute("releaseResponse")
  public JobReleaseResponse defaultReleaseResponse() {
    return null;
  }

}
