/*
 * Shared base for device web controllers that edit, re-account and price a user's held print jobs
 * through the release API, and that turn print-job failures into the common error page. Each job
 * lookup and write is made for the user name in the user session. The account the session holds
 * and the force-grayscale and force-duplex toggles are state in that session, read or written here
 * across requests. Setting changes are sent as PrintSettingUpdates built from a form, from the
 * job's original settings, or from the session's chosen account. Service exceptions thrown by
 * handlers in subclasses are mapped to localized web exceptions and then rendered by one error
 * handler.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.print.PrintJobException;
import com.brarorex.device.web.print.PrintJobMissingException;
import com.brarorex.device.web.print.PrintJobUpdateFailedException;
import com.brarorex.device.web.print.PrintSettingDetailsForm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.service.PrintJobMissingServiceException;
import com.brarorex.server.lang.service.PrintJobServiceException;
import com.brarorex.server.lang.service.PrintJobUpdateFailedServiceException;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class PrintLifecycleController extends DeviceController {

  private static final Logger logger = LoggerFactory.getLogger(PrintLifecycleController.class);

  /**
   * Spring view name that redirects, relative to the current path, to the print-settings page.
   */
  static final String REDIRECT_PRINT_SETTINGS = "redirect:print-settings";

  /**
   * Model attribute names are camel case, while the request parameters that carry the same two
   * toggles use the hyphenated names below.
   */
  static final String PRINT_SETTINGS_FORM_ATTR = "printSettingsForm";
  static final String FORCE_GRAYSCALE_CHECKED_ATTR = "forceGrayscaleChecked";
  static final String FORCE_DUPLEX_CHECKED_ATTR = "forceDuplexChecked";
  static final String FORCE_GRAYSCALE_CHECKED_PARAM = "force-grayscale-checked";
  static final String FORCE_DUPLEX_CHECKED_PARAM = "force-duplex-checked";

  /**
   * Query flags for the job-details flow; updateAccount adds the set-job-account flag with no
   * value, so only its presence matters.
   */
  static final String SET_JOB_ACCOUNT_PARAM = "set-job-account";
  static final String CHANGE_JOB_ACCOUNT_PARAM = "change-job-account";
  static final String JOB_ID_PARAM = "job-id";

  /**
   * Set by the error handler when the exception names a job, so the error page can refer back to
   * it.
   */
  private static final String JOB_ID_ATTR = "jobId";

  protected static final String PRINT_SETTINGS_UPDATED = "print-settings-updated";

  protected final ExtDeviceReleaseAPI extDeviceReleaseAPI;

  PrintLifecycleController(final ExtDeviceAPI extDeviceAPI,
                           final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                           final DeviceResources resources,
                           final DeviceStyle style,
                           final MessageSource messageSource,
                           final UserSession userSession,
                           final EventBus eventBus,
                           final ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.extDeviceReleaseAPI = extDeviceReleaseAPI;
  }

  /**
   * Adds "showCost" to the model of every request that subclasses handle, read from the deviceId
   * path variable, so each mapping served this way needs that variable; isShowCost is the hook
   * subclasses override, and here it always returns true.
   */
  @ModelAttribute("showCost")
  @Transactional
  public boolean showJobCost(@PathVariable("deviceId") final long deviceId) {
    return isShowCost(deviceId);
  }

  protected boolean isShowCost(final long deviceId) {
    return true;
  }

  /**
   * Builds two URIs from returnToPage, one to go back without a change and one flagged with
   * set-job-account to come back to, and passes them to withAccount. The job's account is written
   * inside the supplied step, before action runs. For returnToPage "job-details" and jobId "a b",
   * backToUri is "job-details?job-id=a+b" and returnToUri is
   * "job-details?job-id=a+b&set-job-account".
   */
  String updateAccount(final long deviceId,
                       final String jobId,
                       final String returnToPage,
                       final boolean returning,
                       final Supplier<String> action,
                       final RedirectAttributes redirectAttributes) {

    // The job ID is encoded by hand because build(true) treats the components as already encoded
    // and will not encode them again; a raw '&' or space in an ID would otherwise corrupt the
    // query.
    UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(returnToPage)
        .queryParam(JOB_ID_PARAM, new Object[] { URLEncoder.encode(jobId, StandardCharsets.UTF_8) });
    String backToUri = uriComponentsBuilder.build(true).toUriString();

    // The builder is mutable and queryParam appends to it, so backToUri has to be built first or
    // it would also carry the flag.
    String returnToUri = uriComponentsBuilder.queryParam(SET_JOB_ACCOUNT_PARAM, new Object[0]).build(true).toUriString();

    return withAccount(returning,
        returnToUri,
        redirectAttributes,
        () -> {
          // The account comes from the session, so the held job gets the account the user just
          // picked, and action.get() sees the updated job.
          PrintSettingUpdates settings = getUpdateAccountPrintSettings(deviceId);
          extDeviceReleaseAPI.updateHeldPrintJob(deviceId, userSession.getUsername(), jobId, settings);
          return action.get();
        },
        backToUri);
  }

  /**
   * Restores the job's original copies, colour, duplex and account. A job whose settings are not
   * editable is left as it is without error; only a job the release API returns as null causes
   * PrintJobMissingException with a localized message.
   */
  void resetHeldPrintJob(final long deviceId, final String jobId, final Locale locale)
      throws PrintJobMissingException {

    logger.debug("Resetting print settings and account of job:{}", jobId);

    HeldPrintJob printJob = extDeviceReleaseAPI.getHeldPrintJob(deviceId,
                                                                userSession.getUsername(),
                                                                jobId);
    if (printJob != null) {
      if (printJob.getSettingsEditable().isEditable()) {
        extDeviceReleaseAPI.updateHeldPrintJob(deviceId,
                                               userSession.getUsername(),
                                               jobId,
                                               buildUpdatesFromOriginalSettings(printJob));
      }
    } else {
      throw new PrintJobMissingException(getMessage("device.web.validation.job-details.job-not-available",
                                                    locale));
    }
  }

  /**
   * Applies the form's copies, colour and duplex to the job and leaves the account untouched. With
   * ignore set, a PrintJobServiceException from the write is logged and swallowed so the caller
   * can go on. A missing job still throws PrintJobMissingException whatever ignore is, and a job
   * that is not editable is skipped.
   */
  void updateHeldPrintJob(final long deviceId,
                          final String jobId,
                          final PrintSettingDetailsForm form,
                          final Locale locale,
                          boolean ignore)
      throws PrintJobMissingException {

    logger.debug("Changing print settings for job:{}, to: copies={}, duplexMode={}, colorMode={}",
                 jobId, form.getCopies(), form.getDuplexMode(), form.getColorMode());

    HeldPrintJob printJob = extDeviceReleaseAPI.getHeldPrintJob(deviceId,
                                                                userSession.getUsername(),
                                                                jobId);
    if (printJob != null) {
      if (printJob.getSettingsEditable().isEditable()) {
        try {
          extDeviceReleaseAPI.updateHeldPrintJob(deviceId,
                                                 userSession.getUsername(),
                                                 jobId,
                                                 buildUpdatesFromDetailsForm(form));
        } catch (PrintJobServiceException e) {
          if (!ignore) {
            throw e;
          } else {
            logger.debug("Updating the print job failed. Ignoring the update and proceeding.");
          }
        }
      }
    } else {
      throw new PrintJobMissingException(getMessage("device.web.validation.job-details.job-not-available",
                                                    locale));
    }
  }

  /**
   * ACCOUNT_INFO is always included: when the original settings hold no account it is set to null
   * rather than left out.
   */
  PrintSettingUpdates buildUpdatesFromOriginalSettings(final HeldPrintJob printJob) {
    PrintSettings originalSettings = printJob.getOriginalSettings();
    Optional<AccountInfo> originalAccountInfo = originalSettings.getAccountInfo();

    PrintSettingUpdates.Builder builder = PrintSettingUpdates.builder()
        .set(PrintSettingType.COPIES, originalSettings.getCopies())
        .set(PrintSettingType.GRAYSCALE, originalSettings.isGrayscale())
        .set(PrintSettingType.DUPLEX, originalSettings.isDuplex())
        .set(PrintSettingType.ACCOUNT_INFO, originalAccountInfo.orElse(null));

    return builder.build();
  }

  /**
   * Grayscale is true only for ColorModeEnum.GRAYSCALE and duplex only for DuplexModeEnum.ENABLED,
   * so a null or any other mode yields false; no account entry is added.
   */
  PrintSettingUpdates buildUpdatesFromDetailsForm(final PrintSettingDetailsForm form) {

    PrintSettingUpdates.Builder builder = PrintSettingUpdates.builder()
        .set(PrintSettingType.COPIES, form.getCopies())
        .set(PrintSettingType.GRAYSCALE, ColorModeEnum.GRAYSCALE.equals(form.getColorMode()))
        .set(PrintSettingType.DUPLEX, DuplexModeEnum.ENABLED.equals(form.getDuplexMode()));

    return builder.build();
  }

  /**
   * Keys of the map returned by getCostSavingsMap.
   */
  static final String KEY_COST = "cost";
  static final String KEY_SAVINGS_MESSAGE = "savingsMessage";

  /**
   * Asks the release API for the combined cost of the listed jobs under the proposed updates and
   * formats it for the locale. The "cost" key is always present; "savingsMessage" is added only
   * for positive savings. For example, savings of 0 or below give a one-entry map.
   */
  Map<String, String> getCostSavingsMap(final Locale locale,
                                        final long deviceId,
                                        final List<String> jobIds,
                                        final PrintSettingUpdates updates) {
    CostChange change = extDeviceReleaseAPI.
        calculateHeldPrintJobsCost(deviceId,
                                   userSession.getUsername(),
                                   jobIds,
                                   updates);

    Map<String, String> costSavingsMap = new HashMap<>();
    costSavingsMap.put(KEY_COST, extDeviceAPI.formatCost(change.getCost(), locale));
    if (change.getSavings() > 0) {
      costSavingsMap.put(KEY_SAVINGS_MESSAGE,
                         getMessage("device.web.print-release.saved-cost", locale,
                                    extDeviceAPI.formatCost(change.getSavings(), locale)));
    }
    return costSavingsMap;
  }

  /**
   * Kept in the user session so that later requests can restore the checkbox states.
   */
  protected void setForceButtonStatus(final boolean forceGrayscaleChecked,
                                      final boolean forceDuplexChecked) {
    userSession.setForceGrayscaleChecked(forceGrayscaleChecked);
    userSession.setForceDuplexChecked(forceDuplexChecked);
  }

  /**
   * Renders the shared error template with the exception's message and back-button URL; the job ID
   * is added to the model only when the exception carries one.
   */
  @ExceptionHandler(PrintJobException.class)
  public String printJobExceptionHandler(final HttpServletRequest req,
                                         final Model model,
                                         final PrintJobException exception) {

    String errorMessage = exception.getMessage();

    exception.getJobId().ifPresent(jobId -> model.addAttribute(JOB_ID_ATTR, jobId));

    prepareModelForErrorMessagePage(model,
                                    exception,
                                    req,
                                    errorMessage,
                                    false,
                                    false,
                                    true,
                                    exception.getBackButtonUrl(),
                                    true);

    return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
  }

  /**
   * The generic PrintJobException keeps the service's own message. The update-failed and
   * missing-job subtypes are replaced with localized messages, and the result goes through
   * printJobExceptionHandler so that both kinds of exception render the same page.
   */
  @ExceptionHandler(PrintJobServiceException.class)
  public String processPrintJobExceptionHandler(final HttpServletRequest req,
                                                final Model model,
                                                final Locale locale,
                                                final PrintJobServiceException exception) {

    PrintJobException printJobException = new PrintJobException(exception.getMessage());

    if (exception instanceof PrintJobUpdateFailedServiceException) {
      printJobException =
          new PrintJobUpdateFailedException(getMessage("device.web.print-settings.update-failed",
                                                       locale));
    } else if (exception instanceof PrintJobMissingServiceException) {
      printJobException =
          new PrintJobMissingException(getMessage("device.web.validation.job-details.job-not-available",
                                                  locale));
    }

    return printJobExceptionHandler(req, model, printJobException);
  }

  /**
   * A shared account ID in the session gives a SharedAccountInfo whose comment and invoiced values
   * come from per-device lookups, with null where a lookup is empty. Otherwise the user's personal
   * account is used. Only ACCOUNT_INFO is set, so the job's other settings are left as they are.
   */
  protected PrintSettingUpdates getUpdateAccountPrintSettings(final long deviceId) {
    Object accountInfo;
    Long sharedAccountId = userSession.getSharedAccountId();

    if (sharedAccountId != null) {
      accountInfo = SharedAccountInfo
          .builder(sharedAccountId)
          .comment(getAccountInvoiceComment(deviceId).orElse(null))
          .invoiced(getAccountInvoiced(deviceId).orElse(null))
          .build();
    } else {
      accountInfo = AccountInfo.personalAccount();
    }

    return PrintSettingUpdates.builder()
        .set(PrintSettingType.ACCOUNT_INFO, accountInfo)
        .build();
  }

}
