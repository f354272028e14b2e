/*
 * Handles the print-settings page for one held print job on a device. showPrintSettings works out
 * which job to show, applies the force checkboxes and the posted job selection to the
 * DeviceSession, then showPrintSettingsInternal loads the job through ExtDeviceReleaseAPI and
 * fills the model. The change, reset and account endpoints write settings back through
 * PrintLifecycleHelper or ExtDeviceReleaseAPI, then redirect to the release list, the logout path
 * or this page. jobCost returns a cost map for proposed settings without saving them. State is
 * shared through DeviceSession: jobs to release, selected jobs, jobs left without an account, and
 * pre-selected account data.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.Formatter;

import com.google.common.base.Strings;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.PrintLifecycleHelper;
import com.brarorex.device.web.konica.helper.KMExtDeviceHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintSettingsEnabled;
import com.brarorex.server.lang.SupplierExceptionUtils;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + PrintSettingsController.PAGE_URI)
public class PrintSettingsController extends AbstractController {
  private static final Logger logger = LoggerFactory.getLogger(PrintSettingsController.class);

  /**
   * Appended to the class mapping and passed by setJobAccount as the page to return to after
   * account selection.
   */
  public static final String PAGE_URI = "print-settings";
  protected static final String PRINT_JOB_ATTR = "printJob";
  protected static final String ACCOUNT_NAME_ATTR = "accountName";
  protected static final String PRINT_JOB_CUSTOM_FORMATTED_TIME_ATTR =
      "printJobCustomFormattedTime";
  /**
   * Passed as the title argument of the message page shown when a job can no longer be found.
   */
  protected static final String TITLE_CODE = "print-settings.title";
  protected static final String DUPLEX_OPTIONS_ATTR = "duplexOptions";
  protected static final String JOB_DUPLEX_MODE_ATTR = "jobDuplexMode";
  protected static final String COLOR_OPTIONS_ATTR = "colorOptions";
  protected static final String JOB_COLOR_MODE_ATTR = "jobColorMode";
  protected static final String ACCOUNT_CHANGED_ATTR = "accountChanged";
  protected static final String SHOW_BALANCE_ATTR = "showBalance";
  protected static final String SHOW_ACCOUNT_ATTR = "showAccount";


  private final ExtDeviceAPI extDeviceApi;
  private final ExtDeviceReleaseAPI extDeviceReleaseApi;
  private final MessageSource messageSource;
  private final KMExtDeviceHelper extDeviceHelper;
  private final PrintLifecycleHelper printLifecycleHelper;

  @Autowired
  public PrintSettingsController(
      final ExtDeviceAPI extDeviceApi,
      final ExtDeviceReleaseAPI extDeviceReleaseApi,
      final MessageSource messageSource,
      final KMExtDeviceHelper extDeviceHelper,
      final PrintLifecycleHelper printLifecycleHelper) {
    this.extDeviceApi = extDeviceApi;
    this.extDeviceReleaseApi = extDeviceReleaseApi;
    this.messageSource = messageSource;
    this.extDeviceHelper = extDeviceHelper;
    this.printLifecycleHelper = printLifecycleHelper;
  }

  @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
  public String showPrintSettings(
      final Locale locale,
      final Model model,
      final RedirectAttributes redirectAttributes,
      @ModelAttribute final LayoutData layoutData,
      @ModelAttribute("releaseResponse") final @Nullable JobReleaseResponse releaseResponse,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam(name = "jobId", required = false) String jobId,
      @RequestParam(name = "selected-jobs", required = false) final @Nullable String selectedJobs,
      @RequestParam(value = "force-grayscale", defaultValue = "false") final boolean forceGrayscale,
      @RequestParam(value = "force-duplex", defaultValue = "false") final boolean forceDuplex)
      throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);

    // Runs before the job is resolved; both flags default to false, so a request without them
    // passes false for each.
    printLifecycleHelper.updateForceCheckboxes(deviceSession, forceGrayscale, forceDuplex);

    // Without a jobId, fall back to the single job selected for release
    if (jobId == null) {
      // The fallback accepts exactly one job to release; with zero or several, for example two
      // selected jobs and no jobId, the request fails.
      if (deviceSession.getPrintJobsToRelease().size() != 1) {
        throw new ServiceException(
            "Required parameter jobId was not given and a selected job was not found");
      }
      jobId = deviceSession.getPrintJobsToRelease().iterator().next();
    }

    // A null parameter leaves the selection untouched, while an empty string clears it because
    // jobsAsSet returns an empty set.
    if (selectedJobs != null) {
      // This updates the selected jobs from the ones passed in - they could
      // be being unselected (and they could also have multiple selected)
      final Set<String> currentSelectedPrintJobs = deviceSession.getSelectedPrintJobs();
      // Clearing before adding replaces the selection rather than merging it, so any job missing
      // from the parameter ends up unselected.
      currentSelectedPrintJobs.clear();
      currentSelectedPrintJobs.addAll(jobsAsSet(selectedJobs));
    }

    // releaseResponse is null unless an earlier step supplied one; the helper receives it either
    // way.
    printLifecycleHelper.updateModelWithReleaseResult(locale, model, releaseResponse);
    return showPrintSettingsInternal(locale, model, redirectAttributes, layoutData, deviceId, jobId);
  }

  /**
   * Supplies null as the default "releaseResponse" model attribute, so the nullable handler
   * parameter resolves when no earlier request provided one.
   */
  @ModelAttribute(name = "releaseResponse")
  public @Nullable JobReleaseResponse defaultReleaseResponse() {
    return null;
  }

  @RequestMapping(
      method = {RequestMethod.GET, RequestMethod.POST},
      path = "changeSettings")
  public String changePrintSettings(
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("jobId") final String jobId,
      @RequestParam("copies") final int copies,
      @RequestParam("duplexMode") final String duplexMode,
      @RequestParam("colorMode") final String colorMode)
      throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final String username = deviceSession.getLoginContext().getUsername();
    // Saves the edited settings before the redirect; this path is the page's back target, which is
    // reached by GET.
    printLifecycleHelper.updateHeldPrintJob(deviceId, username, jobId, copies, duplexMode, colorMode);
    return "redirect:" + getUriFactory().getPrintReleaseControllerPath(deviceId);
  }

  @RequestMapping(
      method = {RequestMethod.GET, RequestMethod.POST},
      path = "changeSettingsAndLogout")
  public String changePrintSettingsAndLogout(
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("jobId") final String jobId,
      @RequestParam("copies") final int copies,
      @RequestParam("duplexMode") final String duplexMode,
      @RequestParam("colorMode") final String colorMode)
      throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final String username = deviceSession.getLoginContext().getUsername();
    // Same save as changeSettings; it is the page's logout target, so leaving by logout keeps the
    // edits.
    printLifecycleHelper.updateHeldPrintJob(deviceId, username, jobId, copies, duplexMode, colorMode);

    logger.debug("Logging out from Print-Settings");
    return "redirect:" + getUriFactory().getLogoutControllerPath(deviceId);
  }

  @RequestMapping(
      method = {RequestMethod.GET, RequestMethod.POST},
      path = "resetToOriginal")
  public String resetToOriginal(
      final Locale locale,
      final RedirectAttributes redirectAttributes,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("jobId") final String jobId)
      throws ServiceException {

    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final String username = deviceSession.getLoginContext().getUsername();
    final HeldPrintJob job = extDeviceReleaseApi.getHeldPrintJob(deviceId, username, jobId);
    // A missing job shows the not-available message with the release list as the way onward, and
    // nothing is updated.
    if (job == null) {
      return displayMessagePage(
          deviceId,
          redirectAttributes,
          TITLE_CODE,
          messageSource.getMessage("print-settings.job-details.job-not-available", null, locale),
          getUriFactory().getPrintReleaseControllerPath(deviceId));
    }
    // Copies, duplex, grayscale and account all come from the job's original settings; an original
    // without an account passes null as the account.
    printLifecycleHelper.updateHeldPrintJob(deviceId, username, jobId,
        job.getOriginalSettings().getCopies(),
        job.getOriginalSettings().isDuplex(),
        job.getOriginalSettings().isGrayscale(),
        job.getOriginalSettings().getAccountInfo().orElse(null));
    // Remember jobs that are left without an account
    if (job.getOriginalSettings().getAccountInfo().isEmpty()) {
      // Recorded in the session set of jobs that have no account after the reset.
      deviceSession.getPrintJobsWithNoAccount().add(jobId);
    }

    // Reloads this page for the same job so the restored settings are displayed.
    return "redirect:"
        + getUriFactory().getPrintSettingsControllerPath(deviceId)
        + "?jobId="
        + jobId;
  }

  @RequestMapping(
      method = {RequestMethod.GET},
      path = "jobCost",
      produces = "application/json")
  public @ResponseBody Map<String, String> calculateJobCost(
      final Locale locale,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("jobId") final String jobId,
      @RequestParam("copies") final int copies,
      @RequestParam("duplexMode") final String duplexMode,
      @RequestParam("colorMode") final String colorMode)
      throws ServiceException {

    logger.debug(
        "Calculating cost for job:{}, with: copies={}, duplexMode={}, colorMode={}",
        jobId,
        copies,
        duplexMode,
        colorMode);
    final String username = getDeviceSession(deviceId).getLoginContext().getUsername();
    // Modes become booleans by exact name comparison; any string other than the ENABLED name means
    // no duplex, and only the GRAYSCALE name means grayscale.
    final PrintSettingUpdates updates =
        PrintSettingUpdates.builder()
            .set(PrintSettingType.COPIES, copies)
            .set(PrintSettingType.DUPLEX, duplexMode.equals(DuplexModeEnum.ENABLED.getName()))
            .set(PrintSettingType.GRAYSCALE, colorMode.equals(ColorModeEnum.GRAYSCALE.getName()))
            .build();

    // The cost is worked out for this one job with the proposed updates; nothing is written back
    // to the job.
    return printLifecycleHelper.getCostCalculationMap(
        deviceId, locale, username, Collections.singletonList(jobId), updates);
  }

   protected String showPrintSettingsInternal(
      final Locale locale,
      final Model model,
      final RedirectAttributes redirectAttributes,
      final LayoutData layoutData,
      final long deviceId,
      final String jobId)
      throws ServiceException {
    // Put the held print job and its display settings into the model and
    // return our JSP page:

    // Query the devices' [external] server for the HeldPrintJob Instance.
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final String username = deviceSession.getLoginContext().getUsername();
    // Looked up fresh on every render, so edits saved by other endpoints show up on the next
    // display.
    final HeldPrintJob job = extDeviceReleaseApi.getHeldPrintJob(deviceId, username, jobId);
    if (job == null) {
      return displayMessagePage(
          deviceId,
          redirectAttributes,
          TITLE_CODE,
          messageSource.getMessage("print-settings.job-details.job-not-available", null, locale),
          getUriFactory().getPrintReleaseControllerPath(deviceId));
    }

    // Add a couple of fields (either already on the job object, from
    // the super-class, or that we must work out for display):
    model.addAttribute(PRINT_JOB_ATTR, job);
    final String timeFormat = Formatter.formatStandardDateTime(job.getTime(), locale);
    model.addAttribute(PRINT_JOB_CUSTOM_FORMATTED_TIME_ATTR, timeFormat);

    final boolean showAccount = extDeviceReleaseApi.isShowHeldPrintJobAccount();
    final boolean showCost = deviceSession.getDeviceConfig().isReleaseShowCost();
    // All four conditions must hold, for example an account that is shown is still hidden from the
    // balance line when showCost is off or the job has no account info.
    final boolean showBalance =
        showAccount
            && extDeviceReleaseApi.isShowHeldPrintJobAccountBalance()
            && showCost
            && job.getAccountInfo().isPresent();
    model.addAttribute(SHOW_ACCOUNT_ATTR, showAccount);
    model.addAttribute(SHOW_BALANCE_ATTR, showBalance);
    model.addAttribute("showCost", showCost);

    if (showAccount) {
      model.addAttribute(
          ACCOUNT_NAME_ATTR,
          extDeviceReleaseApi.getHeldPrintJobAccountName(deviceId, username, jobId));
      // True when the job no longer has its original account; when accounts are hidden it is
      // forced to false so the view always gets the attribute.
      model.addAttribute(ACCOUNT_CHANGED_ATTR, !job.hasOriginalAccount());

    } else model.addAttribute(ACCOUNT_CHANGED_ATTR, false);
    // The balance is fetched only when it will be shown; "unrestricted" is the inverse of the
    // balance's restricted flag.
    if (showBalance) {
      final AvailableCreditAndBalance creditAndBalance =
          extDeviceReleaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId);
      model.addAttribute("unrestricted", !creditAndBalance.isRestricted());
      model.addAttribute("balance", extDeviceApi.formatBalance(creditAndBalance.getBalance(), locale));
    }
    // Keeps only the first two names in DuplexModeEnum's list order as the selectable duplex
    // options.
    model.addAttribute(
        DUPLEX_OPTIONS_ATTR,
        DuplexModeEnum.getEnumList().stream().map(org.apache.commons.lang.enums.Enum::getName).limit(2)
            .collect(Collectors.toList()));
    // The current modes are mapped to the same names used in the option lists, so each one matches
    // an option string.
    model.addAttribute(
        JOB_DUPLEX_MODE_ATTR, job.isDuplex() ? DuplexModeEnum.ENABLED.getName() : DuplexModeEnum.DISABLED.getName());
    model.addAttribute(
        COLOR_OPTIONS_ATTR, Arrays.asList(ColorModeEnum.COLOR.getName(), ColorModeEnum.GRAYSCALE.getName()));
    model.addAttribute(
        JOB_COLOR_MODE_ATTR,
        job.isGrayscale() ? ColorModeEnum.GRAYSCALE.getName() : ColorModeEnum.COLOR.getName());

    // Read from the device's own config, separately from the session's device config used for
    // showCost.
    model.addAttribute("autoSubmit", 
        extDeviceHelper.getDevice(deviceId).getConfig().isAutoSubmitAtLogin());

    // Configure the part of the layout that should be visible/active etc

    // Set up the back URI
    layoutData.setShowBackButton(true);
    // Going back first saves any changed print settings
    layoutData.setBackTarget(getUriFactory().getPrintSettingsControllerPath(deviceId) + "/changeSettings");
    // GET matches the changeSettings mapping, which accepts GET and POST.
    layoutData.setBackFormMethod(RequestMethod.GET);

    layoutData.setShowLogoutButton(true);
    // Logging out first saves any changed print settings
    layoutData.setLogoutTarget(
        getUriFactory().getPrintSettingsControllerPath(deviceId) + "/changeSettingsAndLogout");

    // Return the full name of the next step in our flow
    return "konica/print-settings";
  }

  /**
   * Account selection step
   *
   * <p>Optionally saves the given print settings, then sets the job account from the
   * pre-selected account data (or the personal account) and shows the print settings again.
   */
  @RequestMapping(
      params = {"set-job-account", "jobId"},
      method = {RequestMethod.GET, RequestMethod.POST})
  public String setJobAccount(
      final Model model,
      final Locale locale,
      final RedirectAttributes redirectAttributes,
      final LayoutData layoutData,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("jobId") final String jobId,
      @RequestParam(name = "copies", required = false) final Integer copies,
      @RequestParam(name = "duplexMode", required = false) final String duplexMode,
      @RequestParam(name = "colorMode", required = false) final String colorMode,
      @RequestParam(name = "returning", required = false) final boolean returning)
      throws ServiceException {

    // Settings are saved only when all three values arrive; copies is an Integer so its absence
    // shows as null, and a partial set is ignored.
    if ((copies != null) && (duplexMode != null) && (colorMode != null)) {
      final DeviceSession deviceSession = getDeviceSession(deviceId);
      final String username = deviceSession.getLoginContext().getUsername();
      printLifecycleHelper.updateHeldPrintJob(deviceId, username, jobId, copies, duplexMode, colorMode);
    }

    // rethrowSupplier wraps showPrintSettingsInternal, which declares ServiceException, so it fits
    // a plain Supplier; updateAccount runs it after the account has been applied.
    return updateAccount(
        deviceId,
        jobId,
        PAGE_URI,
        returning,
        SupplierExceptionUtils.rethrowSupplier(
            () -> showPrintSettingsInternal(
                locale, model, redirectAttributes, layoutData, deviceId, jobId)),
        redirectAttributes);
  }

  /**
   * Builds the return target, then hands withAccount the target with "&set-job-account" appended,
   * the returning flag and a callback. The callback sets the job account from the session's
   * pre-selected account data and then runs the given action.
   */
  String updateAccount(
      final long deviceId,
      final String jobId,
      final String returnToPage,
      final boolean returning,
      final Supplier<String> action,
      final RedirectAttributes redirectAttributes)
      throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    // The job id is URL-encoded, so "a b&c" becomes "a+b%26c" and cannot break the query string.
    final String target =
        returnToPage + "?jobId=" + URLEncoder.encode(jobId, StandardCharsets.UTF_8);
    return withAccount(
        returning,
        target + "&set-job-account",
        redirectAttributes,
        () -> {
          final Map<String, String> preSelectedAccountData =
              deviceSession.getPreSelectedAccountData();
          // A non-numeric "preSelectedAccount" value makes Long.valueOf throw
          // NumberFormatException; an absent key selects the personal account.
          final Long sharedAccountId =
              preSelectedAccountData.get("preSelectedAccount") == null
                  ? null
                  : Long.valueOf(preSelectedAccountData.get("preSelectedAccount"));
          // A shared account gets its comment and invoiced flag from the same map. Boolean.valueOf
          // gives true only for "true" in any case, and an absent flag stays null.
          final Object o =
              sharedAccountId != null
                  ? SharedAccountInfo.builder(sharedAccountId)
                      .comment(preSelectedAccountData.get("accountComment"))
                      .invoiced(
                          preSelectedAccountData.get("accountInvoiced") == null
                              ? null
                              : Boolean.valueOf(preSelectedAccountData.get("accountInvoiced")))
                      .build()
                  : AccountInfo.personalAccount();
          final PrintSettingUpdates settings =
              PrintSettingUpdates.builder().set(PrintSettingType.ACCOUNT_INFO, o).build();
          String username = deviceSession.getLoginContext().getUsername();
          extDeviceReleaseApi.updateHeldPrintJob(deviceId, username, jobId, settings);
          // Cleared after the update so the same pre-selection is not applied to a later job.
          deviceSession.getPreSelectedAccountData().clear();
          return action.get();
        },
        target);
  }

  /**
   * Splits on commas without trimming: "a,b,a" gives {a, b}, "a, b" gives {"a", " b"}, trailing
   * empties are dropped so "a," gives {a}, but ",a" keeps "" as a job id.
   */
  Set<String> jobsAsSet(final @Nullable String selectedPrintJobs) {
    // split the string by ',' chars to give a list
    return Strings.isNullOrEmpty(selectedPrintJobs)
        ? Collections.emptySet()
        : Arrays.stream(selectedPrintJobs.split(",")).collect(Collectors.toSet());
  }
}
