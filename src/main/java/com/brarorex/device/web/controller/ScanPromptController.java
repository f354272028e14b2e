/*
 * Base controller for the prompt page shown between scans, holding the prompt timeout, the number
 * of pages scanned so far, and flags for page-count support and an add-pages button.
 * showScanPrompt hands all model building to populateModel, whose values come from overridable
 * hooks defaulting to 30 seconds and true for both flags. Device-specific subclasses change the
 * page by overriding those hooks or the template. Every request to this controller also gets an
 * inactivity timeout of -1 from the @ModelAttribute method.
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class ScanPromptController extends DeviceController {

    public static final String SCAN_PROMPT_MAPPING_URI = "/{deviceId}/scan-prompt";

    /**
     * Read only by the default getScanPromptTimeoutSeconds, which ignores the deviceId.
     */
    private static final int DEFAULT_SCAN_PROMPT_TIMEOUT_SECS = 30;

    private static final String SHOW_ADD_PAGES_BUTTON_ATTR = "showAddPagesButton";

    private static final String SCAN_PROMPT_TIMEOUT_ATTR = "scanPromptTimeout";

    protected final ScanSettings scanSettings;

    protected ScanPromptController(final ExtDeviceAPI extDeviceAPI,
                                   final DeviceResources resources,
                                   final DeviceStyle style,
                                   final MessageSource messageSource,
                                   final UserSession userSession,
                                   final EventBus eventBus,
                                   final ResourceConfig resourceConfig,
                                   final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
    }

    /**
     * scans-completed defaults to 0 when the request omits it, and the value is passed to the
     * model unchanged.
     */
    @GetMapping(path = SCAN_PROMPT_MAPPING_URI)
    @Transactional
    public String showScanPrompt(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
                                 @RequestParam(name = "scans-completed", defaultValue = "0") final int pagesCompleted,
                                 final Model model) {

        populateModel(deviceId, pagesCompleted, model);
        return getPageTemplate();
    }

    protected String getPageTemplate() {
        return DeviceTemplatePage.SCAN_PROMPT.page;
    }

    /**
     * The attribute names set here are the keys the prompt template reads; each value except
     * pagesCompleted comes from a hook a subclass can override.
     */
    protected void populateModel(final long deviceId, final int pagesCompleted, final Model model) {
        model.addAttribute(SCAN_PROMPT_TIMEOUT_ATTR, getScanPromptTimeoutSeconds(deviceId));
        model.addAttribute("pagesCompleted", pagesCompleted);
        model.addAttribute("pageCountSupported", isPageCountSupported(deviceId));
        model.addAttribute(SHOW_ADD_PAGES_BUTTON_ATTR, isAddMorePagesButtonVisible());
    }

    /**
     * The deviceId parameter lets subclasses return a per-device timeout; the default returns 30
     * for every device.
     */
    protected int getScanPromptTimeoutSeconds(final long deviceId) {
        return DEFAULT_SCAN_PROMPT_TIMEOUT_SECS;
    }

    protected boolean isPageCountSupported(final long deviceId) {
        // Supported by default; subclasses may override
        return true;
    }

    protected boolean isAddMorePagesButtonVisible() {
        // Visible by default; subclasses may override
        return true;
    }

    @Override
    @ModelAttribute("inactivityTimeout")
    public int getInactivityTimeout(final HttpServletRequest request) {
      // Always avoid the device's timeout
      return -1;
    }
}
