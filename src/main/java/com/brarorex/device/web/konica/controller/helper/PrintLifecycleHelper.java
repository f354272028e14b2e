package com.brarorex.device.web.konica.controller.helper;

import com.google.common.base.Strings;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.JobReleaseStatus;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

/**
 * Holds no per-request state. Checkbox choices live in the DeviceSession, and release results go
 * into the caller's Model.
 */
@Component
public class PrintLifecycleHelper {

  private static final Logger logger = LoggerFactory.getLogger(PrintLifecycleHelper.class);

  /**
   * The status code of the last print-release action.
   */
  public static final String RELEASE_RESPONSE_STATUS_ATTR = "releaseResponseStatus";

  /**
   * The message detailing this last print-release action.
   */
  public static final String RELEASE_RESPONSE_MSG_ATTR = "releaseResponseMessage";

  /**
   * The number of jobs released during the last print-release action.
   */
  public static final String RELEASED_JOBS_ATTR = "releasedJobs";

  /**
   * The current state of the force-grayscale checkbox.
   */
  public static final String FORCE_GRAYSCALE_CHECKBOX_ATTR = "tickForceGrayscale";

  /**
   * The current state of the force-duplex checkbox.
   */
  public static final String FORCE_DUPLEX_CHECKBOX_ATTR = "tickForceDuplex";

  /**
   * This error message is shown when a user attempts to release their selected jobs but they have
   * insufficient credit to do so.
   */
  public static final String NO_CREDIT_CODE = "job-release-noCredit";

  /**
   * This error message is shown when a user attempts to release their selected jobs but there are
   * no redirect queues to release to.
   */
  public static final String NO_REDIRECT_QUEUE_CODE = "job-release-noRedirectQueues";

  /**
   * This error message is shown when a user attempts to release their selected jobs and the
   * release fails.
   */
  public static final String RELEASE_ERROR_CODE = "job-release-failed";

  /**
   * This message is shown when the recalculated cost of the selected jobs includes a saving.
   */
  public static final String SAVED_COST_MSG_CODE = "print-release.saved-cost";

  /**
   * JobReleaseStatus prefix used to look up messages for job release status code.
   */
  public static final String KM_JOB_RELEASE_STATUS_PREFIX = "JobReleaseStatus.";

  /**
   * Key used to store the current state of the force-grayscale checkbox in the device session.
   */
  public static final String FORCE_GRAYSCALE_KEY = "forceGrayscale";

  /**
   * Key used to store the current state of the force-duplex checkbox in the device session.
   */
  public static final String FORCE_DUPLEX_KEY = "forceDuplex";

  /**
   * Key used to retrieve the formatted calculated cost.
   */
  public static final String COST_SAVINGS_COST_KEY = "cost";

  /**
   * Key used to retrieve the formatted calculated cost savings.
   */
  public static final String COST_SAVINGS_SAVINGS_KEY = "savings";

  /**
   * Key used to retrieve the calculated cost savings message.
   */
  public static final String COST_SAVINGS_SAVINGS_MESSAGE_KEY = "savingsMessage";

  private final ExtDeviceReleaseAPI extDeviceReleaseApi;
  private final ExtDeviceAPI extDeviceApi;
  private final MessageSource messageSource;

  @Autowired
  public PrintLifecycleHelper(ExtDeviceReleaseAPI extDeviceReleaseApi,
                              ExtDeviceAPI extDeviceApi,
                              MessageSource messageSource) {
    this.extDeviceReleaseApi = extDeviceReleaseApi;
    this.extDeviceApi = extDeviceApi;
    this.messageSource = messageSource;
  }

  /**
   * Updates a held print-job to apply user-based job settings to it.
   *
   * @param deviceId The device in use.
   * @param username The name of the job owner.
   * @param jobId The job id.
   * @param copies The number of copies.
   * @param duplex The duplex mode name.
   * @param grayscale The color mode name.
   */
  public void updateHeldPrintJob(
      final long deviceId,
      final String username,
      final String jobId,
      final int copies,
      final String duplex,
      final String grayscale
  ) {
    // Both arguments must be non-null, since equals is called on them. Any value other than the
    // exact ENABLED or GRAYSCALE name maps to false, so an unrecognised name turns the setting off
    // rather than failing.
    final boolean isDuplex = duplex.equals(DuplexModeEnum.ENABLED.getName());
    final boolean isGrayscale = grayscale.equals(ColorModeEnum.GRAYSCALE.getName());
    logger.debug("Changing print settings for job:{}, to: copies={}, duplex={}, grayscale={}",
        jobId, copies, isDuplex, isGrayscale);

    // All three settings are set on every call, so a caller cannot update one without supplying
    // the other two.
    final PrintSettingUpdates updates = PrintSettingUpdates.builder()
        .set(PrintSettingType.COPIES, copies)
        .set(PrintSettingType.DUPLEX, isDuplex)
        .set(PrintSettingType.GRAYSCALE, isGrayscale)
        .build();
    extDeviceReleaseApi.updateHeldPrintJob(deviceId, username, jobId, updates);
  }

  /**
   * Updates a held print-job with the provided settings and account.
   *
   * @param deviceId The device in use.
   * @param username The name of the job owner.
   * @param jobId The job id.
   * @param copies The number of copies.
   * @param isDuplex Whether the job is printed duplex.
   * @param isGrayscale Whether the job is printed in grayscale.
   * @param accountInfo The account to charge the job to.
   */
  public void updateHeldPrintJob(final long deviceId,
                                 final String username,
                                 final String jobId,
                                 final int copies,
                                 final boolean isDuplex,
                                 final boolean isGrayscale,
                                 final AccountInfo accountInfo) {
    logger.debug("Changing print settings for job:{}, to: copies={}, duplex={}, grayscale={}, accountInfo={}",
        jobId, copies, isDuplex, isGrayscale, accountInfo);
    // Differs from the string-based overload only by also setting ACCOUNT_INFO. The flags arrive
    // as booleans, so no name matching happens here.
    final PrintSettingUpdates updates = PrintSettingUpdates.builder()
        .set(PrintSettingType.COPIES, copies)
        .set(PrintSettingType.DUPLEX, isDuplex)
        .set(PrintSettingType.GRAYSCALE, isGrayscale)
        .set(PrintSettingType.ACCOUNT_INFO, accountInfo)
        .build();

    extDeviceReleaseApi.updateHeldPrintJob(deviceId, username, jobId, updates);
  }

  /**
   * Retrieves the message that should be shown to the user after attempting to release one or
   * many print jobs.
   *
   * @param response The information received from the PaperCut server about the outcome of a job
   *                 release command.
   * @param locale The client language to display results in.
   * @return The message to display
   */
  public String getReleaseResultMessage(
      final JobReleaseResponse response,
      final Locale locale
  ) {
    final String message;
    // A null status would make this switch throw a NullPointerException.
    switch (response.status) {
      case NO_CREDIT:
        message = messageSource.getMessage(NO_CREDIT_CODE, null, locale);
        break;
      case NO_POTENTIAL_REDIRECT_QUEUES:
        message = messageSource.getMessage(NO_REDIRECT_QUEUE_CODE, null, locale);
        break;
      // For these two statuses the server's own display message is preferred. A null, empty or
      // whitespace-only one falls back to the generic release-failed text.
      case QUEUE_IN_ERROR: // Fall-through
      case FILTER_RESTRICTION:
        message = StringUtils.isNotBlank(response.displayMessage) ? response.displayMessage :
            messageSource.getMessage(RELEASE_ERROR_CODE, null, locale);
        break;
      default:
        // Any other status uses the display message if non-null, else a key built from the status
        // name; for example, SUCCESS looks up "JobReleaseStatus.SUCCESS". orElse evaluates its
        // argument eagerly, so that lookup runs even when a display message is present. A blank
        // but non-null display message is returned as is here.
        message = Optional.of(response)
            .map(r -> r.displayMessage)
            .orElse(messageSource.getMessage(KM_JOB_RELEASE_STATUS_PREFIX + response.status, null, locale));
        break;
    }
    return message;
  }

  /**
   * Updates a model map with a user message and release summary after the user has attempted to
   * release/print a print job.
   *
   * @param locale The locale to format messages into from the internal request.
   * @param model The model to update with the message.
   * @param response The information received from the PaperCut server about the outcome of a job
   *                 release command.
   */
  public void updateModelWithReleaseResult(
      final Locale locale,
      final Model model,
      final JobReleaseResponse response
  ) {
    final JobReleaseResponse safeResponse = Optional.ofNullable(response).orElse(null);
    // A null response leaves the model untouched, with no status or job count added.
    if (safeResponse == null) {
      return;
    }

    // a successful release of zero jobs is reported as a queue error
    final boolean isBrokenQueue = safeResponse.jobsReleased == 0
        && safeResponse.status == JobReleaseStatus.SUCCESS;

    // Status and message switch together. A broken queue reports QUEUE_IN_ERROR with the generic
    // failure text, while the job count stays at the actual 0.
    updateModelWithReleaseResult(
        model,
        isBrokenQueue ? JobReleaseStatus.QUEUE_IN_ERROR.name() : safeResponse.status.name(),
        safeResponse.jobsReleased,
        isBrokenQueue
            ? messageSource.getMessage(RELEASE_ERROR_CODE, null, locale)
            : getReleaseResultMessage(safeResponse, locale)
    );
  }

  /**
   * Updates a model map with a user message and release summary after the user has attempted to
   * release/print a print job.
   *
   * @param model The model map to update with the message.
   * @param status The status attribute to send to the model.
   * @param jobsReleased The jobs released to send to the model.
   * @param message The message detailing the result of the release action.
   */
  public void updateModelWithReleaseResult(
      final Model model,
      final String status,
      final int jobsReleased,
      @Nullable final String message
  ) {
    // Status and job count are always set. The message attribute is added only when non-empty, so
    // views must cope with it being absent.
    model.addAttribute(RELEASE_RESPONSE_STATUS_ATTR, status);
    model.addAttribute(RELEASED_JOBS_ATTR, jobsReleased);

    // Strings.isNullOrEmpty lets a whitespace-only message through, unlike the isNotBlank check
    // applied to display messages above.
    if (!Strings.isNullOrEmpty(message)) {
      model.addAttribute(RELEASE_RESPONSE_MSG_ATTR, message);
    }
  }

  /**
   * Stores the users configured grayscale-forcing checkbox selection.
   *
   * @param deviceSession The current session for this device.
   * @param forceGray The current state of the checkbox.
   */
  public void updateForceGrayscaleCheckbox(final DeviceSession deviceSession, final boolean forceGray) {
    // Stored under the same key that updateModelWithForceButtonState reads back.
    deviceSession.setCheckboxMemory(FORCE_GRAYSCALE_KEY, forceGray);
  }

  /**
   * Stores the users configured duplex-forcing checkbox selection.
   *
   * @param deviceSession The current session for this device.
   * @param forceDuplex The current state of the checkbox.
   */
  public void updateForceDuplexCheckbox(final DeviceSession deviceSession, final boolean forceDuplex) {
    deviceSession.setCheckboxMemory(FORCE_DUPLEX_KEY, forceDuplex);
  }

  /**
   * Stores the users configured grayscale-forcing and duplex-forcing checkbox selections.
   *
   * @param deviceSession The current session for this device.
   * @param forceGray The current state of the grayscale forcing checkbox.
   * @param forceDuplex The current state of the duplex forcing checkbox.
   */
  public void updateForceCheckboxes(
      final DeviceSession deviceSession,
      final boolean forceGray,
      final boolean forceDuplex
  ) {
    deviceSession.setCheckboxMemory(FORCE_GRAYSCALE_KEY, forceGray);
    deviceSession.setCheckboxMemory(FORCE_DUPLEX_KEY, forceDuplex);
  }

  /**
   * Loads whether or not the grayscale and duplex forcing checkboxes should be auto-checked.
   *
   * @param model The current model map to update.
   * @param deviceSession The current session for this device.
   */
  public void updateModelWithForceButtonState(final Model model, final DeviceSession deviceSession) {
    // A checkbox never stored in this session defaults to unticked.
    model.addAttribute(
        FORCE_GRAYSCALE_CHECKBOX_ATTR,
        deviceSession.getCheckboxMemory(FORCE_GRAYSCALE_KEY, false));

    model.addAttribute(
        FORCE_DUPLEX_CHECKBOX_ATTR,
        deviceSession.getCheckboxMemory(FORCE_DUPLEX_KEY, false));
  }


  /***
   * Retrieve cost and savings based on provided job ids and updates.
   * @param deviceId The device in use.
   * @param locale The current locale.
   * @param username The job owner.
   * @param jobIds The ids of hold jobs to retrieve settings for.
   * @param updates The updates to apply for calculation.
   * @return A Map with cost information for provided job ids with updates applied.
   */
  public Map<String, String> getCostCalculationMap(
      final long deviceId,
      final Locale locale,
      final String username,
      final List<String> jobIds,
      final PrintSettingUpdates updates
  ) {
    final CostChange change = extDeviceReleaseApi.calculateHeldPrintJobsCost(deviceId, username, jobIds, updates);

    final Map<String, String> costSavingsMap = new HashMap<>();

    // The cost entry is always present. The savings and savings-message entries are added only
    // when savings is strictly above zero, so zero or a negative value yields a map holding just
    // "cost".
    costSavingsMap.put(COST_SAVINGS_COST_KEY, extDeviceApi.formatCost(change.getCost(), locale));

    if (change.getSavings() > 0) {
      final String formattedSavings = extDeviceApi.formatCost(change.getSavings(), locale);
      costSavingsMap.put(COST_SAVINGS_SAVINGS_KEY, formattedSavings);
      costSavingsMap.put(
          COST_SAVINGS_SAVINGS_MESSAGE_KEY,
          messageSource.getMessage(SAVED_COST_MSG_CODE, new Object[]{formattedSavings}, locale)
      );
    }

    return costSavingsMap;
  }
}
