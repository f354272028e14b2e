/*
 * Handles a device panel's login form: it pre-authenticates the submitted details on the device
 * session, optionally checks a PIN, and redirects according to the result. processLogin drives the
 * flow and calls the synchronized preAuthenticate, which returns the result together with the
 * session's login username in a PreAuthSession. For ok or accountRequired it merges auto-released
 * job counts through calculateTotalReleasedJobs, clears the stored count, syncs the user's locale,
 * then picks the home, print release or account selection page. Other results forward card and id
 * numbers to the PIN or self-association pages, and any ServiceException shows a message page
 * whose return target comes from getFromPage.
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

/**
 * Controller class which pre-authenticates a login on the device session and
 * redirects according to the result.
 * <p>
 * This controller can redirect to the home, print release, account
 * selection, self association, pin entry or new pin controllers.
 *
 */
@Controller
@RequestMapping(value = "/konica/ioption/{deviceId}/processLogin")
public class ProcessLoginController extends AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(ProcessLoginController.class);

  /**
   * Used here only to resolve the device username used for locale and redirect decisions.
   */
  private final KMLoginService kmLoginService;
  /**
   * Supplies the localized fallback "error" text when an exception carries no user message.
   */
  private final MessageSource messageSource;

  @Autowired
  public ProcessLoginController(KMLoginService kmLoginService,
      MessageSource messageSource) {
    this.kmLoginService = kmLoginService;
    this.messageSource = messageSource;
  }

  @RequestMapping(method = RequestMethod.POST)
  public String processLogin(@PathVariable long deviceId,
      LoginDetails details, Locale locale, RedirectAttributes redirectModel) {
    logger.debug("processLogin-e: login: username={}, id={}, cardNo={}",
        details.getUsername(), details.getIdNumber(), details.getCardNo());

    try {
      DeviceSession deviceSession = getServiceManager()
          .getDeviceSession(deviceId);
      // preAuthenticate is synchronized on this controller instance, so concurrent logins pass
      // through it one at a time.
      PreAuthSession preAuthSession = preAuthenticate(
          deviceSession, details);
      PreAuthResult result = preAuthSession.preAuthResult;
      KMDeviceControllerUriFactory uriFactory = getUriFactory();

      switch (result) {
        case ok:
        case accountRequired:
          // The total must be computed before the stored count is cleared on the next line;
          // reversing the order would drop jobs released by an earlier pre-authentication.
          int releasedJobs = calculateTotalReleasedJobs(deviceSession,
              result);
          deviceSession.setAutoReleasedJobsCount(null);

          final String deviceUsername = kmLoginService.getDeviceUsername(
              deviceId, details.getCardNo(),
              preAuthSession.username,
              details.getIdNumber());

          // Locale syncing applies only when some locales are displayed and the login is a named,
          // non-guest, non-anonymous user. A locale already set on the session is saved as the
          // user's new default; otherwise the session adopts the user's stored default.
          if (getDisplayedLocales(deviceId).size() > 0 &&
              !deviceSession.isGuestAccessLogin()
              && !deviceSession.isAnonymousLogin() 
              && deviceUsername != null) {

            if (deviceSession.getDeviceSessionLocale() == null) {
              // The user did not change the device locale, so use the
              // user's default locale for this session
              deviceSession.setDeviceSessionLocaleToUserDefault(
                  deviceUsername);
            } else {
              logger.debug(
                  "User {} is changing their default locale to '{}'",
                  deviceUsername,
                  deviceSession.getDeviceSessionLocale());
              deviceSession.getExtDeviceApi()
                  .setUserDefaultLocale(deviceUsername,
                      deviceSession.getDeviceSessionLocale());
            }
          }

          // The value may be negative, since calculateTotalReleasedJobs passes a negative count
          // through untouched.
          redirectModel.addAttribute("jobsAutoReleased", releasedJobs);

          // The checks run in order, so the home screen wins over print release, and account
          // selection is the fallback when neither applies.
          if (deviceSession.isHomeScreenShouldBeShown(
              deviceUsername)) {
            return "redirect:" + uriFactory
                .getHomeControllerPath(deviceId);
          } else if (deviceSession.isPrintReleaseOnLogin(
              deviceUsername, releasedJobs)) {
            return "redirect:" + uriFactory
                .getPrintReleaseControllerPath(deviceId);
          } else {
            return "redirect:" + uriFactory
                .getAccountSelectionControllerPath(deviceId);
          }

        case selfAssocRequired:
          // An empty card number becomes null rather than being forwarded as an empty string.
          redirectModel.addAttribute("cardNo",
              StringUtils.defaultIfEmpty(details.getCardNo(), null));
          return "redirect:" + uriFactory.getSelfAssociationControllerPath(deviceId);

        case pinRequired:
          redirectModel.addAttribute("cardNo",
              StringUtils.defaultIfEmpty(details.getCardNo(), null));
          redirectModel.addAttribute("idNumber",
              StringUtils.defaultIfEmpty(details.getIdNumber(), null));
          return "redirect:" + uriFactory.getEnterPinControllerPath(deviceId);

        case newPinRequired:
          redirectModel.addAttribute("cardNo",
              StringUtils.defaultIfEmpty(details.getCardNo(), null));
          redirectModel.addAttribute("idNumber",
              StringUtils.defaultIfEmpty(details.getIdNumber(), null));
          return "redirect:" + uriFactory.getNewPinControllerPath(deviceId);
        // Thrown inside the try, so an unhandled result ends on the same error page as a failed
        // authentication.
        default:
          throw new ServiceException(
              "Unexpected auth result: " + result);
      }
    } catch (ServiceException e) {
      logger.error("authentication failed: " + e);
      // The exception's own user message is preferred; otherwise the localized "error" message is
      // built around the exception text.
      return displayMessagePage(deviceId, redirectModel,
          MoreObjects.firstNonNull(e.getUserMessage(), messageSource
              .getMessage("error",
                  new Object[]{getCommonService().getExceptionMessage(e)}, locale)),
          getFromPage(details));
    }
  }

  private synchronized PreAuthSession preAuthenticate(
      DeviceSession deviceSession, LoginDetails details)
      throws ServiceException {

    PreAuthResult result = deviceSession.preAuthenticate(
        details.getUsername(),
        details.getPassword(), details.getIdNumber(),
        details.getCardNo());

    logger.debug("-- preAuthentication: {}", result);

    // When a non-blank PIN is submitted, the PIN check result replaces the pre-authentication
    // result and decides the redirect.
    if (StringUtils.isNotBlank(details.getPinNumber())) {
      result = deviceSession.checkPin(details.getPinNumber());
      logger.debug("-- checkPin: {}", result);
    }

    // The username is read from the session's login context after authentication, not from the
    // submitted form.
    return new PreAuthSession(result,
        deviceSession.getLoginContext().getUsername());
  }

  /**
   * Chooses the login page to return to after an error: an id number takes precedence over a
   * username, and neither gives "start". For example, id "123" with username "bob" yields
   * "loginIdNumber".
   */
  private String getFromPage(LoginDetails loginDetails) {
    String fromPage = "start";
    if (StringUtils.isNotBlank(loginDetails.getIdNumber())) {
      fromPage = "loginIdNumber";
    } else if (StringUtils.isNotBlank(loginDetails.getUsername())) {
      fromPage = "loginUsername";
    }
    return fromPage;
  }

  /**
   * Deduce the value of the total jobs automatically released.
   *
   * <p>
   * Combines the count released by this pre-authentication with the count
   * stored in the device session from previous pre-authentication calls.
   * A negative count from this pre-authentication is returned unchanged.
   * </p>
   */
  private int calculateTotalReleasedJobs(DeviceSession deviceSession,
      PreAuthResult authResult) {
    int releasedJobs = authResult.getReleasedJobs();

    // A negative count skips the stored count entirely and reaches the caller as is.
    if (releasedJobs < 0) {
      return releasedJobs;
    }

    OptionalInt storedReleasedJobsOpt = deviceSession
        .getAutoReleasedJobsCount();
    // Worked cases: stored 3 with current 0 gives 3; stored 3 with current 2 gives 5 and logs the
    // mismatch; with nothing stored the current count is returned unchanged.
    if (storedReleasedJobsOpt.isPresent()) {
      int storedReleasedJobs = storedReleasedJobsOpt.getAsInt();
      logger.debug(
          "{} jobs were released in previous PreAuth call, {} jobs released currently (expecting 0 if autoRelease is enabled, or -1 if disabled).",
          storedReleasedJobs, releasedJobs);
      if (releasedJobs > 0 && storedReleasedJobs > 0) {
        logger.debug(
            "Confused: releasedJobs = {} and storedReleasedJobs = {}. One of these should be zero",
            releasedJobs, storedReleasedJobsOpt);
      }
      // Add the stored count to the current one, or use the stored count
      // alone when nothing was released by this call
      releasedJobs = releasedJobs > 0
          ? (releasedJobs + storedReleasedJobs)
          : storedReleasedJobs;
    }
    logger.debug("Calculated total released jobs as: {}", releasedJobs);

    return releasedJobs;
  }

  /**
   * Carries the result and username out of the synchronized preAuthenticate as one value; both
   * fields are final and set only in the constructor.
   */
  private static class PreAuthSession {

    private final PreAuthResult preAuthResult;
    private final String username;

    private PreAuthSession(PreAuthResult preAuthResult,
        String username) {
      this.preAuthResult = preAuthResult;
      this.username = username;
    }

  }

}
