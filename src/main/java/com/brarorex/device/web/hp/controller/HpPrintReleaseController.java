package com.brarorex.device.web.hp.controller;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintReleaseEnabled;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleasePrinterStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Print release for HP devices.
 * <p/>
 * A printer error can be passed to the release page with the query param {@code ?perror=<status>}; it is then shown
 * as the printer error message. If the printer status is not OK, its message is added to the model as well.
 */
@HpController
@EverythingIsNonnullByDefault
public class HpPrintReleaseController extends PrintReleaseController {

    /**
     * The mere presence of this query parameter routes a GET to showPrintReleaseScreenWithError
     * instead of the plain mapping.
     */
    private static final String PRINTER_ERROR_PARAM = "perror";
    /**
     * Printer error from query param.
     * This is stored here as the {@link #getPrinterErrorMessage(long, Locale)} is not given model attributes to work
     * with, hence held for the current request thread only.
     */
    private final ThreadLocal<String> printerError = new ThreadLocal<>();

    /**
     * @param extDeviceAPI       For interacting with the devices in the session
     * @param extDeviceReleaseAPI For interacting with the Release API of the devices in the session
     * @param resources          Mapping resources for client
     * @param messageSource      Resource language provider
     * @param userSession        User session
     * @param style              Overriding styles
     * @param eventBus           Event bus to log an audit event
     * @param resourceConfig     Access to model attributes from config file
     */
    @Autowired
    public HpPrintReleaseController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Hp final DeviceResources resources,
            final MessageSource messageSource,
            final UserSession userSession,
            @Hp final DeviceStyle style,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {

        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Accepts POST as well as GET requests for the release page.
     *
     * @param locale the current request locale
     * @param model the model
     * @param deviceId the id of the device
     * @param printSettingsUpdated whether the print settings were updated
     * @return the print release view
     */
    @Override
    @RequestMapping(path = "/{deviceId}/print-release",
                    method = {RequestMethod.GET, RequestMethod.POST})
    public String showPrintReleaseScreen(final Locale locale,
                                         final Model model,
                                         @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
                                         @RequestParam(name = "print-settings-updated",
                                                       defaultValue = "false") final boolean printSettingsUpdated) {

        // The override only widens the mapping to POST; the behaviour is the base class's.
        return super.showPrintReleaseScreen(locale, model, deviceId, printSettingsUpdated);
    }

    /**
     * Separate mapping to accept an error param before delegating.
     *
     * @param locale               the current request locale
     * @param model                the model
     * @param deviceId             the id of the device
     * @param printerError         refer to {@link #printerError}
     * @param savedPrintSettings   whether the settings were updated
     * @return the print release view
     */
    @RequestMapping(path = "/{deviceId}/print-release",
                    method = RequestMethod.GET,
                    params = PRINTER_ERROR_PARAM)
    public String showPrintReleaseScreenWithError(
            final Locale locale,
            final Model model,
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
            @RequestParam(PRINTER_ERROR_PARAM) final String printerError,
            @RequestParam(name = "print-settings-updated", defaultValue = "false") final boolean savedPrintSettings) {

        // The model attribute of getPrinterErrorMessage is filled before this handler runs, so it is
        // filled again here, with the error set for this request thread.
        this.printerError.set(printerError);
        try {
            model.addAttribute("printerErrorMessage", getPrinterErrorMessage(deviceId, locale));
            return showPrintReleaseScreen(locale, model, deviceId, savedPrintSettings);
        } finally {
            // Cleared even on exception because request threads are reused. A leftover value would
            // show a stale error on an unrelated request.
            this.printerError.remove();
        }
    }

    @Override
    @Nullable
    protected String getPrinterErrorMessage(final long deviceId, final Locale locale) {
        // Null for any request not routed through showPrintReleaseScreenWithError, including every
        // POST.
        return printerError.get();
    }

    /**
     * HP specific due to existence of both CHARGED_PRINT_JOBS_ONLY and SHOW_COST_PRINT_JOBS_ONLY setting scenarios
     * in {@link HpOxpEntExtDevice}. Intended to tell the release screen templates if we are to append the cost and
     * currency symbol to each job description.
     *
     * @param deviceId the device being queried for
     * @return whether this specific device should show print job cost along with currency symbol in HP
     */
    @Override
    protected boolean isShowCost(final long deviceId) {
        // Cost display is decided by the Enterprise device itself. An id not found as one falls
        // back to the base class.
        return extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                .map(HpOxpEntExtDevice::isShowCost)
                .orElseGet(() -> super.isShowCost(deviceId));
    }

    @Override
    @ExceptionHandler(ConstraintViolationException.class)
    public String validationErrorHandler(final HttpServletRequest req,
                                         final Model model,
                                         final ConstraintViolationException exception) {

        // True if any violation came from @PrintReleaseEnabled, meaning the release page was
        // requested for a device where print release is not enabled.
        boolean printReleaseError = exception.getConstraintViolations()
                .stream()
                .map(ConstraintViolation::getConstraintDescriptor)
                .map(ConstraintDescriptor::getAnnotation)
                .anyMatch(PrintReleaseEnabled.class::isInstance);

        if (printReleaseError) {
            // Hides the home button only for that error. Other validation errors leave it
            // unchanged.
            userSession.setHomeButtonEnabled(false);
        }

        return super.validationErrorHandler(req, model, exception);
    }

    @Override
    protected void overrideModelAttributes(final Locale locale, final Model model, final long deviceId) {

        HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class).orElseThrow(() -> new IllegalArgumentException(
                "Device " + deviceId + " not found"));
        // The limit goes to the template as the raw configured string. With no configured value no
        // jobListLimit attribute is added.
        String configName = device.getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT);
        Optional<String> printJobLimit = getDeviceConfig(deviceId, configName);
        printJobLimit.ifPresent(limit -> model.addAttribute("jobListLimit", limit));

        JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);
        // Any status other than OK adds its localized message. With OK, no release response
        // message is set here.
        if (!JobReleasePrinterStatus.OK.equals(status)) {
            model.addAttribute("releaseResponseMessage", status.getLocalizedMessage(locale));
        }
    }
}
