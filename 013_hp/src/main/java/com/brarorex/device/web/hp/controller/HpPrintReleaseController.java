/*
 * Serves the print release page for HP devices by deferring to the shared PrintReleaseController
 * and adding HP-specific behaviour around it. A GET that carries the "perror" parameter goes to a
 * separate handler. That handler stores the error text as a request-scoped attribute before
 * rendering the same page, and getPrinterErrorMessage reads it back, so the two only meet within
 * one request. Whether costs are shown follows an HpOxpEntExtDevice's own setting when one exists
 * for the id. A violation of the PrintReleaseEnabled constraint also disables the session's home
 * button before the base handler builds the error page.
 */
package com.brarorex.device.web.hp.controller;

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
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * HP print release controller, which responds to print release page views.
 */
@HpController
public class HpPrintReleaseController extends PrintReleaseController {

    /**
     * Request parameter name; because the error mapping lists it in params, Spring treats that
     * mapping as more specific and chooses it whenever the parameter is present on a GET.
     */
    private static final String PRINTER_ERROR_PARAM = "perror";

    /**
     * Key of the request-scoped attribute that carries the printer error from the handler to
     * getPrinterErrorMessage, prefixed with the class name to keep it apart from other attributes
     * in the same request.
     */
    private static final String PRINTER_ERROR_ATTRIBUTE = HpPrintReleaseController.class.getName() + ".printerError";

    @Autowired
    public HpPrintReleaseController(final ExtDeviceAPI extDeviceAPI, final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                    @Hp final DeviceResources resources,
                                    final MessageSource messageSource, final UserSession userSession,
                                    @Hp final DeviceStyle style, final EventBus eventBus,
                                    final ResourceConfig resourceConfig) {
        // The base constructor takes style before messageSource, so the argument order here
        // differs from this constructor's own parameter list.
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Re-declares the mapping so the path variable carries the DeviceId and PrintReleaseEnabled
     * constraints; rendering itself is left entirely to the base class.
     */
    @Override
    @RequestMapping(path = "/{deviceId}/print-release", method = {RequestMethod.GET, RequestMethod.POST})
    public String showPrintReleaseScreen(final Locale locale, final Model model,
                                         @PathVariable("deviceId")
                                         @DeviceId
                                         @PrintReleaseEnabled final long deviceId,
                                         @RequestParam(name = "print-settings-updated", defaultValue = "false")
                                         final boolean printSettingsUpdated) {
        return super.showPrintReleaseScreen(locale, model, deviceId, printSettingsUpdated);
    }


    /**
     * Only GET with perror lands here; a POST that carries perror still goes to the general
     * mapping, and the error is then not stored.
     */
    @RequestMapping(path = "/{deviceId}/print-release", method = RequestMethod.GET, params = PRINTER_ERROR_PARAM)
    public String showPrintReleaseScreenWithError(final Locale locale, final Model model,
                                                  @PathVariable("deviceId")
                                                  @DeviceId
                                                  @PrintReleaseEnabled final long deviceId,
                                                  @RequestParam(PRINTER_ERROR_PARAM)
                                                  final String printerError,
                                                  @RequestParam(name = "print-settings-updated", defaultValue = "false")
                                                  final boolean savedPrintSettings) {
        // Kept in request scope rather than the model so getPrinterErrorMessage can find it later
        // in the same request without a parameter being passed down.
        RequestContextHolder.currentRequestAttributes()
                            .setAttribute(PRINTER_ERROR_ATTRIBUTE, printerError, RequestAttributes.SCOPE_REQUEST);
        // Goes through this class's showPrintReleaseScreen, passing savedPrintSettings on as
        // printSettingsUpdated.
        return showPrintReleaseScreen(locale, model, deviceId, savedPrintSettings);
    }

    protected @Nullable
    String getPrinterErrorMessage(final long deviceId, final Locale locale) {
        // Spring returns null here when no request is bound to the current thread, and then there
        // is no error to report.
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return null;
        }
        final Object printerError = attributes.getAttribute(PRINTER_ERROR_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        // Anything other than a String, including an absent attribute, yields null; deviceId and
        // locale are not used, so the text comes back exactly as sent in perror.
        return printerError instanceof String ? (String) printerError : null;
    }

    /**
     * Falls back to the base class when no HpOxpEntExtDevice exists for the id.
     */
    protected boolean isShowCost(final long deviceId) {
        // If the id belongs to an HpOxpEntExtDevice, that device's flag wins even when it is
        // false; only when no such device is found does the base class decide.
        return extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                           .map(HpOxpEntExtDevice::isShowCost)
                           .orElseGet(() -> super.isShowCost(deviceId));
    }

    /**
     * Handles any {@link ConstraintViolationException} raised when validating
     * request parameters. When the {@link PrintReleaseEnabled} constraint is
     * violated, the home button is disabled.
     */
    @Override
    @ExceptionHandler(ConstraintViolationException.class)
    public String validationErrorHandler(final HttpServletRequest req, final Model model,
                                         final ConstraintViolationException exception) {
        // Checks every violation's annotation; a violation of another constraint, such as DeviceId
        // alone, leaves the home button as it is.
        final boolean printReleaseError = exception.getConstraintViolations().stream()
                                                   .map(ConstraintViolation::getConstraintDescriptor)
                                                   .map(ConstraintDescriptor::getAnnotation)
                                                   .anyMatch(PrintReleaseEnabled.class::isInstance);
        if (printReleaseError) {
            userSession.setHomeButtonEnabled(false);
        }

        // The base handler still builds the response whether or not the home button was disabled.
        return super.validationErrorHandler(req, model, exception);
    }

    protected void overrideModelAttributes(final Locale locale, final Model model, final long deviceId) {
        // A missing device throws IllegalArgumentException naming the id, so this must only be
        // called with the id of an HpOxpExtDevice.
        final HpOxpExtDevice device = (HpOxpExtDevice) extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                                                                   .orElseThrow(() -> new IllegalArgumentException(
                                                                         "Device " + deviceId + " not found"));

        // The config name for the release list limit is supplied by the device itself; when no
        // value is found, jobListLimit is left out of the model.
        final String configName = device.getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT);
        final Optional<String> printJobLimit = getDeviceConfig(deviceId, configName);
        printJobLimit.ifPresent(limit -> model.addAttribute("jobListLimit", limit));

        final JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);
        // Any status other than OK adds its message, localized for the request locale, as
        // releaseResponseMessage; OK adds nothing.
        if (!JobReleasePrinterStatus.OK.equals(status)) {
            model.addAttribute("releaseResponseMessage", status.getLocalizedMessage(locale));
        }
    }
}
