/*
 * Renders the page shown when a scan ends and decides where that page sends the user next. The
 * reason parameter, passed through getCompleteReason, picks the route: a successful scan with
 * "scan new document" first resets the action's fields to their defaults and returns to
 * scan-action, a cancel returns to scan-action with the values kept, and anything else goes to the
 * home URL. The page count comes from the request or, failing that, from the scan job in the
 * session. The session job is cleared only at the end, by afterScanCompleted. Subclasses can
 * change the home URL, the reason mapping, the timeout, page-count support and the cleanup.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.DetailedScanAction;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class ScanCompleteController extends DeviceController {

    public static final String SCAN_COMPLETE_MAPPING_URI =
        "/{deviceId}/scan-complete";

    /**
     * Request parameter name that asks to start another document after a successful scan.
     */
    public static final String SCAN_NEW_DOCUMENT_ATTR = "scan-new-document";

    static final String SCAN_REASON_ATTR = "reason";
    static final int DEFAULT_SCAN_COMPLETE_TIMEOUT_SECS = 5;

    static final String AUTO_REDIRECT_URL_ATTR = "autoRedirectUrl";
    static final String SCAN_COMPLETE_TIMEOUT_ATTR = "scanCompleteTimeout";

    /**
     * The template receives these reason names as the success, cancel and error model attributes,
     * to compare against the reason attribute.
     */
    private static final String SCAN_COMPLETE_REASON_SUCCESS = CompleteReason.SUCCESS.getName();
    private static final String SCAN_COMPLETE_REASON_CANCEL = CompleteReason.CANCELLED.getName();
    private static final String SCAN_COMPLETE_REASON_ERROR = CompleteReason.ERROR.getName();

    private static final String SCAN_COMPLETE_REASON_SUCCESS_ATTR = "success";
    private static final String SCAN_COMPLETE_REASON_CANCEL_ATTR = "cancel";
    private static final String SCAN_COMPLETE_REASON_ERROR_ATTR = "error";

    protected final ScanSettings scanSettings;

    protected ScanCompleteController(final ExtDeviceAPI extDeviceAPI,
        final DeviceResources resources, final DeviceStyle style,
        final MessageSource messageSource, final UserSession userSession,
        final EventBus eventBus, final ResourceConfig resourceConfig,
        final ScanSettings scanSettings) {

        super(extDeviceAPI, resources, style, messageSource, userSession,
            eventBus, resourceConfig);

        this.scanSettings = scanSettings;
    }

    @ModelAttribute(value = SCAN_COMPLETE_REASON_SUCCESS_ATTR)
    public String getSuccessConstant() {
        return SCAN_COMPLETE_REASON_SUCCESS;
    }

    @ModelAttribute(value = SCAN_COMPLETE_REASON_CANCEL_ATTR)
    public String getCancelConstant() {
        return SCAN_COMPLETE_REASON_CANCEL;
    }

    @ModelAttribute(value = SCAN_COMPLETE_REASON_ERROR_ATTR)
    public String getErrorConstant() {
        return SCAN_COMPLETE_REASON_ERROR;
    }

    /**
     * The reason defaults to "SUCCESS" and the page count defaults to 0 when those parameters are
     * absent.
     */
    @GetMapping(path = SCAN_COMPLETE_MAPPING_URI)
    public String showScanCompletePage(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @RequestParam(name = SCAN_REASON_ATTR,
            defaultValue = "SUCCESS")
        final String reason,
        @RequestParam(name = "alreadyTimedOut", defaultValue = "false")
        final boolean alreadyTimedOut,
        @RequestParam(name = SCAN_NEW_DOCUMENT_ATTR, defaultValue = "false")
        final boolean scanNewDocument,
        @RequestParam(name = "scans-completed", defaultValue = "0")
        final int pagesCompleted,
        final Model model) {

        final String completeReason = getCompleteReason(reason);
        model.addAttribute(SCAN_REASON_ATTR, completeReason);

        // Example: reason is a success with scan-new-document=true, so the fields are reset and
        // the page auto-redirects to scan-action; the same flags with an error reason go to the
        // home URL and nothing is reset.
        if (scanNewDocument && SCAN_COMPLETE_REASON_SUCCESS.equals(
            completeReason)) {
            resetScanSettingFieldsToDefault(deviceId);

            model.addAttribute(AUTO_REDIRECT_URL_ATTR, "scan-action");
        } else if (SCAN_COMPLETE_REASON_CANCEL.equals(completeReason)) {

            model.addAttribute(AUTO_REDIRECT_URL_ATTR, "scan-action");
        } else {
            model.addAttribute(AUTO_REDIRECT_URL_ATTR, getHomeUrl(deviceId));
        }

        final boolean pageCountSupported = isPageCountSupported(deviceId);

        model.addAttribute("pageCountSupported", pageCountSupported);

        // A scans-completed value above 0 wins; otherwise the count comes from the session's scan
        // job, or 0 when there is none. This must run before afterScanCompleted, which clears that
        // job.
        if (pageCountSupported) {
            if (pagesCompleted > 0) {
                model.addAttribute("pagesCompleted", pagesCompleted);
            } else {
                model.addAttribute("pagesCompleted",
                    userSession.getScanJob()
                        .map(CommonScanJob::getPagesCompleted)
                        .orElse(0));
            }
        }

        model.addAttribute(SCAN_COMPLETE_TIMEOUT_ATTR,
            getScanCompleteTimeoutSeconds(deviceId));
        model.addAttribute("alreadyTimedOut", alreadyTimedOut);

        // Runs last so every attribute above can still read the session's scan job.
        afterScanCompleted(deviceId);

        return DeviceTemplatePage.SCAN_COMPLETE.page;
    }

    /**
     * Override to send the non-returning cases somewhere other than "home".
     */
    protected String getHomeUrl(final long deviceId) {
        return "home";
    }

    /**
     * The default cleanup drops the scan job from the session; an override that skips this leaves
     * the job there for later requests.
     */
    protected void afterScanCompleted(final long deviceId) {
        userSession.setScanJob(null);
    }

    /**
     * Identity by default; the result, not the raw parameter, drives the routing and the reason
     * attribute.
     */
    protected String getCompleteReason(final String originalReason) {
        return originalReason;
    }

    /**
     * Seconds the complete page waits before its auto redirect; the inactivity timeout also
     * returns this value once the page reports alreadyTimedOut.
     */
    public int getScanCompleteTimeoutSeconds(
        @SuppressWarnings("unused") final long deviceId) {

        return DEFAULT_SCAN_COMPLETE_TIMEOUT_SECS;
    }

    protected boolean isPageCountSupported(
        @SuppressWarnings("unused") final long deviceId) {

        return true;
    }

    /**
     * Reloads the selected action only to learn its fields, then resets their stored values to
     * defaults; it throws IllegalStateException when no action id is selected.
     */
    private void resetScanSettingFieldsToDefault(final long deviceId) {
        final DetailedScanAction scanAction =
            scanSettings.getScanActionId()
                .map(scanActionId ->
                    extDeviceAPI.getIntegratedScanAction(deviceId,
                        userSession.getUsername(), scanActionId,
                        userSession.getSharedAccountId()))
                .orElseThrow(() ->
                    new IllegalStateException("Cannot retrieve previous "
                        + "scan action"));

        scanSettings.resetFieldValuesToDefault(scanAction.getAllFields());
    }

    /**
     * Compares the raw reason parameter, not the getCompleteReason result. On success it returns
     * -1 until the page reports alreadyTimedOut, and then the scan-complete timeout, 5 seconds by
     * default. Any other reason uses the inherited timeout.
     */
    @ModelAttribute("inactivityTimeout")
    public int getInactivityTimeout(
        final HttpServletRequest request,
        @PathVariable("deviceId")
        final long deviceId,
        @RequestParam(name = SCAN_REASON_ATTR,
            defaultValue = "SUCCESS")
        final String reason,
        @RequestParam(name = "alreadyTimedOut",
            defaultValue = "false") final boolean alreadyTimedOut) {
        // we want the timeout to be controlled by the delay here.
        if (reason.equals(SCAN_COMPLETE_REASON_SUCCESS)) {
            if (alreadyTimedOut) {
                return getScanCompleteTimeoutSeconds(deviceId);
            } else {
                return -1;
            }
        } else {
            return super.getInactivityTimeout(request);
        }
    }

}
