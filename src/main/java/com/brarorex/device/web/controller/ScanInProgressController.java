/*
 * Renders the page shown while a scan runs, with the completed page count taken straight from the
 * scans-completed parameter and the cancel link target. Subclasses can add model attributes,
 * change the cancel target or the template, and this controller always reports an inactivity
 * timeout of -1.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class ScanInProgressController extends DeviceController {

    /**
     * Single GET endpoint; it performs no scan work itself and only renders the progress page.
     */
    public static final String SCAN_IN_PROGRESS_MAPPING_URI =
        "/{deviceId}/scan-in-progress";

    protected static final String SCAN_CANCEL_PATH_ATTR = "scanCancelUrl";
    protected static final String IS_CANCELING_ATTR = "isCanceling";
    /**
     * Default relative cancel target, exposed to the template as scanCancelUrl.
     */
    private static final String SCAN_CANCEL_PATH = "scan-stop";

    protected final ScanSettings scanSettings;

    protected ScanInProgressController(final ExtDeviceAPI extDeviceAPI,
        final DeviceResources resources, final DeviceStyle style,
        final MessageSource messageSource, final UserSession userSession,
        final EventBus eventBus, final ResourceConfig resourceConfig,
        final ScanSettings scanSettings) {

        super(extDeviceAPI, resources, style, messageSource, userSession,
            eventBus, resourceConfig);

        this.scanSettings = scanSettings;
    }

    /**
     * With no scans-completed parameter the page shows 0. The cancel URL is set before
     * addModelAttributes, so a subclass can replace it there.
     */
    @GetMapping(path = SCAN_IN_PROGRESS_MAPPING_URI)
    public String showScanInProgress(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @RequestParam(name = "scans-completed", defaultValue = "0")
        final int pagesCompleted,
        final Model model,
        final RedirectAttributes redirectAttributes) {

        model.addAttribute("pagesCompleted", pagesCompleted);

        model.addAttribute(SCAN_CANCEL_PATH_ATTR, getScanCancelRedirectUrl());

        addModelAttributes(model);

        return getPageTemplate(redirectAttributes);
    }

    protected void addModelAttributes(Model model) {
        // to be overwritten in implementing controllers
    }

    protected String getScanCancelRedirectUrl() {
        return SCAN_CANCEL_PATH;
    }

    /**
     * RedirectAttributes is passed so a subclass can return a redirect with attributes instead of
     * the default template name.
     */
    protected String getPageTemplate(final RedirectAttributes redirectAttributes) {

        return DeviceTemplatePage.SCAN_IN_PROGRESS.page;
    }

    /**
     * As a model attribute, this overrides the inherited timeout with -1 for every view this
     * controller renders.
     */
    @Override
    @ModelAttribute("inactivityTimeout")
    public int getInactivityTimeout(
        @SuppressWarnings("unused") final HttpServletRequest request) {
        return -1;
    }
}
