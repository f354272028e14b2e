/*
 * Shared scan-page behavior for controllers under AbstractController. It provides a cancel action
 * and a close action, plus a helper that puts the user's balance and account name into the model.
 * The scan job state lives in the DeviceSession, and the server is told about cancellations
 * through ExtDeviceAPI.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.LoginContext;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.JobCompleteRequest;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class AbstractScanController extends AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(AbstractScanController.class);

  protected ExtDeviceAPI extDeviceAPI;

  protected static final String PATH_CLOSE = "/close";

  @Autowired
  public void setExtDeviceAPI(ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
  }

  /**
   * Mapped to POSTs carrying a "cancel" parameter on the subclass path. The server is told the job
   * was cancelled only when the session holds a server scan job id. The session job is always
   * cancelled before redirecting to scan details.
   */
  @RequestMapping(method = RequestMethod.POST, params = "cancel")
  public String cancel(@PathVariable final long deviceId) throws ServiceException {
    logger.debug("Cancelling scan job");

    final DeviceSession deviceSession = getDeviceSession(deviceId);
    String scanJobId = deviceSession.getScanJobIdPaperCut();
    if (scanJobId != null) {
      extDeviceAPI.integratedScanJobCompleted(scanJobId,
          new JobCompleteRequest(CompleteReason.CANCELLED, "Scan job cancelled"));
    }

    deviceSession.cancelScanJob();
    return REDIRECT + getUriFactory().getScanDetailsControllerPath(deviceId);
  }

  @RequestMapping(path = PATH_CLOSE, method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.OK)
  public void close(@PathVariable final long deviceId) throws ServiceException, SetupException {
    logger.debug("-- close");
    DeviceSession deviceSession = getDeviceSession(deviceId);

    // A null workflow throws NullPointerException here. Only the SCAN workflow logs out to home;
    // every other workflow just closes the browser scan application.
    if (Objects.requireNonNull(deviceSession.getDeviceSessionWorkflow()) == DeviceSessionWorkflow.SCAN) {
      logoutToHome(deviceSession);
    } else {
      deviceSession.closeApplication(OpenApiMessageSpec.ApplicationType.BROWSER_SCAN);
    }
  }

  /**
   * The balance is formatted and added only for restricted users. The account shown is the chosen
   * account's name, or the localized personal-account label when no account id is set.
   */
  protected void prepareModelForAccountSummary(final Model model, final Locale locale,
      final long deviceId,
      final MessageSource messageSource) throws ServiceException {
    LoginContext loginContext = getDeviceSession(deviceId).getLoginContext();
    Long accountID = loginContext.getAccountID();
    AvailableCreditAndBalance creditAndBalance =
        extDeviceAPI.getAvailableCreditAndBalance(deviceId, loginContext.getUsername(),
            accountID);
    boolean unrestricted = creditAndBalance.isUnrestricted();
    model.addAttribute(UNRESTRICTED_ATTR, unrestricted);
    if (!unrestricted) {
      final String balance =
          extDeviceAPI.formatBalance(creditAndBalance.getBalance(), locale);
      model.addAttribute(BALANCE_ATTR, balance);
    }

    if (accountID != null) {
      model.addAttribute(ACCOUNT_ATTR, loginContext.getAccountName());
    } else {
      model.addAttribute(ACCOUNT_ATTR,
          messageSource.getMessage(MY_PERSONAL_ACCOUNT_CODE, null,
              locale));
    }
  }

}
