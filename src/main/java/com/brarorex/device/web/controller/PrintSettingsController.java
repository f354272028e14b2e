/*
 * Serves the device web page for viewing and changing one held print job's copies, duplex, colour
 * mode and charged account, using the release API and user session inherited from
 * PrintLifecycleController. showPrintSettings looks up the job for the session user and fills the
 * model. The POST handlers are chosen by which extra request parameter is present (back, logout,
 * release-job, change-job-account); they write the form through the inherited updateHeldPrintJob
 * or hand it on, then redirect. Account changes take a redirect to the set-job-account mapping,
 * which renders this page again through updateAccount. A JSON endpoint prices proposed settings
 * without saving them.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.util.Formatter;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.JobAccountInfo;
import com.brarorex.device.web.model.PrintSettingsEnabled;
import com.brarorex.device.web.print.PrintJobException;
import com.brarorex.device.web.print.PrintJobMissingException;
import com.brarorex.device.web.print.PrintSettingDetailsForm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.SupplierExceptionUtils;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class PrintSettingsController extends PrintLifecycleController {

  /**
   * Every handler maps under this template, so each receives the deviceId path variable; the
   * job-cost endpoint sits one level below it.
   */
  private static final String PRINT_SETTINGS_MAPPING_URI = "/{deviceId}/print-settings";

  private static final String GET_JOB_COST_MAPPING_URI = PRINT_SETTINGS_MAPPING_URI + "/get-job-cost";

  private static final String PRINT_JOB_ATTR = "printJob";

  private static final String PRINT_JOB_CUSTOM_FORMATTED_TIME_ATTR = "printJobCustomFormattedTime";

  private static final String DUPLEX_OPTIONS_ATTR = "duplexOptions";

  private static final String COLOR_OPTIONS_ATTR = "colorOptions";

  /**
   * Package-visible so other code in this package can build the same logout redirect marker.
   */
  static final String SOURCE_REDIR_ATTR = "source";

  static final String SOURCE_REDIR_ATTR_VAL = "button-click";

  private static final String UPDATE_AND_RELEASE_REDIR_ATTR = "update-and-release-job";

  private static final String UPDATE_AND_RELEASE_REDIR_ATTR_VAL = "true";

  private static final String JOB_ID_REDIR_ATTR = "job-id";

  static final String REDIR_LOGOUT = "redirect:logout";

  private static final String REDIR_PRINT_RELEASE = "redirect:print-release";

  private static final String ACCOUNT_MODIFIED_ATTR = "accountModified";

  private static final String CURRENT_ACCOUNT_INFO_ATTR = "currentAccountInfo";

  private static final String SHOW_BALANCE_ATTR = "showBalance";

  private static final String SHOW_ACCOUNT_ATTR = "showAccount";

  private static final String SHOW_RESET_TO_ORIGINAL_ATTR = "showResetToOriginal";

  public PrintSettingsController(
      final ExtDeviceAPI extDeviceApi,
      final ExtDeviceReleaseAPI extDeviceReleaseApi,
      final DeviceResources resources,
      final DeviceStyle style,
      final MessageSource messageSource,
      final UserSession userSession,
      final EventBus eventBus,
      final ResourceConfig resourceConfig) {
    super(extDeviceApi, extDeviceReleaseApi, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }

  /**
   * Spring prefers the more specific mappings below that also require a params condition, so this
   * mapping renders the page when no action parameter such as back or logout is sent.
   */
  @RequestMapping(path = PRINT_SETTINGS_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
  @Transactional
  public String showPrintSettings(
      final Locale locale,
      final Model model,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("job-id") final String jobId
  ) throws PrintJobException {
    return showPrintSettingsInternal(locale, model, deviceId, jobId);
  }

  private String showPrintSettingsInternal(
      final Locale locale,
      final Model model,
      final long deviceId,
      final String jobId) throws PrintJobException {
    // The lookup is scoped to the session username, so a job belonging to another user or device
    // comes back null and ends in the exception below.
    final HeldPrintJob job = this.extDeviceReleaseAPI.getHeldPrintJob(deviceId, this.userSession.getUsername(), jobId);
    if (job != null) {
      model.addAttribute(PRINT_JOB_ATTR, job);
      String timeFormat = Formatter.formatStandardDateTime(job.getTime(), locale);
      // Some locale data puts a narrow no-break space (U+202F) into formatted times; it is swapped
      // for the ordinary no-break space U+00A0 before the string reaches the model.
      timeFormat = timeFormat.replace('\u202F', '\u00A0'); // non-breaking space
      model.addAttribute(PRINT_JOB_CUSTOM_FORMATTED_TIME_ATTR, timeFormat);
      final boolean showAccount = this.extDeviceReleaseAPI.isShowHeldPrintJobAccount();
      // All three conditions must hold; for example, with the account shown but showJobCost false,
      // the balance stays hidden and getJobAccountInfo skips the balance lookup.
      final boolean showBalance = showAccount && this.extDeviceReleaseAPI.isShowHeldPrintJobAccountBalance() && showJobCost(deviceId);
      model.addAttribute(SHOW_ACCOUNT_ATTR, showAccount);
      model.addAttribute(SHOW_BALANCE_ATTR, showBalance);
      if (showAccount) {
        // Added only when the account is shown, so the template must cope with currentAccountInfo
        // being absent.
        final JobAccountInfo jobAccountInfo = getJobAccountInfo(deviceId, jobId, showBalance, locale);
        model.addAttribute(CURRENT_ACCOUNT_INFO_ATTR, jobAccountInfo);
      }
      // Seeds the form with the job's current values; the action handlers below bind the posted
      // form back under this same name.
      model.addAttribute("printSettingsForm", new PrintSettingDetailsForm(job.isDuplex(), job.isGrayscale(), job.getCopies()));
      model.addAttribute(DUPLEX_OPTIONS_ATTR, DuplexModeEnum.getEnumList());
      // Only two colour choices are offered, while duplex uses the enum's full list.
      model.addAttribute(COLOR_OPTIONS_ATTR, Arrays.asList(ColorModeEnum.COLOR, ColorModeEnum.GRAYSCALE));
      model.addAttribute(SHOW_RESET_TO_ORIGINAL_ATTR, isShowResetToOriginal(job));
      // True once the job no longer carries its original account.
      model.addAttribute(ACCOUNT_MODIFIED_ATTR, !job.hasOriginalAccount());
      return getPageTemplate();
    } else {
      throw new PrintJobMissingException(getMessage("device.web.validation.job-details.job-not-available", locale));
    }
  }

  /**
   * Saves the form's current settings before leaving for account selection, then redirects with an
   * empty set-job-account parameter so the request lands on setJobAccount.
   */
  @PostMapping(path = PRINT_SETTINGS_MAPPING_URI, params = {"job-id", "change-job-account"})
  public String changeJobAccount(
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("job-id") final String jobId,
      final RedirectAttributes redirectAttributes,
      @ModelAttribute("printSettingsForm") final PrintSettingDetailsForm printSettingDetailsForm,
      final Locale locale) throws PrintJobException {
    updateHeldPrintJob(deviceId, jobId, printSettingDetailsForm, locale, false);
    redirectAttributes.addAttribute(JOB_ID_REDIR_ATTR, jobId);
    redirectAttributes.addAttribute("set-job-account", "");
    return "redirect:print-settings";
  }

  /**
   * Delegates to updateAccount with this page and a supplier that re-renders it; rethrowSupplier
   * lets the checked PrintJobException from showPrintSettingsInternal pass through a Supplier
   * lambda. A missing returning parameter binds as false because the parameter is a primitive
   * boolean.
   */
  @RequestMapping(path = PRINT_SETTINGS_MAPPING_URI, params = "set-job-account", method = {RequestMethod.GET, RequestMethod.POST})
  public String setJobAccount(
      final Model model,
      final Locale locale,
      final RedirectAttributes redirectAttributes,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("job-id") final String jobId,
      @RequestParam(name = "returning", required = false) final boolean returning) {

    return updateAccount(deviceId, jobId,
        DeviceTemplatePage.PRINT_SETTINGS.page,
        returning,
        SupplierExceptionUtils.rethrowSupplier(() -> showPrintSettingsInternal(locale, model, deviceId, jobId)),
        redirectAttributes);
  }

  /**
   * Subclasses can override this to render a different template while keeping the same model.
   */
  protected String getPageTemplate() {
    return DeviceTemplatePage.PRINT_SETTINGS.page;
  }

  /**
   * Splits a comma-separated list of job ids into a set: "a,b,a" gives {a, b}, null gives an empty
   * set, and an empty string gives a set holding one empty string, since splitting "" yields one
   * element.
   */
  Set<String> jobsAsSet(@Nullable final String selectedPrintJobs) {
    return Optional.ofNullable(selectedPrintJobs)
        .map(jobs -> Arrays.stream(jobs.split(",")).collect(Collectors.toSet()))
        .orElse(Collections.emptySet());
  }

  /**
   * Handles the back action: the job is updated only when the posted values differ from its
   * current settings, and only then is print-settings-updated added to the redirect.
   */
  @PostMapping(path = PRINT_SETTINGS_MAPPING_URI, params = {"job-id", "back"})
  public String changePrintSettings(
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @ModelAttribute("printSettingsForm") final PrintSettingDetailsForm printSettingDetailsForm,
      @RequestParam("job-id") final String jobId,
      final RedirectAttributes redirectAttributes,
      final Locale locale) throws PrintJobMissingException {
    final HeldPrintJob printJob = this.extDeviceReleaseAPI.getHeldPrintJob(deviceId, this.userSession.getUsername(), jobId);
    if (printJob == null) {
      throw new PrintJobMissingException(getMessage("device.web.validation.job-details.job-not-available", locale));
    }
    final boolean settingsChanged = isSettingsChangedFromLatestModifiedSettings(
        printSettingDetailsForm.getCopies(),
        printSettingDetailsForm.getDuplexMode().getName(),
        printSettingDetailsForm.getColorMode().getName(),
        printJob);

    // A false result also covers jobs whose settings are not editable, so nothing is written for
    // them and no update flag is set.
    if (settingsChanged) {
      updateHeldPrintJob(deviceId, jobId, printSettingDetailsForm, locale, false);
      redirectAttributes.addAttribute("print-settings-updated", true);
    }
    return REDIR_PRINT_RELEASE;
  }

  /**
   * Unlike the back action, this saves the form without checking for changes, then logs out with
   * the button-click source marker.
   */
  @PostMapping(path = PRINT_SETTINGS_MAPPING_URI, params = {"job-id", "logout"})
  public String changePrintSettingsAndLogout(
      final RedirectAttributes redirectAttributes,
      final Locale locale,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @ModelAttribute("printSettingsForm") final PrintSettingDetailsForm printSettingDetailsForm,
      @RequestParam("job-id") final String jobId) throws PrintJobMissingException {

    updateHeldPrintJob(deviceId, jobId, printSettingDetailsForm, locale, false);
    redirectAttributes.addAttribute(SOURCE_REDIR_ATTR, SOURCE_REDIR_ATTR_VAL);
    return REDIR_LOGOUT;
  }

  /**
   * Saves nothing here; the form goes as a flash attribute, which survives exactly one redirect,
   * together with the job id, the update-and-release flag and a back-to page, so the print-release
   * handler can apply the settings and release the job.
   */
  @PostMapping(path = PRINT_SETTINGS_MAPPING_URI, params = {"job-id", "release-job"})
  public String changeSettingsAndRelease(
      final RedirectAttributes redirectAttributes,
      @ModelAttribute("printSettingsForm") final PrintSettingDetailsForm printSettingDetailsForm,
      @RequestParam("job-id") final String jobId) {
    redirectAttributes.addAttribute(UPDATE_AND_RELEASE_REDIR_ATTR, UPDATE_AND_RELEASE_REDIR_ATTR_VAL);
    redirectAttributes.addAttribute(JOB_ID_REDIR_ATTR, jobId);
    redirectAttributes.addFlashAttribute("printSettingsForm", printSettingDetailsForm);
    redirectAttributes.addAttribute("back-to", DeviceTemplatePage.PRINT_SETTINGS.page);
    return REDIR_PRINT_RELEASE;
  }

  /**
   * Resets the job, then redirects back to this page for the same job so it reloads with the
   * restored values.
   */
  @GetMapping(path = PRINT_SETTINGS_MAPPING_URI, params = {"job-id", "reset-to-original"})
  public String resetToOriginal(
      final RedirectAttributes redirectAttributes,
      final Locale locale,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("job-id") final String jobId) throws PrintJobMissingException {

    resetHeldPrintJob(deviceId, jobId, locale);
    redirectAttributes.addAttribute(JOB_ID_REDIR_ATTR, jobId);
    return "redirect:print-settings";
  }

  /**
   * Returns cost and savings for proposed settings without changing the job. Any duplexMode other
   * than the ENABLED name counts as simplex, and any colorMode other than the GRAYSCALE name
   * counts as colour; the single job id is wrapped in a one-element list for getCostSavingsMap.
   */
  @SuppressWarnings("SpringMVCViewInspection")
  @GetMapping(path = GET_JOB_COST_MAPPING_URI, produces = "application/json", params = "job-id")
  @ResponseBody
  public Map<String, String> getJobCostAndSavings(
      final Locale locale,
      @PathVariable("deviceId") @DeviceId @PrintSettingsEnabled final long deviceId,
      @RequestParam("job-id") final String jobId,
      @RequestParam("copies") final int copies,
      @RequestParam("duplexMode") final String duplexMode,
      @RequestParam("colorMode") final String colorMode) {

    final PrintSettingUpdates updates = PrintSettingUpdates.builder()
        .set(PrintSettingType.COPIES, copies)
        .set(PrintSettingType.DUPLEX, duplexMode.equals(DuplexModeEnum.ENABLED.getName()))
        .set(PrintSettingType.GRAYSCALE, colorMode.equals(ColorModeEnum.GRAYSCALE.getName()))
        .build();
    return getCostSavingsMap(locale, deviceId, Collections.singletonList(jobId), updates);
  }

  /**
   * The account name is always fetched; the balance call is made only when showBalance is set,
   * otherwise the result keeps unrestricted false and an empty balance string.
   */
  private JobAccountInfo getJobAccountInfo(final long deviceId, final String jobId,
      final boolean showBalance,
      final Locale locale) {
    final String releasingUser = this.userSession.getUsername();
    final String accountName = this.extDeviceReleaseAPI.getHeldPrintJobAccountName(deviceId, releasingUser, jobId);
    boolean unrestricted = false;
    String balance = "";

    if (showBalance) {
      final AvailableCreditAndBalance creditAndBalance = this.extDeviceReleaseAPI.getHeldPrintJobAccountBalance(deviceId, releasingUser, jobId);
      unrestricted = creditAndBalance.isUnrestricted();
      balance = this.extDeviceAPI.formatBalance(creditAndBalance.getBalance(), locale);
    }
    return new JobAccountInfo(accountName, unrestricted, balance);
  }

  /**
   * Compares the form against the job's latest settings, not its original ones. Example: original
   * 1 copy, modified to 2; a form posting 2 copies with the same duplex and colour builds equal
   * settings and returns false, while 3 copies returns true. A null job or one whose settings are
   * not editable always returns false.
   */
  boolean isSettingsChangedFromLatestModifiedSettings(
      final int copies,
      final String duplexMode,
      final String colorMode,
      @Nullable final HeldPrintJob printJob) {

    if (printJob == null || !printJob.getSettingsEditable().isEditable()) {
      return false;
    } else {
      // Modified settings, when present, are the baseline, so reverting to them counts as no
      // change.
      final PrintSettings currentSettings = printJob.getModifiedSettings().orElse(printJob.getOriginalSettings());
      final PrintSettings newSettings = currentSettings.createWithUpdates(PrintSettingUpdates.builder()
          .set(PrintSettingType.COPIES, copies)
          .set(PrintSettingType.GRAYSCALE, ColorModeEnum.GRAYSCALE.getName().equals(colorMode))
          .set(PrintSettingType.DUPLEX, DuplexModeEnum.ENABLED.getName().equals(duplexMode))
          .build());

      // Relies on PrintSettings equality over all setting values, including those the form does
      // not touch.
      return !currentSettings.equals(newSettings);
    }
  }

  /**
   * The reset option appears when duplex, grayscale or copies is editable, or when the account is
   * editable and also shown and selection is required; a job with only an editable account shows
   * no reset unless both account conditions hold.
   */
  private boolean isShowResetToOriginal(final HeldPrintJob job) {
    return job.getSettingsEditable().isDuplexEditable() ||
        job.getSettingsEditable().isGrayscaleEditable() ||
        job.getSettingsEditable().isCopiesEditable() ||
        (job.getSettingsEditable().isAccountEditable() &&
            this.extDeviceReleaseAPI.isShowHeldPrintJobAccount() &&
            isAccountSelectionRequired());
  }
}
