/*
 * Serves the print-release screen for one device under /{deviceId}/print-release. Its handlers
 * list the session user's held print jobs, release or cancel one job, a selection or all of them,
 * and return JSON cost estimates for a selection. State is shared between requests through the
 * user session: the selected job ids, the force grayscale and duplex flags, and the set of jobs
 * without an account, which initJobs rebuilds on every render. When a release meets jobs without
 * an account, the handler redirects to account selection with a return URI that leads back to a
 * handler here. That handler then sees the returning flag, assigns the chosen account and
 * releases. Every screen response ends in showPrintReleaseScreenInternal, either directly or
 * through pageWithReleaseResult, and subclasses hook in through the protected methods.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintReleaseEnabled;
import com.brarorex.device.web.print.PrintJobMissingException;
import com.brarorex.device.web.print.PrintJobUpdateFailedException;
import com.brarorex.device.web.print.PrintSettingDetailsForm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.CurrencyFormatSymbols;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.JobReleaseStatus;
import com.brarorex.server.lang.ext.device.release.Cost;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.PrintSettingsEditable;
import com.brarorex.server.lang.ext.device.release.PrintedTime;
import com.brarorex.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A controller providing functionality for viewing, selecting and releasing
 * pending print jobs.
 */
public abstract class PrintReleaseController extends PrintLifecycleController {

  /**
   * Redirect URI to return to the print-release screen.
   */
  public static final String PRINT_RELEASE_REDIRECT_URI = "print-release";

  /**
   * URI mapping for the print release screen.
   */
  public static final String PRINT_RELEASE_MAPPING_URI =
      "/{deviceId}/" + PRINT_RELEASE_REDIRECT_URI;

  /**
   * URI mapping for the job cost endpoint.
   */
  private static final String JOB_COST_MAPPING_URI =
      "{deviceId}/" + PRINT_RELEASE_REDIRECT_URI + "/jobs-cost";

  /**
   * Model attribute for the currency formatting symbols.
   */
  private static final String CURRENCY_SYMBOLS_ATTR = "symbols";

  /**
   * Model attribute for the full list of pending jobs, including a "multi" job.
   */
  private static final String PENDING_JOBS_WITH_MULTI_JOB_ATTR =
      "pendingJobsWithMultiJob";

  /**
   * Model attribute for the list of pending jobs.
   */
  private static final String PENDING_JOBS_ATTR = "pendingJobs";

  /**
   * Model attribute for the set of selected jobs.
   */
  private static final String SELECTED_JOB_IDS_ATTR = "selectedJobIds";

  /**
   * Model attribute indicating whether to show the "force duplex" control.
   */
  private static final String SHOW_FORCE_DUPLEX_ATTR = "showForceDuplex";

  /**
   * Model attribute indicating whether to show the "force grayscale" control.
   */
  private static final String SHOW_FORCE_GRAYSCALE_ATTR = "showForceGrayscale";

  /**
   * Model parameter name to set limit on number of active jobs list.
   */
  public static final String JOB_LIST_LIMIT = "jobListLimit";

  /**
   * Used only for the debug message written when the job list limit in the model cannot be parsed
   * as a number.
   */
  private static final Logger logger =
      LoggerFactory.getLogger(PrintReleaseController.class);

  /**
   * Constructor.
   */
  protected PrintReleaseController(final ExtDeviceAPI extDeviceAPI,
      final ExtDeviceReleaseAPI extDeviceReleaseAPI,
      final DeviceResources resources, final DeviceStyle style,
      final MessageSource messageSource, final UserSession userSession,
      final EventBus eventBus, final ResourceConfig resourceConfig) {
    super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource,
        userSession, eventBus, resourceConfig);
  }

  /**
   * Spring runs this before every handler of this controller, so the view always finds a
   * selectedJobIds attribute, even on error paths. showPrintReleaseScreenInternal later replaces
   * the empty set with the session's selection.
   */
  @ModelAttribute(SELECTED_JOB_IDS_ATTR)
  public Set<String> getSelectedJobIds() {
    return Collections.emptySet();
  }

  /**
   * Shows the print-release screen.
   *
   * @param locale               The {@link Locale}
   * @param model                The view {@link Model}
   * @param deviceId             The device identifier.
   * @param printSettingsUpdated indicates whether print setting details have
   *                             been set.
   */
  @GetMapping(path = PRINT_RELEASE_MAPPING_URI)
  @Transactional
  public String showPrintReleaseScreen(final Locale locale, final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam(name = "print-settings-updated", defaultValue = "false")
      final boolean printSettingsUpdated) {

    // Returning after print settings were updated
    if (printSettingsUpdated) {
      // The force flags chosen before opening print settings are left untouched here, so they
      // survive the round trip through the settings page.
      model.addAttribute("releaseResponseStatus", "UPDATED");
    } else {
      // Otherwise apply the device's default force settings
      final boolean printGrayscaleByDefault = getDeviceConfigBoolean(deviceId,
          "system.print-as-grayscale-by-default");
      final boolean duplexPrintByDefault = getDeviceConfigBoolean(deviceId,
          "system.print-as-duplex-by-default");
      // A fresh visit resets the session's force flags to the device's configured defaults and
      // discards any earlier choice.
      setForceButtonStatus(printGrayscaleByDefault, duplexPrintByDefault);
    }
    // Both branches render the same way; only the force flags and the extra status attribute
    // differ.
    return showPrintReleaseScreenInternal(locale, model, deviceId);
  }

  /**
   * Shows the print settings screen.
   *
   * @param redirectAttributes the redirect attributes
   * @param selectedJobIds     the selected job ids
   * @param jobId              the job identifier
   * @param forceGrayscaleFlag sets grayscale checkbox
   * @param forceDuplexFlag    sets the duplex checkbox
   * @return the screen to show
   */
  @PostMapping(path = PRINT_RELEASE_MAPPING_URI, params = "show-settings")
  public String showPrintSettings(final RedirectAttributes redirectAttributes,
      @RequestParam("selected-jobs") final List<String> selectedJobIds,
      @RequestParam("job-id") final String jobId,
      @RequestParam(name = "force-grayscale-checked", defaultValue = "false")
      boolean forceGrayscaleFlag,
      @RequestParam(name = "force-duplex-checked", defaultValue = "false")
      boolean forceDuplexFlag) {

    // Store selected jobs and force settings
    userSession.setSelectedPrintJobs(selectedJobIds);
    // The selection and force flags go into the session because the redirect below carries only
    // the job id.
    setForceButtonStatus(forceGrayscaleFlag, forceDuplexFlag);

    redirectAttributes.addAttribute("job-id", jobId);
    // The relative redirect resolves against the current path, so /{deviceId}/print-release leads
    // to /{deviceId}/print-settings?job-id=<jobId>.
    return "redirect:print-settings";
  }

  /**
   * Updates a single job with the given print settings and releases it,
   * asking for an account first if the job has none.
   *
   * @param deviceId              the device id
   * @param jobId                 the job id
   * @param backTo                optional call back path
   * @param returning             indicates returning from account selection
   * @param redirectAttrs         the redirect attrs
   * @param locale                The user {@link Locale}
   * @param model                 The view {@link Model}
   * @param printSettingsFormData Optional fields populated for print settings
   * @return the screen to show
   * @throws PrintJobUpdateFailedException the print job update failed
   *                                       exception
   * @throws PrintJobMissingException      the print job missing exception
   */
  @GetMapping(path = PRINT_RELEASE_MAPPING_URI, params = "update-and-release-job")
  @Transactional
  public String updateAndReleasePrintJob(
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam("job-id") final String jobId,
      @RequestParam(name = "back-to", required = false) @Nullable
      final String backTo,
      @RequestParam(name = "returning", required = false)
      final boolean returning,
      final RedirectAttributes redirectAttrs,
      final Locale locale, final Model model,
      @ModelAttribute("printSettingsForm")
      final PrintSettingDetailsForm printSettingsFormData)
      throws PrintJobUpdateFailedException, PrintJobMissingException {

    // This is the second pass of a two-step flow. On the first pass, the form's print settings
    // were already applied and the redirect went to account selection. Now only the chosen account
    // is written to the job, and the form data is not applied again.
    if (returning) {
      // Returning from account selection: assign the selected account
      extDeviceReleaseAPI.updateHeldPrintJob(deviceId,
          userSession.getUsername(), jobId,
          getUpdateAccountPrintSettings(deviceId));

      // No need to check account information again
      userSession.removePrintJobsWithoutAccount(
          Collections.singletonList(jobId));
    } else {
      // Update job with print details.
      updateHeldPrintJob(deviceId, jobId, printSettingsFormData, locale, true);

      // Check job association with an account.
      final HeldPrintJob job = extDeviceReleaseAPI.getHeldPrintJob(deviceId,
          userSession.getUsername(), jobId);

      // A null lookup means the user holds no such job on this device after the update, so the
      // handler stops with a localized error before checking the account.
      if (job == null) {
        throw new PrintJobMissingException(getMessage(
            "device.web.validation.job-details.job-not-available", locale));
      }

      // Check for missing account
      if (job.getAccountInfo().isEmpty()) {

        // With a blank backTo and job 42, this gives "print-release?job-id=42". It is used both as
        // the cancel target of account selection and, below, as the back-to value the flow keeps.
        final String cancelUri = UriComponentsBuilder.fromUriString(
                StringUtils.isNotBlank(backTo) ? backTo :
                    PRINT_RELEASE_REDIRECT_URI)
            .queryParam("job-id", jobId).build(false).toUriString();

        // This points back to this same GET handler. For job 42 with no backTo, it gives
        // "print-release?update-and-release-job&job-id=42&back-to=print-release?job-id=42", so the
        // flow comes back here with the job id once an account is chosen.
        final String redirectUri = UriComponentsBuilder.fromUriString(
                PRINT_RELEASE_REDIRECT_URI)
            .queryParam("update-and-release-job")
            .queryParam("job-id", jobId)
            .queryParam("back-to", cancelUri).build(false).toUriString();
        // One job to release and one without an account selects the single-job title in
        // redirectToAccountSelection.
        return redirectToAccountSelection(locale, redirectAttrs, redirectUri,
            cancelUri, 1, 1);
      }
    }
    // Release job immediately
    return releaseHeldJob(model, locale, deviceId, jobId, backTo);
  }

  /**
   * Release held job.
   *
   * @param model   the model
   * @param locale  the locale
   * @param deviceId the device id
   * @param jobId   the job id
   * @param backTo  the back to url passed on with release errors; may be null
   * @return the result
   * @throws PrintJobUpdateFailedException the print job update failed
   *                                       exception
   */
  private String releaseHeldJob(final Model model, final Locale locale,
      final long deviceId, final String jobId, @Nullable final String backTo)
      throws PrintJobUpdateFailedException {

    // Release job
    final JobReleaseResponse response = extDeviceReleaseAPI.releaseHeldPrintJob(
        deviceId, userSession.getUsername(), jobId);

    // No job released despite a success status
    if (response.jobsReleased == 0 && response.status == JobReleaseStatus.SUCCESS) {
      // A successful status with nothing released is turned into the queue-error message. This
      // exception carries only the message, not the back-to path or the job id.
      throw new PrintJobUpdateFailedException(
          getMessage("device.web.JobReleaseStatus." + JobReleaseStatus.QUEUE_IN_ERROR,
              locale));
    }

    // Report release failures
    if (response.status != JobReleaseStatus.SUCCESS) {
      // Any other failed status is reported with the back-to path and the job id, so the error
      // handling can route the user back to where they came from.
      throw new PrintJobUpdateFailedException(
          getReleaseResultMessage(response, locale), backTo, jobId);
    }

    // Remove the released job from the selection
    if (response.jobsReleased == 1) {
      // The job leaves the selection only when exactly one job was released. Otherwise it stays
      // selected for another try.
      userSession.removeSelectedPrintJobs(Collections.singletonList(jobId));
    }

    // On success, the screen is rebuilt with the release status, message and count.
    return pageWithReleaseResult(deviceId, locale, model, response);
  }

  /**
   * Refreshes the print release screen.
   *
   * @param locale              The user {@link Locale}
   * @param model               The view {@link Model}
   * @param deviceId            The device identifier.
   * @param selectedJobIds      List of selected job ids.
   * @param forceGrayscaleFlag  Value for selected force grayscale
   * @param forceDuplexFlag     Value for selected force duplex
   * @return The refreshed print release screen view.
   */
  @PostMapping(path = PRINT_RELEASE_MAPPING_URI, params = "refresh")
  @Transactional
  public String refreshPrintReleaseScreen(final Locale locale,
      final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam(name = "selected-jobs", defaultValue = "")
      final List<String> selectedJobIds,
      @RequestParam(name = "force-grayscale-checked", defaultValue = "false")
      boolean forceGrayscaleFlag,
      @RequestParam(name = "force-duplex-checked", defaultValue = "false")
      boolean forceDuplexFlag) {

    // Store selected job list and whether force buttons have been used
    userSession.setSelectedPrintJobs(selectedJobIds);
    // The posted checkbox states are kept in the session, so the refreshed page shows them again.
    setForceButtonStatus(forceGrayscaleFlag, forceDuplexFlag);

    // Refresh re-reads the held jobs from the release API, so jobs that finished or were removed
    // elsewhere disappear.
    return showPrintReleaseScreenInternal(locale, model, deviceId);
  }

  /**
   * The order matters. The subclass hook runs before initJobs, so an override can place
   * JOB_LIST_LIMIT (as a String) in the model for initJobs to read. Attributes added after
   * initJobs replace any values a subclass set under the same names.
   */
  private String showPrintReleaseScreenInternal(final Locale locale,
      final Model model, final long deviceId) {

    // Checks for device specific implementations
    overrideModelAttributes(locale, model, deviceId);

    // Add job information to view model
    initJobs(deviceId, locale, model);

    // This replaces the empty default from getSelectedJobIds with the selection stored in the
    // session.
    model.addAttribute(SELECTED_JOB_IDS_ATTR,
        userSession.getSelectedPrintJobs());
    model.addAttribute("forceGrayscaleChecked",
        userSession.isForceGrayscaleChecked());
    model.addAttribute("forceDuplexChecked",
        userSession.isForceDuplexChecked());

    // Add currency formatting symbols to the model
    model.addAttribute(CURRENCY_SYMBOLS_ATTR, getCurrencyFormatSymbols(locale));

    // Subclasses may return a different template through getPageTemplate.
    return getPageTemplate();
  }

  /**
   * Lets subclasses override model attributes.
   */
  protected void overrideModelAttributes(Locale locale, final Model model,
      final long deviceId) {
    // This default implementation does not override anything.
  }

  /**
   * Cancel job.
   *
   * @param locale   The user {@link Locale}
   * @param model    The view {@link Model}
   * @param deviceId The device identifier.
   * @param jobId    The job identifier.
   * @return The cancel job screen view.
   */
  @PostMapping(path = PRINT_RELEASE_MAPPING_URI, params = "cancel-job")
  @Transactional
  public String cancelJob(final Locale locale, final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam("job-id") final String jobId) {

    // The job is cancelled only if the session user holds it on this device. Either way, it is
    // dropped from the selection.
    if (isHeldJobOfUser(deviceId, jobId)) {
      extDeviceReleaseAPI.cancelHeldPrintJob(jobId);
    }

    // Remove job from selection
    userSession.removeSelectedPrintJobs(Collections.singletonList(jobId));

    // Pass number of jobs canceled to page
    model.addAttribute("releaseResponseStatus", "CANCELED");
    model.addAttribute("releasedJobs", 1);
    return showPrintReleaseScreenInternal(locale, model, deviceId);
  }

  /**
   * Cancel jobs.
   *
   * @param locale         The user {@link Locale}
   * @param model          The view {@link Model}
   * @param deviceId       The device identifier.
   * @param jobIds         Selected jobs to cancel.
   * @param forceGrayscale Force grayscale checkbox status
   * @param forceDuplex    Force duplex checkbox status
   * @return The cancel job screen view
   */
  @PostMapping(path = PRINT_RELEASE_MAPPING_URI, params = {"cancel-job",
      "multi-jobs"})
  @Transactional
  public String cancelJobs(final Locale locale, final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam("selected-jobs") final List<String> jobIds,
      @RequestParam(value = "force-grayscale", defaultValue = "false")
      final boolean forceGrayscale,
      @RequestParam(value = "force-duplex", defaultValue = "false")
      final boolean forceDuplex) {

    // Cancel all selected jobs
    final List<String> userJobIds = jobIds.stream()
        .filter(id -> isHeldJobOfUser(deviceId, id))
        .collect(Collectors.toList());
    // Each id was checked with its own lookup above, so only this user's held jobs are cancelled.
    // Ids that fail the check are silently skipped.
    userJobIds.forEach(extDeviceReleaseAPI::cancelHeldPrintJob);

    // Clear the selection
    userSession.setSelectedPrintJobs(Collections.emptyList());
    // The checkbox states posted with the cancel are kept for the next render.
    setForceButtonStatus(forceGrayscale, forceDuplex);

    // Pass number of jobs canceled to page
    model.addAttribute("releaseResponseStatus", "CANCELED");
    // The count reports only the jobs that passed the ownership check. For example, 3 selected ids
    // with 1 unknown gives 2.
    model.addAttribute("releasedJobs", userJobIds.size());
    return showPrintReleaseScreenInternal(locale, model, deviceId);
  }

  /**
   * Ownership is tested as "a held job with this id exists for the session user on this device".
   * The method makes one release-API call per id.
   */
  private boolean isHeldJobOfUser(final long deviceId, final String jobId) {
    return extDeviceReleaseAPI.getHeldPrintJob(deviceId,
        userSession.getUsername(), jobId) != null;
  }

  /**
   * Release selected job.
   *
   * @param locale   The user {@link Locale}
   * @param model    The view {@link Model}
   * @param deviceId The device identifier.
   * @param jobId    The job identifier.
   * @return The release job screen view
   */
  @RequestMapping(path = PRINT_RELEASE_MAPPING_URI, params = "release-job",
      method = {RequestMethod.GET, RequestMethod.POST})
  @Transactional
  public String releaseJob(final Locale locale, final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam("job-id") final String jobId) {

    // Release job
    final JobReleaseResponse response =
        extDeviceReleaseAPI.releaseHeldPrintJob(deviceId,
            userSession.getUsername(), jobId);
    // Clear job from user session
    if (response.jobsReleased == 1) {
      // The job stays selected unless exactly one job was released. pageWithReleaseResult also
      // shows zero released with a success status as a queue error.
      userSession.removeSelectedPrintJobs(Collections.singletonList(jobId));
    }
    return pageWithReleaseResult(deviceId, locale, model, response);
  }

  /**
   * Release selected jobs.
   *
   * @param locale         The user {@link Locale}
   * @param model          The view {@link Model}
   * @param redirectAttrs  Attributes for redirect
   * @param deviceId       The device identifier.
   * @param jobIds         Selected jobs to release.
   * @param forceGrayscale Force grayscale checkbox status
   * @param forceDuplex    Force duplex checkbox status
   * @return The release job screen
   */
  @PostMapping(path = PRINT_RELEASE_MAPPING_URI, params = {"release-job",
      "multi-jobs"})
  @Transactional
  public String releaseJobs(final Locale locale, final Model model,
      final RedirectAttributes redirectAttrs,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam("selected-jobs") final List<String> jobIds,
      @RequestParam(value = "force-grayscale", defaultValue = "false")
      final boolean forceGrayscale,
      @RequestParam(value = "force-duplex", defaultValue = "false")
      final boolean forceDuplex) {

    // Find selected jobs without an account.
    final List<String> jobIdsWithoutAccount = jobsWithoutAccount(jobIds);

    // The check relies on the without-account set that initJobs stored during the last render, not
    // on a fresh lookup of each job.
    if (!jobIdsWithoutAccount.isEmpty()) {
      // Pass the force settings on as URI parameters
      final String backAndReturnUri = UriComponentsBuilder.fromUriString(
              PRINT_RELEASE_REDIRECT_URI)
          .queryParam("release-job")
          .queryParam("set-print-job-account")
          .queryParam("force-grayscale", forceGrayscale)
          .queryParam("force-duplex", forceDuplex)
          .build(true).toUriString();

      // The full selection is stored because the return URI carries only the force flags, and
      // updateAccountAndReleaseJobs reads the ids back from the session.
      userSession.setSelectedPrintJobs(jobIds);
      // The same URI serves as both return and back target. With grayscale forced and duplex not,
      // it is
      // "print-release?release-job&set-print-job-account&force-grayscale=true&force-duplex=false".
      // For 3 selected jobs with 1 missing an account, the title uses the multiple-jobs message
      // with the argument 1.
      return redirectToAccountSelection(locale, redirectAttrs, backAndReturnUri,
          backAndReturnUri, jobIds.size(), jobIdsWithoutAccount.size());
    }
    // When every selected job already has an account, the jobs are released at once without
    // leaving the screen.
    return releaseHeldJobs(model, locale, deviceId, jobIds, forceGrayscale,
        forceDuplex);
  }

  /**
   * Update account and release selected jobs.
   *
   * @param locale         The user {@link Locale}
   * @param model          The view {@link Model}
   * @param deviceId       The device identifier.
   * @param forceGrayscale Force grayscale checkbox status
   * @param forceDuplex    Force duplex checkbox status
   * @param returning      Setting to indicate returning from account selection
   * @return The release job screen
   */
  @GetMapping(path = PRINT_RELEASE_MAPPING_URI,
      params = {"release-job", "set-print-job-account"})
  @Transactional
  public String updateAccountAndReleaseJobs(final Locale locale,
      final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam(value = "force-grayscale", defaultValue = "false")
      final boolean forceGrayscale,
      @RequestParam(value = "force-duplex", defaultValue = "false")
      final boolean forceDuplex,
      @RequestParam(name = "returning", required = false)
      final boolean returning) {

    // The selection is copied so that later session updates do not change the list being released.
    final List<String> selectedJobIds =
        new ArrayList<>(userSession.getSelectedPrintJobs());

    // Only a request that arrives with returning set assigns the account and releases. Backing out
    // of account selection hits the same URI without it, so the screen is shown again with the
    // selection and force flags kept.
    if (returning) {
      assignSelectedAccountToJobsWithoutAccount(deviceId, selectedJobIds);
      return releaseHeldJobs(model, locale, deviceId, selectedJobIds,
          forceGrayscale, forceDuplex);
    } else {

      userSession.setSelectedPrintJobs(selectedJobIds);
      setForceButtonStatus(forceGrayscale, forceDuplex);

      return showPrintReleaseScreenInternal(locale, model, deviceId);
    }
  }

  /**
   * The input order is kept and filtered against the session's without-account set. Ids not in
   * that set, including ones never seen by initJobs, count as having an account.
   */
  private List<String> jobsWithoutAccount(final List<String> jobIds) {
    final Set<String> jobsWithoutAccount =
        userSession.getPrintJobsWithoutAccount();
    return jobIds.stream().filter(jobsWithoutAccount::contains)
        .collect(Collectors.toList());
  }

  /**
   * Writes the account chosen during account selection to the listed jobs that lack one, then
   * marks them as handled in the session.
   */
  private void assignSelectedAccountToJobsWithoutAccount(final long deviceId,
      final List<String> jobsToUpdate) {

    // Check for selected jobs whose account is not set
    final List<String> jobsWithoutAccount = jobsWithoutAccount(jobsToUpdate);

    // If no listed job lacks an account, the method makes no API call and leaves the session
    // unchanged.
    if (!jobsWithoutAccount.isEmpty()) {

      // Build the print setting updates for the selected account
      final PrintSettingUpdates settings =
          getUpdateAccountPrintSettings(deviceId);

      // All jobs without an account get the same account update in one batch call.
      extDeviceReleaseAPI.updateHeldPrintJobs(deviceId,
          userSession.getUsername(), jobsWithoutAccount, settings);

      // These ids are removed from the session set so that a later release in the same session
      // does not ask for an account again.
      userSession.removePrintJobsWithoutAccount(jobsWithoutAccount);
    }
  }

  /**
   * Sets a flash title and hands the redirect to withAccount. numJobsToRelease chooses the title,
   * and numJobsWithoutAccount is shown only in the multiple-jobs variant.
   */
  private String redirectToAccountSelection(final Locale locale,
      final RedirectAttributes redirectAttrs, final String returnToUri,
      final String backToUri, final int numJobsToRelease,
      final int numJobsWithoutAccount) {

    // Set the screen title
    final String title = numJobsToRelease > 1 ?
        getMessage("device.web.print-release.select-account.multiple-jobs",
            locale, numJobsWithoutAccount) :
        getMessage("device.web.print-release.select-account.single-job", locale);

    redirectAttrs.addFlashAttribute("title", title);
    // The returned string is the view the calling handler yields, so the handler ends with the
    // account-selection redirect.
    return withAccount(false, returnToUri, redirectAttrs, () -> null,
        backToUri);
  }

  private String releaseHeldJobs(final Model model, final Locale locale,
      final long deviceId, final List<String> jobIds,
      final boolean forceGrayscale, final boolean forceDuplex) {

    // Release jobs
    JobReleaseResponse response;
    // Forcing either setting sends one combined update-and-release call. Without forcing, the jobs
    // are released unchanged.
    if (forceGrayscale || forceDuplex) {
      try {
        response =
            extDeviceReleaseAPI.updateAndReleaseHeldPrintJobs(deviceId,
                userSession.getUsername(), jobIds,
                buildPrintSettingUpdates(forceGrayscale, forceDuplex));
      } catch (ServiceException e) {
        // A service failure is not propagated. It becomes a queue-error response with zero
        // released, which pageWithReleaseResult shows as an error status on the screen.
        response = new JobReleaseResponse(JobReleaseStatus.QUEUE_IN_ERROR, 0);
      }
    } else {
      response =
          extDeviceReleaseAPI.releaseHeldPrintJobs(deviceId,
              userSession.getUsername(), jobIds);
    }

    // Clear job selection
    if (response.jobsReleased == jobIds.size()) {
      // The selection is cleared only when every requested job was released.
      userSession.setSelectedPrintJobs(Collections.emptyList());
    } else {
      // With a partial release, all requested ids stay selected, including the ones that did
      // print. For example, 3 requested and 2 released keeps all 3.
      userSession.setSelectedPrintJobs(jobIds);
    }
    // The force flags are saved even after a release, so the next render shows the same checkbox
    // states.
    setForceButtonStatus(forceGrayscale, forceDuplex);

    // Pass number of jobs that were requested to be released to page
    model.addAttribute("requestedJobs", jobIds.size());
    // requestedJobs and releasedJobs together let the page show, for example, "2 of 3".
    return pageWithReleaseResult(deviceId, locale, model, response);
  }

  /**
   * Sets only the settings being forced to true and never writes false. With both flags false, the
   * update is empty. Both releasing and cost estimation build updates here, so they agree on what
   * a forced setting means.
   */
  PrintSettingUpdates buildPrintSettingUpdates(final boolean forceGrayscale,
      final boolean forceDuplex) {

    final PrintSettingUpdates.Builder builder = PrintSettingUpdates.builder();
    if (forceGrayscale) {
      builder.set(PrintSettingType.GRAYSCALE, true);
    }
    if (forceDuplex) {
      builder.set(PrintSettingType.DUPLEX, true);
    }
    return builder.build();
  }

  /**
   * Release all held jobs for the current user.
   *
   * @param locale        The user {@link Locale}
   * @param model         The view {@link Model}
   * @param deviceId      The device identifier.
   * @param returnToPage  Optional value to return back to caller outside the
   *                      embedded web pages. If this is not set, or is not
   *                      a relative path, then the results will remain
   *                      within the embedded web pages.
   * @param accountChosen Setting to indicate returning from account selection
   * @param redirectAttrs Attributes for redirect
   * @return The front end page for printing to redirect to.
   */
  @RequestMapping(path = PRINT_RELEASE_MAPPING_URI, params = "release-all",
      method = {RequestMethod.GET, RequestMethod.POST})
  @Transactional
  public String releaseAllPendingJobs(final Locale locale, final Model model,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestParam(name = "return", required = false) @Nullable
      final String returnToPage,
      @RequestParam(name = "returning", required = false)
      final boolean accountChosen,
      final RedirectAttributes redirectAttrs) {

    // Rebuilds the session's without-account set and puts the pending-jobs list in the model. The
    // account check and the job count below both read these.
    initJobs(deviceId, locale, model);

    final List<String> jobsWithoutAcct =
        new ArrayList<>(userSession.getPrintJobsWithoutAccount());

    if (!jobsWithoutAcct.isEmpty()) {

      // First pass: redirect to account selection and release nothing yet. The return URI
      // re-enters this handler.
      if (!accountChosen) {

        // With returnToPage "home", this gives "print-release?release-all&return=home". The
        // original return target survives the trip through account selection.
        final String returnAfterAccount =
            UriComponentsBuilder.fromUriString(PRINT_RELEASE_REDIRECT_URI)
                .queryParam("release-all")
                .queryParam("return", returnToPage)
                .build(true).toUriString();

        // This counts the list that initJobs put in the model. If a job list limit applied, it is
        // the truncated count, and the synthetic multi entry is never included.
        @SuppressWarnings("unchecked") final int numPendingJobs =
            ((List<HeldPrintJob>) model.asMap().get(PENDING_JOBS_ATTR)).size();

        // Backing out of account selection goes to the caller's return page if one was given,
        // otherwise to the print-release screen.
        return redirectToAccountSelection(locale, redirectAttrs,
            returnAfterAccount,
            returnToPage != null ?
                returnToPage : PRINT_RELEASE_REDIRECT_URI,
            numPendingJobs, jobsWithoutAcct.size());
      }
      // Returning pass: the chosen account is written to every job without one before the release
      // call below.
      assignSelectedAccountToJobsWithoutAccount(deviceId, jobsWithoutAcct);
    }

    // One call releases every job the user holds, not just the ones shown or selected.
    final JobReleaseResponse response =
        extDeviceReleaseAPI.releaseAllHeldPrintJobs(userSession.getDeviceId(),
            userSession.getUsername());

    // Return back to parent window if requested
    if (StringUtils.isBlank(returnToPage) || !isLocalUri(returnToPage)) {
      // With a blank or non-local return page, the result is shown on the print-release screen
      // instead of redirecting.
      return pageWithReleaseResult(deviceId, locale, model, response);
    }
    // The response travels as a flash attribute, so the return page can read the release result
    // once after the redirect.
    redirectAttrs.addFlashAttribute("releaseResponse", response);
    return "redirect:" + returnToPage;
  }

  /**
   * Returns whether the given URI is a relative reference without a scheme or
   * host.
   */
  private static boolean isLocalUri(final String uri) {
    // Whitespace is removed first, so a value such as " //host" is judged as "//host".
    final String compact = StringUtils.deleteWhitespace(uri);
    // Protocol-relative forms and backslashes are rejected before parsing, whatever the parser
    // would make of them.
    if (compact.startsWith("//") || compact.contains("\\")) {
      return false;
    }
    try {
      final UriComponents components =
          UriComponentsBuilder.fromUriString(compact).build();
      return components.getScheme() == null && components.getHost() == null;
    } catch (IllegalArgumentException e) {
      // A value the URI parser rejects is treated as not local.
      return false;
    }
  }

  /**
   * Calculates the cost of selected jobs.
   *
   * @param locale             The locale
   * @param deviceId           The device identifier
   * @param printReleaseDto    PrintReleaseDto
   * @return Jobs costs map for browser
   */
  @PostMapping(path = JOB_COST_MAPPING_URI, produces = "application/json", consumes = "application/json")
  @ResponseBody
  @Transactional
  public Map<String, String> calculateJobsCost(final Locale locale,
      @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
      final long deviceId,
      @RequestBody PrintReleaseDto printReleaseDto) {

    // Cost estimation uses the same forced settings that releaseHeldJobs would send, so the
    // browser sees costs for the job settings a release would apply.
    final PrintSettingUpdates printSettingUpdates =
        buildPrintSettingUpdates(printReleaseDto.isForceGrayscale(),
            printReleaseDto.isForceDuplex());

    // The map is returned as the JSON response body for the selected job ids.
    return getCostSavingsMap(locale, deviceId, printReleaseDto.getSelectedJobIds(),
        printSettingUpdates);
  }

  /**
   * Displays response result page.
   *
   * @param deviceId         Device identifier
   * @param locale           The locale
   * @param model            The display model
   * @param response         The response to show
   * @return The print-release screen view name
   */
  private String pageWithReleaseResult(final long deviceId,
      final Locale locale, final Model model,
      final JobReleaseResponse response) {

    // No jobs released despite a success status is shown as a queue error
    if (response.jobsReleased == 0
        && response.status == JobReleaseStatus.SUCCESS) {
      // This matches the rule in releaseHeldJob, except that here a successful status with zero
      // released is shown on the page instead of thrown.
      final JobReleaseStatus releaseStatus = JobReleaseStatus.QUEUE_IN_ERROR;
      model.addAttribute("releaseResponseStatus", releaseStatus.name());
      model.addAttribute("releaseResponseMessage",
          getMessage("device.web.JobReleaseStatus." + releaseStatus, locale));
    } else {
      // Other statuses, success included, show their own name and the message from
      // getReleaseResultMessage.
      model.addAttribute("releaseResponseStatus", response.status.name());
      model
          .addAttribute("releaseResponseMessage",
              getReleaseResultMessage(response, locale));
    }

    // Pass number of jobs released to page
    model.addAttribute("releasedJobs", response.jobsReleased);
    // The release result attributes are added before the screen is rebuilt, which adds the job
    // list and session state.
    return showPrintReleaseScreenInternal(locale, model, deviceId);
  }

  /**
   * Initialises the jobs in the model.
   */
  private void initJobs(final long deviceId, final Locale locale,
      final Model model) {

    // Every lookup below is for the session user, never for a user named in the request.
    final String username = userSession.getUsername();
    // Get the pending jobs
    final List<HeldPrintJob> pendingJobs =
        extDeviceReleaseAPI.getHeldPrintJobs(deviceId, username, -1, -1);

    // Construct a full list that includes a "multi" job
    final List<HeldPrintJob> pendingJobsWithMultiJob =
        new ArrayList<>(pendingJobs);
    // A synthetic "multi" entry is added only to the second list. It has zero cost, read-only
    // settings and grayscale set. Because pendingJobs excludes it, the limit, the editability
    // check and the without-account set ignore it.
    pendingJobsWithMultiJob.add(
        new HeldPrintJob(
            "multi",
            getMessage("device.web.job-details.multi", locale),
            "",
            null,
            null,
            0,
            null,
            PrintedTime.of(new Date(0), null),
            PrintSettings.builder().grayscale(true).build(),
            Cost.zero(),
            PrintSettingsEditable.readOnly(),
            null, null)
    );

    // -1 means no limit. A missing attribute, a value that is not a number, or a value of 0 or
    // less all leave every job visible.
    int limit = -1;
    // Read the optional job list limit from the model.
    Map<String, Object> modelMaps = model.asMap();
    if (modelMaps.containsKey(JOB_LIST_LIMIT)) {
      try {
        // Only NumberFormatException is handled, so a limit placed in the model must be a String.
        limit = Integer.parseInt((String) modelMaps.get(JOB_LIST_LIMIT));
      } catch (NumberFormatException e) {
        // Ignore and maintain default values
        logger.debug("Error parsing: {} is not a number. Jobs list limit " +
            "disabled.", modelMaps.get(JOB_LIST_LIMIT));
      }
    }

    // With a limit of 5 and 8 pending jobs, the first 5 are shown. The with-multi list is never
    // truncated.
    if (limit <= 0 || pendingJobs.size() <= limit) {
      model.addAttribute(PENDING_JOBS_ATTR, pendingJobs);
    } else {
      model.addAttribute(PENDING_JOBS_ATTR, pendingJobs.subList(0, limit));
    }
    model.addAttribute(PENDING_JOBS_WITH_MULTI_JOB_ATTR,
        pendingJobsWithMultiJob);

    // Show force duplex and grayscale?
    boolean showForceDuplex = getDeviceConfigBoolean(deviceId,
        "system.change-print-job-settings.duplex.enabled");
    // Both controls depend on device configuration first, and then on whether any job allows the
    // change.
    boolean showForceGrayscale = getDeviceConfigBoolean(deviceId,
        "system.change-print-job-settings.grayscale.enabled");

    // If duplex/grayscale is enabled, make sure at least one job can be edited
    if (showForceDuplex || showForceGrayscale) {
      // If no pending job allows either duplex or grayscale to be edited, both controls are
      // hidden. An empty job list also hides them, because noneMatch is true on an empty stream.
      if (pendingJobs.stream()
          .map(HeldPrintJob::getSettingsEditable)
          .noneMatch(editable -> editable.isDuplexEditable() ||
              editable.isGrayscaleEditable())) {
        // Both controls are hidden together, even if only one setting is enabled in the
        // configuration.
        showForceDuplex = false;
        showForceGrayscale = false;
      }
    }
    // The final visibility reflects both the device configuration and the editability of the
    // current jobs.
    model.addAttribute(SHOW_FORCE_DUPLEX_ATTR, showForceDuplex);
    model.addAttribute(SHOW_FORCE_GRAYSCALE_ATTR, showForceGrayscale);

    // Reset status when no jobs available to print
    if (pendingJobs.isEmpty()) {
      // With nothing to print, the session's force flags are cleared, so stale choices do not
      // return when new jobs arrive.
      setForceButtonStatus(false, false);
    }

    // The set is rebuilt from the full, untruncated list, keyed by job event id. Selected ids must
    // be job event ids for jobsWithoutAccount to match them.
    userSession.setPrintJobsWithoutAccount(
        pendingJobs.stream().filter(
            j -> j.getAccountInfo().isEmpty()
        ).map(
            HeldPrintJob::getJobEventId
        ).collect(Collectors.toList())
    );
  }

  /**
   * Retrieves the currency format symbols for the locale.
   */
  protected CurrencyFormatSymbols getCurrencyFormatSymbols(final Locale locale) {
    // A subclass can override this to supply different symbols. The result is added to the model
    // under "symbols".
    return extDeviceAPI.getCurrencyFormatSymbols(locale);
  }

  /**
   * Returns the error message for a release status other than success.
   */
  protected Optional<String> getReleaseErrorMessage(final Locale locale,
      final JobReleaseStatus status) {
    // SUCCESS gives an empty Optional. Any other status gives the message stored under its name,
    // for example device.web.JobReleaseStatus.QUEUE_IN_ERROR.
    return Optional.of(status)
        .filter(jobReleaseStatus ->
            !jobReleaseStatus.equals(JobReleaseStatus.SUCCESS))
        .map(jobReleaseStatus -> getMessage(
            "device.web.JobReleaseStatus." + jobReleaseStatus.name(), locale));
  }

  /**
   * Retrieves the print-release page template.
   */
  protected String getPageTemplate() {
    // showPrintReleaseScreenInternal always renders the page returned here, so a subclass can swap
    // the view without changing the model.
    return DeviceTemplatePage.PRINT_RELEASE.page;
  }
}
