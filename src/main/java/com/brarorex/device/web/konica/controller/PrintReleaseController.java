/*
 * Runs the held-print-job release screen for one device session: listing a user's held jobs,
 * keeping a selection, cancelling, releasing with optional forced grayscale or duplex, and pricing
 * the selection. Every page-rendering handler ends in showPrintReleaseScreenInternal, which calls
 * initJobs to reload held jobs from the release API and rebuild session state before setting
 * layout, checkbox and cost attributes. The session holds the selected job IDs, the jobs waiting
 * to be released, the jobs with no account, pending setting updates and a back target. The release
 * handlers read the no-account set left by the last render. If any chosen job is in it, they store
 * the jobs and updates in the session and redirect to chosen-account instead of releasing.
 */
package com.brarorex.device.web.konica.controller;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.PrintLifecycleHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintReleaseEnabled;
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
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Handlers share one base path and are told apart by request params. A POST carrying both
 * cancel-job and multi-jobs matches both cancel mappings, and Spring prefers the one with more
 * param conditions. The same holds for the two release-job mappings.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + PrintReleaseController.PAGE_URI)
public class PrintReleaseController extends AbstractController
{
    private static final Logger logger = LoggerFactory.getLogger(PrintReleaseController.class);

    public static final String PAGE_URI = "print-release";

    public static final String PAGE_PATH = "konica/print-release";

    /* Model attribute names */
    protected static final String SELECTED_JOB_IDS_ATTR = "selectedJobIds";
    /**
     * Holds the "N jobs, M pages" summary that buildSelectedJobsString builds from the selected
     * jobs that are still held.
     */
    protected static final String SELECTED_JOBS_STRING_ATTR = "selectedJobsString";
    protected static final String RELEASE_RESPONSE_ATTR = "releaseResponse";
    protected static final String REQUESTED_JOBS_ATTR = "requestedJobs";
    protected static final String PENDING_JOBS_ATTR = "pendingJobs";
    /**
     * Holds the pending jobs plus one synthetic "multi" entry that initJobs appends. The plain
     * pending list stays without it.
     */
    protected static final String PENDING_JOBS_WITH_MULTI_JOB_ATTR = "pendingJobsWithMultiJob";
    protected static final String SHOW_COST_ATTR = "showCost";
    protected static final String SELECTED_COST_ATTR = "selectedCost";
    protected static final String SELECTED_SAVINGS_ATTR = "selectedSavings";
    /**
     * Serves as the close handler's path and also as the suffix of the in-device back target, so
     * the device back button posts to close.
     */
    protected static final String PATH_CLOSE = "/close";
    protected static final String SHOW_FORCE_DUPLEX_ATTR = "showForceDuplex";
    protected static final String SHOW_FORCE_GRAYSCALE_ATTR = "showForceGrayscale";

    /**
     * Status passed to the result helper after a cancel, together with the number of jobs actually
     * cancelled.
     */
    protected static final String RELEASE_CANCELED = "CANCELED";

    private final ExtDeviceAPI extDeviceAPI;
    private final ExtDeviceReleaseAPI extDeviceReleaseApi;
    private final MessageSource messageSource;
    private final PrintLifecycleHelper printLifecycleHelper;

    @Autowired
    public PrintReleaseController(
        final ExtDeviceAPI extDeviceAPI,
        final ExtDeviceReleaseAPI extDeviceReleaseApi,
        final MessageSource messageSource,
        final PrintLifecycleHelper printLifecycleHelper)
    {
        this.extDeviceAPI = extDeviceAPI;
        this.extDeviceReleaseApi = extDeviceReleaseApi;
        this.messageSource = messageSource;
        this.printLifecycleHelper = printLifecycleHelper;
    }

    /**
     * Seeds the model with an empty set before each handler. showPrintReleaseScreenInternal later
     * replaces it with the session's selection.
     */
    @ModelAttribute(SELECTED_JOB_IDS_ATTR)
    public Set<String> getSelectedJobIds()
    {
        return Collections.emptySet();
    }

    /**
     * A jobsAutoReleased of -1 (the default) means no auto-release count was passed.
     * releaseResponse is filled from a flash attribute when a redirect supplied one. Otherwise
     * defaultReleaseResponse gives null and no result is shown.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String showPrintReleaseScreen(final Locale locale,
                                         final Model model,
                                         final RedirectAttributes redirectAttributes,
                                         @ModelAttribute LayoutData layoutData,
                                         @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
                                         final long deviceId,
                                         @RequestParam(value = "jobsAutoReleased", defaultValue = "-1") int jobsAutoReleased,
                                         @ModelAttribute(RELEASE_RESPONSE_ATTR) @Nullable JobReleaseResponse releaseResponse)
        throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);
        String currentUsername = deviceSession.getLoginContext().getUsername();

        logger.debug("-- print release for user: {}", currentUsername);

        // Kept in the model because showPrintReleaseScreenInternal reads it back from the model
        // map rather than taking it as a parameter.
        model.addAttribute("jobsAutoReleased", jobsAutoReleased);

        if(releaseResponse != null)
        {
            // Adds the outcome of a release done before the redirect to the model, before the job
            // list is reloaded.
            printLifecycleHelper.updateModelWithReleaseResult(locale, model, releaseResponse);
        }

        return showPrintReleaseScreenInternal(locale, model, redirectAttributes, layoutData, deviceId);
    }

    @RequestMapping(path = PATH_CLOSE, method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public String close(
        final Locale locale,
        @PathVariable("deviceId") @DeviceId final long deviceId)
    {
        // Clears both force checkboxes, then closes the pull-print application. A ServiceException
        // from either step becomes the localized "error" message carrying the exception text. On
        // success null is returned.
        logger.debug("-- close");

        try
        {
            printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), false, false);

            getDeviceSession(deviceId).closeApplication(OpenApiMessageSpec.ApplicationType.BROWSER_PULL_PRINT);

            return null;
        }
        catch (ServiceException e)
        {
            return messageSource.getMessage("error", new Object[] {getCommonService().getExceptionMessage(e)}, locale);
        }
    }

    /**
     * Stores the posted selection and checkbox ticks in the session, then re-renders. initJobs
     * later prunes the stored selection down to jobs that are still held.
     */
    @RequestMapping(params = "refresh", method = RequestMethod.POST)
    public String refreshPrintReleaseScreen(
        final Locale locale,
        final Model model,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
        @RequestParam("selected-jobs") final List<String> jobIds,
        @RequestParam(value = "force-grayscale", defaultValue = "false") final boolean forceGrayscale,
        @RequestParam(value = "force-duplex", defaultValue = "false") final boolean forceDuplex)
        throws ServiceException
    {
        setSelectedJobs(deviceId, jobIds);
        printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), forceGrayscale, forceDuplex);

        return showPrintReleaseScreenInternal(locale, model, null, layoutData, deviceId);
    }

    /**
     * Shared renderer for all page-returning handlers. Only showPrintReleaseScreen passes non-null
     * redirectAttributes.
     */
    private String showPrintReleaseScreenInternal(
        final Locale locale,
        final Model model,
        final RedirectAttributes redirectAttributes,
        LayoutData layoutData,
        final long deviceId)
        throws ServiceException
    {
        // Must run first. It refreshes the pending list, prunes the selection and rebuilds the
        // no-account set, and the steps below read all three.
        initJobs(deviceId, locale, model);

        DeviceSession deviceSession = getDeviceSession(deviceId);
        String currentUsername = deviceSession.getLoginContext().getUsername();

        model.addAttribute(SHOW_COST_ATTR, deviceSession.getDeviceConfig().isReleaseShowCost());
        model.addAttribute(SELECTED_JOB_IDS_ATTR, deviceSession.getSelectedPrintJobs());

        // On the device, a back button posts to close, and a logout button appears only when
        // enabled in config. Off the device, the logout button is always shown after the
        // auto-release check.
        if(layoutData.isInDevice())
        {
            if(getDeviceSession(deviceId).getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button",
                false))
            {
                layoutData.setShowLogoutButton(true);
            }

            layoutData.setShowBackButton(true);
            layoutData.setBackTarget(getUriFactory().getPrintReleaseControllerPath(deviceId) + PATH_CLOSE);
            layoutData.setBackFormMethod(RequestMethod.POST);
        }
        else
        {
            // In this class, only showPrintReleaseScreen adds jobsAutoReleased to the model, and
            // it is also the only caller with non-null redirectAttributes. So displayMessagePage
            // never gets null here.
            if(model.asMap().get("jobsAutoReleased") != null)
            {
                int jobsReleased = (int) model.asMap().get("jobsAutoReleased");
                if(jobsReleased >= 0)
                {
                    // A positive count leaves this method through the message page, and the rest
                    // of the render is skipped. For example, 3 uses "job-release-autoRelease" with
                    // 3, and 1 uses the singular key. Zero drops the attribute only for auto-login
                    // or guest sessions. The default of -1 does nothing.
                    if(jobsReleased > 0)
                    {
                        String message = messageSource.getMessage(
                            (jobsReleased == 1) ? "job-release-autoRelease1" : "job-release-autoRelease",
                            new Object[] {jobsReleased}, locale);

                        String path = getUriFactory().getLoginDeviceControllerPath(deviceId);

                        return displayMessagePage(deviceId, redirectAttributes, "job-release", message, path, RequestMethod.POST);
                    }
                    else
                    {
                        if(extDeviceAPI.getAuthenticationOptions(deviceId).isEnableAutoLogin() ||
                            deviceSession.isGuestAccessLogin())
                        {
                            model.asMap().remove("jobsAutoReleased");
                        }
                    }
                }
            }

            layoutData.setShowLogoutButton(true);
        }

        if(deviceSession.isHomeScreenShouldBeShown(currentUsername))
        {
            layoutData.setHomeBackButton(true);
        }

        // Runs after initJobs. A configured default sets the checkbox to ticked on every render,
        // even after initJobs has cleared it.
        if(deviceSession.getDeviceConfig().isDuplexByDefault())
        {
            printLifecycleHelper.updateForceDuplexCheckbox(deviceSession, true);
        }

        if(deviceSession.getDeviceConfig().isGrayscaleByDefault())
        {
            printLifecycleHelper.updateForceGrayscaleCheckbox(deviceSession, true);
        }

        // Must run before the cost step, which reads the tickForceGrayscale and tickForceDuplex
        // entries from the model.
        printLifecycleHelper.updateModelWithForceButtonState(model, deviceSession);

        // Cleared on every render, so IDs stored by an earlier redirect to chosen-account do not
        // carry over into a later release.
        deviceSession.getPrintJobsToRelease().clear();

        // Cost is computed only when the config shows cost and at least one job is selected. The
        // forced settings are priced in only when ticked.
        if (deviceSession.getDeviceConfig().isReleaseShowCost() && !deviceSession.getSelectedPrintJobs().isEmpty())
        {
            PrintSettingUpdates forceUpdates = buildUpdatesOnlyIfTrue(
                (Boolean) model.asMap().get("tickForceGrayscale"),
                (Boolean) model.asMap().get("tickForceDuplex"));

            List<String> selectedJobIds = new ArrayList<>(deviceSession.getSelectedPrintJobs());

            Map<String, String> costSavingsMap = printLifecycleHelper.getCostCalculationMap(deviceId, locale, currentUsername, selectedJobIds, forceUpdates);

            model.addAttribute(SELECTED_COST_ATTR, costSavingsMap.get("cost"));

            // Adds a savings line only when the helper returned one.
            if(costSavingsMap.get("savingsMessage") != null)
            {
                model.addAttribute(SELECTED_SAVINGS_ATTR, costSavingsMap.get("savingsMessage"));
            }
        }

        return "konica/print-release";
    }

    /**
     * Builds "<jobs> <word>, <pages> <word>" from message keys, using the ".one" keys for a count
     * of exactly 1. For example, two jobs of 3 and 1 pages give "2 " + jobs text + ", 4 " + pages
     * text. A trailing comma is added when cost is shown, so the cost can follow. No jobs gives
     * "".
     */
    private String buildSelectedJobsString(List<HeldPrintJob> pendingJobs,
                                           boolean releaseShowCost,
                                           Locale locale)
    {
        int selectedJobCount = pendingJobs.size();
        int selectedPageCount = pendingJobs.stream().mapToInt(HeldPrintJob::getTotalPages).sum();
        if (selectedJobCount < 1)
        {
            return "";
        }

        String jobsString = null;
        if (selectedJobCount == 1)
        {
            jobsString = messageSource.getMessage("print-release.selected.jobs.one", null, locale);
        }
        else
        {
            jobsString = messageSource.getMessage("print-release.selected.jobs", null, locale);
        }

        String pagesString = null;
        if (selectedPageCount == 1)
        {
            pagesString = messageSource.getMessage("print-release.selected.pages.one", null, locale);
        }
        else
        {
            pagesString = messageSource.getMessage("print-release.selected.pages", null, locale);
        }

        String selectedJobsString = selectedJobCount + " " + jobsString + ", " + selectedPageCount + " " + pagesString;
        if (releaseShowCost)
        {
            selectedJobsString += ",";
        }
        return selectedJobsString;
    }

    /**
     * Cancels only IDs that are still held, so the count passed to the result is the number
     * actually cancelled (0 or 1). The ID is removed from the selection whether or not it was
     * still held.
     */
    @RequestMapping(params = "cancel-job", method = RequestMethod.POST)
    public String cancelJob(
        final Locale locale,
        final Model model,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
        @RequestParam("jobId") final String jobId)
        throws ServiceException
    {
        List<String> heldJobIds = filterHeldJobIds(deviceId, List.of(jobId));
        heldJobIds.forEach(extDeviceReleaseApi::cancelHeldPrintJob);
        getDeviceSession(deviceId).getSelectedPrintJobs().remove(jobId);

        printLifecycleHelper.updateModelWithReleaseResult(model, RELEASE_CANCELED, heldJobIds.size(), null);
        return showPrintReleaseScreenInternal(locale, model, null, layoutData, deviceId);
    }

    /**
     * Cancels every posted job that is still held, clears the whole selection, and stores the
     * posted checkbox ticks before re-rendering.
     */
    @RequestMapping(params = {"cancel-job", "multi-jobs"}, method = RequestMethod.POST)
    public String cancelJobs(
        final Locale locale,
        final Model model,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
        @RequestParam("selected-jobs") final List<String> jobIds,
        @RequestParam(value = "force-grayscale", defaultValue = "false") final boolean forceGrayscale,
        @RequestParam(value = "force-duplex", defaultValue = "false") final boolean forceDuplex)
        throws ServiceException
    {
        List<String> heldJobIds = filterHeldJobIds(deviceId, jobIds);
        heldJobIds.forEach(extDeviceReleaseApi::cancelHeldPrintJob);

        setSelectedJobs(deviceId, Collections.emptyList());
        printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), forceGrayscale, forceDuplex);

        printLifecycleHelper.updateModelWithReleaseResult(model, RELEASE_CANCELED, heldJobIds.size(), null);

        return showPrintReleaseScreenInternal(locale, model, null, layoutData, deviceId);
    }

    @RequestMapping(params = "release-job", method = RequestMethod.POST)
    public String releaseJob(
        final Locale locale,
        final Model model,
        final RedirectAttributes redirectAttributes,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
        @RequestParam("jobId") final String jobId,
        @RequestParam("copies") final int copies,
        @RequestParam("duplexMode") final String duplexMode,
        @RequestParam("colorMode") final String colorMode)
        throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        logger.debug("Updating then releasing job:{}, changing to: copies={}, duplexMode={}, colorMode={}",
            jobId, copies, duplexMode, colorMode);

        // Any colorMode other than the grayscale name means not grayscale. Any duplexMode other
        // than the enabled name means not duplex. All three settings are always sent.
        PrintSettingUpdates updates = buildUpdates(
            colorMode.equals(ColorModeEnum.GRAYSCALE.getName()),
            duplexMode.equals(DuplexModeEnum.ENABLED.getName()),
            copies);

        String username = deviceSession.getLoginContext().getUsername();

        // A job without an account is not released here. Its ID and updates wait in the session
        // for chosen-account, which returns to print-settings.
        if(deviceSession.getPrintJobsWithNoAccount().contains(jobId))
        {
            setJobsToRelease(deviceId, List.of(jobId));
            deviceSession.setPrintJobUpdates(updates);
            deviceSession.setBackTarget("print-settings");

            return "redirect:chosen-account";
        }

        // The settings are updated before release, so the release uses the edited copies, duplex
        // and color values.
        extDeviceReleaseApi.updateHeldPrintJob(deviceId, username, jobId, updates);

        JobReleaseResponse response = extDeviceReleaseApi.releaseHeldPrintJob(deviceId, username, jobId);

        // With 1 released, the job is deselected and the page is rendered. A failure status or a
        // count of 0 or less flashes the response and redirects to print settings for the same
        // job. A success with more than one released falls through to render without deselecting.
        if (response.jobsReleased == 1)
        {
            // this isn't going to be visible on the screen anymore, deselect it
            deviceSession.getSelectedPrintJobs().remove(jobId);
        }
        else if (response.status != JobReleaseStatus.SUCCESS || response.jobsReleased <= 0)
        {
            redirectAttributes.addFlashAttribute(RELEASE_RESPONSE_ATTR, response);
            redirectAttributes.addAttribute("jobId", jobId);

            return "redirect:" + getUriFactory().getPrintSettingsControllerPath(deviceId);
        }

        return pageWithReleaseResult(deviceId, locale, model, layoutData, response);
    }

    /**
     * Only ticked options become updates. An unticked box leaves each job's own setting unchanged.
     */
    @RequestMapping(params = {"release-job", "multi-jobs"}, method = RequestMethod.POST)
    public String releaseJobs(
        final Locale locale,
        final Model model,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled
        final long deviceId,
        @RequestParam("selected-jobs")
        final List<String> jobIds,
        @RequestParam(value = "force-grayscale", defaultValue = "false")
        final boolean forceGrayscale,
        @RequestParam(value = "force-duplex", defaultValue = "false")
        final boolean forceDuplex)
        throws ServiceException
    {
        PrintSettingUpdates updates = buildUpdatesOnlyIfTrue(forceGrayscale, forceDuplex);
        DeviceSession deviceSession = getDeviceSession(deviceId);

        // If even one chosen job lacks an account, the whole batch goes to account selection. The
        // selection is saved so the page can restore it on return.
        if(deviceSession.getPrintJobsWithNoAccount().stream().anyMatch(jobIds::contains))
        {
            setJobsToRelease(deviceId, jobIds);
            setSelectedJobs(deviceId, jobIds);
            deviceSession.setPrintJobUpdates(updates);
            deviceSession.setBackTarget("print-release");

            return "redirect:chosen-account";
        }

        JobReleaseResponse response = extDeviceReleaseApi.updateAndReleaseHeldPrintJobs(
            deviceId, deviceSession.getLoginContext().getUsername(), jobIds, updates);

        // The selection is cleared only when the whole release succeeds, so a failed release keeps
        // the user's choices.
        if (response.status == JobReleaseStatus.SUCCESS)
        {
            setSelectedJobs(deviceId, Collections.emptyList());
        }

        printLifecycleHelper.updateForceCheckboxes(deviceSession, forceGrayscale, forceDuplex);

        // The requested count is added so the result display can set it against the number of jobs
        // released.
        model.addAttribute(REQUESTED_JOBS_ATTR, jobIds.size());
        return pageWithReleaseResult(deviceId, locale, model, layoutData, response);
    }

    @RequestMapping(
        params = "release-all",
        method = RequestMethod.POST)
    public String releaseAllPendingJobs(
        final Locale locale,
        final Model model,
        @ModelAttribute LayoutData layoutData,
        @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
        @RequestParam(name = "return", required = false)
        final String returnToPage,
        final RedirectAttributes redirectAttrs)
        throws ServiceException
    {
        // Called first so the no-account set reflects the current jobs rather than the last
        // render.
        initJobs(deviceId, locale, model);
        DeviceSession deviceSession = getDeviceSession(deviceId);

        String username = deviceSession.getLoginContext().getUsername();

        if(!deviceSession.getPrintJobsWithNoAccount().isEmpty())
        {
            // Every held job, not only the selected ones, is queued for the account-selection
            // flow. The return page becomes the back target only when isLocalTarget accepts it;
            // otherwise it is null.
            List<HeldPrintJob> jobs = extDeviceReleaseApi.getHeldPrintJobs(deviceId, username, -1, -1);
            List<String> jobIds = new ArrayList<>();

            jobs.forEach(job -> jobIds.add(job.getJobEventId()));

            setJobsToRelease(deviceId, jobIds);
            deviceSession.setBackTarget(AccountSelectionController.isLocalTarget(returnToPage) ? returnToPage : null);

            return "redirect:chosen-account";
        }

        JobReleaseResponse response = extDeviceReleaseApi.releaseAllHeldPrintJobs(deviceId, username);

        setSelectedJobs(deviceId, Collections.emptyList());

        // Renders here unless return names a non-blank local target. In that case the response is
        // flashed and the user is redirected there.
        if (StringUtils.isBlank(returnToPage) || !AccountSelectionController.isLocalTarget(returnToPage))
        {
            return pageWithReleaseResult(deviceId, locale, model, layoutData, response);
        }
        else
        {
            redirectAttrs.addFlashAttribute(RELEASE_RESPONSE_ATTR, response);
            return "redirect:" + returnToPage;
        }
    }

    /**
     * JSON endpoint that validates the body (jobIds non-null, at least one entry) and also stores
     * the posted ticks in the session as a side effect before pricing.
     */
    @RequestMapping(
        method = RequestMethod.POST,
        path = "jobsCost",
        produces = "application/json")
    @ResponseBody
    public Map<String, String> calculateJobsCost(final Locale locale,
                                                 @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
                                                 @Valid @RequestBody JobsCostRequest request)
        throws ServiceException
    {
        boolean forceGrayscale = request.isForceGrayscale();
        boolean forceDuplex = request.isForceDuplex();
        List<String> jobIds = request.getJobIds();
        String username = getDeviceSession(deviceId).getLoginContext().getUsername();

        printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), forceGrayscale, forceDuplex);

        return printLifecycleHelper.getCostCalculationMap(deviceId, locale, username, jobIds,
            buildUpdatesOnlyIfTrue(forceGrayscale, forceDuplex));
    }

    /**
     * Adds the release outcome to the model, then performs the normal full render.
     */
    private String pageWithReleaseResult(
        final long deviceId,
        final Locale locale,
        final Model model,
        LayoutData layoutData,
        final JobReleaseResponse response) throws ServiceException
    {
        printLifecycleHelper.updateModelWithReleaseResult(locale, model, response);
        return showPrintReleaseScreenInternal(locale, model, null, layoutData, deviceId);
    }

    /**
     * Reloads held jobs and derives every piece of per-render job state: the list attributes,
     * force-option visibility, the selection summary, pruned selection and the no-account set.
     */
    private void initJobs(final long deviceId, final Locale locale, final Model model) throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        String username = deviceSession.getLoginContext().getUsername();

        // Each held-job query in this class passes the same -1, -1 arguments.
        List<HeldPrintJob> pendingJobs = extDeviceReleaseApi.getHeldPrintJobs(deviceId, username, -1, -1);
        List<HeldPrintJob> pendingJobsWithMultiJob = new ArrayList<>(pendingJobs);

        String multiLabel = messageSource.getMessage("device.web.job-details.multi", null, locale);

        // The synthetic "multi" entry has 0 pages, zero cost, read-only settings, grayscale set
        // and an epoch printed time. It appears only in the with-multi list.
        HeldPrintJob multiJob = new HeldPrintJob("multi", multiLabel, "", null, null, 0, null,
            PrintedTime.of(new Date(0), null),
            PrintSettings.builder().grayscale(true).build(),
            Cost.zero(),
            PrintSettingsEditable.readOnly(),
            null,
            null);

        pendingJobsWithMultiJob.add(multiJob);

        model.addAttribute(PENDING_JOBS_ATTR, pendingJobs);
        model.addAttribute(PENDING_JOBS_WITH_MULTI_JOB_ATTR, pendingJobsWithMultiJob);

        boolean showForceDuplex = deviceSession.getDeviceConfigBoolean("system.change-print-job-settings.duplex.enabled", false);
        boolean showForceGrayscale = deviceSession.getDeviceConfigBoolean("system.change-print-job-settings.grayscale.enabled", false);

        // Both force options are hidden when no pending job can change duplex or grayscale. For
        // example, duplex enabled in config with two read-only jobs gives false for both. An empty
        // list also hides both, because noneMatch is true on no elements.
        if((showForceDuplex || showForceGrayscale) && pendingJobs.stream().map(HeldPrintJob::getSettingsEditable)
            .noneMatch(editable -> editable.isDuplexEditable() || editable.isGrayscaleEditable()))
        {
            showForceDuplex = false;
            showForceGrayscale = false;
        }

        model.addAttribute(SHOW_FORCE_DUPLEX_ATTR, showForceDuplex);
        model.addAttribute(SHOW_FORCE_GRAYSCALE_ATTR, showForceGrayscale);

        // Keeps the pending-list order, and counts only selected IDs that are still held.
        List<HeldPrintJob> selectedPendingJobs = pendingJobs
            .stream()
            .filter(job -> deviceSession.getSelectedPrintJobs().contains(job.getJobEventId()))
            .collect(Collectors.toList());

        model.addAttribute(
            SELECTED_JOBS_STRING_ATTR,
            buildSelectedJobsString(selectedPendingJobs, deviceSession.getDeviceConfig().isReleaseShowCost(), locale));

        // With no jobs, both ticks are cleared. Otherwise only the ticks for hidden options are
        // cleared.
        if(pendingJobs.isEmpty())
        {
            printLifecycleHelper.updateForceCheckboxes(getDeviceSession(deviceId), false, false);
        }
        else
        {
            if(!showForceGrayscale)
            {
                printLifecycleHelper.updateForceGrayscaleCheckbox(getDeviceSession(deviceId), false);
            }

            if(!showForceDuplex)
            {
                printLifecycleHelper.updateForceDuplexCheckbox(getDeviceSession(deviceId), false);
            }
        }

        cleanSelectedJobs(deviceId, pendingJobs.stream().map(HeldPrintJob::getJobEventId).collect(Collectors.toList()));

        // The set is emptied before refilling, so jobs that were released or that now have an
        // account drop out. The release handlers rely on this set.
        deviceSession.getPrintJobsWithNoAccount().clear();
        pendingJobs.stream().filter(job -> job.getAccountInfo().isEmpty()).forEach(
            job -> deviceSession.getPrintJobsWithNoAccount().add(job.getJobEventId()));
    }

    /**
     * Keeps the session's selection order and drops IDs that are not in existingJobs. The filtered
     * list is collected into a new list before setSelectedJobs clears the session collection.
     */
    protected void cleanSelectedJobs(final long deviceId, List<String> existingJobs) throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        setSelectedJobs(deviceId, deviceSession.getSelectedPrintJobs()
            .stream()
            .filter(existingJobs::contains)
            .collect(Collectors.toList()));
    }

    /**
     * Replaces the session collection's contents in place. The argument must not be that same
     * collection, because clear would empty it before addAll.
     */
    protected void setSelectedJobs(final long deviceId, final List<String> selectedJobs) throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        deviceSession.getSelectedPrintJobs().clear();
        deviceSession.getSelectedPrintJobs().addAll(selectedJobs);
    }

    /**
     * Same in-place replacement for the IDs that the account-selection flow will release.
     */
    protected void setJobsToRelease(final long deviceId, final List<String> jobIds) throws ServiceException
    {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        deviceSession.getPrintJobsToRelease().clear();
        deviceSession.getPrintJobsToRelease().addAll(jobIds);
    }

    /**
     * Keeps the input order and any duplicates, dropping IDs that are no longer held by this user.
     */
    private List<String> filterHeldJobIds(final long deviceId, final List<String> jobIds) throws ServiceException
    {
        String username = getDeviceSession(deviceId).getLoginContext().getUsername();
        Set<String> heldJobIds = extDeviceReleaseApi.getHeldPrintJobs(deviceId, username, -1, -1)
            .stream()
            .map(HeldPrintJob::getJobEventId)
            .collect(Collectors.toSet());

        return jobIds.stream().filter(heldJobIds::contains).collect(Collectors.toList());
    }

    /**
     * Sets only the forced options. For example, (true, false) sets GRAYSCALE alone, and (false,
     * false) builds updates with nothing set.
     */
    private PrintSettingUpdates buildUpdatesOnlyIfTrue(final boolean forceGrayscale, final boolean forceDuplex)
    {
        PrintSettingUpdates.Builder updatesBuilder = PrintSettingUpdates.builder();
        if(forceGrayscale)
        {
            updatesBuilder.set(PrintSettingType.GRAYSCALE, true);
        }
        if(forceDuplex)
        {
            updatesBuilder.set(PrintSettingType.DUPLEX, true);
        }
        return updatesBuilder.build();
    }

    /**
     * Unlike buildUpdatesOnlyIfTrue, always sets all three settings, including false values.
     */
    private PrintSettingUpdates buildUpdates(final boolean isGrayscale, final boolean isDuplex, final int copies)
    {
        return PrintSettingUpdates.builder()
            .set(PrintSettingType.GRAYSCALE, isGrayscale)
            .set(PrintSettingType.DUPLEX, isDuplex)
            .set(PrintSettingType.COPIES, copies)
            .build();
    }

    /**
     * Fallback for releaseResponse, used when no flash attribute supplied one, so the GET handler
     * sees null.
     */
    @Nullable
    @ModelAttribute(value = "releaseResponse")
    public JobReleaseResponse defaultReleaseResponse()
    {
        return null;
    }

    /**
     * Request body for jobsCost. Field visibility lets Jackson bind the private fields directly.
     * Omitted booleans stay false.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class JobsCostRequest
    {
        @NotNull @Size(min = 1)
        private List<String> jobIds;
        private boolean forceGrayscale;
        private boolean forceDuplex;

        public void setJobIds(List<String> jobIds)
        {
            this.jobIds = jobIds;
        }

        public List<String> getJobIds()
        {
            return jobIds;
        }

        public void setForceGrayscale(boolean forceGrayscale)
        {
            this.forceGrayscale = forceGrayscale;
        }

        public boolean isForceGrayscale()
        {
            return forceGrayscale;
        }

        public void setForceDuplex(boolean forceDuplex)
        {
            this.forceDuplex = forceDuplex;
        }

        public boolean isForceDuplex()
        {
            return forceDuplex;
        }
    }
}
