/*
 * Handles the login form posted from a device panel: it runs pre-authentication through the
 * device's DeviceSession and turns the resulting PreAuthResult into a redirect. For ok and
 * accountRequired results it totals the auto-released jobs, may sync the session and user default
 * locales, then chooses between the home, print release and account selection screens. The
 * selfAssocRequired, pinRequired and newPinRequired results redirect to their own pages, carrying
 * the card and ID numbers. Any ServiceException, including one for an unexpected result, becomes a
 * message page tied to the login page the user came from.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.base.MoreObjects;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LoginDetails;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMDeviceControllerUriFactory;
import com.brarorex.device.web.konica.service.KMLoginService;

import java.util.Locale;
import java.util.OptionalInt;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/konica/ioption/{deviceId}/processLogin")
public class ProcessLoginController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(ProcessLoginController.class);

    /**
     * Used here only to map the card number, pre-auth username and ID number to the device
     * username that the locale and redirect decisions are keyed on.
     */
    private final KMLoginService kmLoginService;
    private final MessageSource messageSource;

    @Autowired
    public ProcessLoginController(KMLoginService kmLoginService, MessageSource messageSource) {
        this.kmLoginService = kmLoginService;
        this.messageSource = messageSource;
    }

    @RequestMapping(method = RequestMethod.POST)
    public String processLogin(@PathVariable final long deviceId, final LoginDetails login, Locale locale, RedirectAttributes redirectModel) {
        logger.debug("processLogin-e: login: username={}, id={}, cardNo={}", login.getUsername(), login.getIdNumber(), login.getCardNo());
        try {
            // Pre-authentication also yields the captured username, which is passed on below
            // instead of the raw form username.
            DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);
            DeviceSession.PreAuthSession preAuthSession = deviceSession.preAuthenticateCheckPinCaptureUsername(login);
            PreAuthResult result = preAuthSession.preAuthResult;
            KMDeviceControllerUriFactory uriFactory = getUriFactory();

            switch (result) {
                // released jobs are only counted when the PreAuth result is ok or accountRequired
                case ok:
                case accountRequired: {
                    // Must run before the stored count is reset on the next line, because the
                    // calculation adds that stored count.
                    int releasedJobs = calculateTotalReleasedJobs(deviceSession, result);
                    // Resets the stored auto-release count once it has been folded into
                    // releasedJobs.
                    deviceSession.setAutoReleasedJobsCount(null);
                    
                    // May be null, in which case locale sync is skipped and the screen choices
                    // below receive null.
                    String deviceUsername = kmLoginService.getDeviceUsername(deviceId, login.getCardNo(), preAuthSession.username, login.getIdNumber());
                    
                    // If locales are displayed and a known, non-Guest/non-Anonymous user is logged in, sync the session locale
                    // with the user's default locale.
                    if (!(getDisplayedLocales(deviceId).isEmpty() || deviceSession.isGuestAccessLogin() ||
                            deviceSession.isAnonymousLogin()) 
                            && deviceUsername != null) {
                        // The user's saved default only fills an empty session locale; it never
                        // overrides one already chosen in this session.
                        if (deviceSession.getDeviceSessionLocale() == null) {
                            // No session locale set: use the user's default locale.
                            deviceSession.setDeviceSessionLocaleToUserDefault(deviceUsername);
                                    
                        } else {
                            // A locale already chosen in the session, for example on the login
                            // screen, is stored as the user's new default.
                            logger.debug("User {} is changing their default locale to '{}'", deviceUsername,
                                    deviceSession.getDeviceSessionLocale());
                            deviceSession.getExtDeviceApi().setUserDefaultLocale(deviceUsername, deviceSession.getDeviceSessionLocale());
                        }
                    }
                                                            
                    // Passed to the next screen even when negative, which marks auto-release as
                    // disabled.
                    redirectModel.addAttribute("jobsAutoReleased", releasedJobs);
                    
                    // Checked in a fixed order: home screen first, then print release (which also
                    // sees the released job count), and otherwise account selection.
                    if (deviceSession.isHomeScreenShouldBeShown(deviceUsername)) {
                        return "redirect:" + uriFactory.getHomeControllerPath(deviceId);
                    } else if (deviceSession.isPrintReleaseOnLogin(deviceUsername, releasedJobs)) {
                        return "redirect:" + uriFactory.getPrintReleaseControllerPath(deviceId);
                    } else {
                        return "redirect:" + uriFactory.getAccountSelectionControllerPath(deviceId);
                    }
                }

                case selfAssocRequired:
                    // An empty card number is sent as null rather than as an empty string.
                    redirectModel.addAttribute("cardNo", StringUtils.defaultIfEmpty(login.getCardNo(), null));
                    return "redirect:" + uriFactory.getSelfAssociationControllerPath(deviceId);

                case pinRequired:
                    redirectModel.addAttribute("cardNo", StringUtils.defaultIfEmpty(login.getCardNo(), null));
                    redirectModel.addAttribute("idNumber", StringUtils.defaultIfEmpty(login.getIdNumber(), null));
                    return "redirect:" + uriFactory.getEnterPinControllerPath(deviceId);

                case newPinRequired:
                    redirectModel.addAttribute("cardNo", StringUtils.defaultIfEmpty(login.getCardNo(), null));
                    redirectModel.addAttribute("idNumber", StringUtils.defaultIfEmpty(login.getIdNumber(), null));
                    return "redirect:" + uriFactory.getNewPinControllerPath(deviceId);

                // This exception is caught by the handler below, so an unknown result still ends
                // on the message page.
                default:
                    throw new ServiceException("Unexpected auth result: " + result);
            }
        }
        catch (ServiceException e) {
            logger.error("authentication failed: {}", String.valueOf(e));
            // A user-facing message on the exception wins; otherwise the localized "error" message
            // is built with the exception text as its argument.
            String msg = MoreObjects.firstNonNull(e.getUserMessage(),
                    messageSource.getMessage("error", new Object[]{getCommonService().getExceptionMessage(e)}, locale));
            return displayMessagePage(deviceId, redirectModel, msg, getFromPage(login));
        }
    }

    /**
     * An ID number takes priority over a username, so a form with both yields "loginIdNumber"; if
     * both are blank the result is "start".
     */
    private String getFromPage(final LoginDetails loginDetails) {
        String fromPage = "start";
        if (StringUtils.isNotBlank(loginDetails.getIdNumber())) {
            fromPage = "loginIdNumber";
        }
        else if (StringUtils.isNotBlank(loginDetails.getUsername())) {
            fromPage = "loginUsername";
        }
        return fromPage;
    }
    
    /**
     * Combines this call's released count with any count kept in the session from an earlier
     * pre-auth call.
     */
    private int calculateTotalReleasedJobs(DeviceSession deviceSession, PreAuthResult authResult) {
        int releasedJobs = authResult.getReleasedJobs();
        if (releasedJobs < 0) {
            // A negative count means auto-release is disabled
            return releasedJobs;
        }
        // Present only if an earlier call stored a count and it has not yet been reset by
        // processLogin.
        OptionalInt storedReleasedJobsOpt = deviceSession.getAutoReleasedJobsCount();

        if (storedReleasedJobsOpt.isPresent()) {
            int storedReleasedJobs = storedReleasedJobsOpt.getAsInt();
            logger.debug("{} jobs were released in previous PreAuth call, {} jobs released currently (expecting 0 if autoRelease is enabled, or -1 if disabled).",
                    storedReleasedJobs, releasedJobs);
            if (releasedJobs > 0 && storedReleasedJobs > 0) {
                logger.debug("Confused: releasedJobs = {} and storedReleasedJobs = {}. One of these should be zero", releasedJobs, storedReleasedJobsOpt);
            }

            // With current 2 and stored 3 the total is 5; with current 0 and stored 3 it is 3, so
            // a zero in this call does not hide jobs released earlier.
            releasedJobs = releasedJobs > 0 ? releasedJobs + storedReleasedJobs : storedReleasedJobs;
        }
        logger.debug("Calculated total released jobs as: {}", releasedJobs);

        return releasedJobs;
    }
}
