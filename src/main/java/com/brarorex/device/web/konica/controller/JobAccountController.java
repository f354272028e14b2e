/*
 * Collects the account choice for held print jobs on a device, applies it, and releases the jobs,
 * with an optional confirmation page in between. chosenAccount works out where to go back to and
 * hands the inherited withAccount a callback that runs updateAccountAndPrint. confirmAccount shows
 * the account name and formatted balance before release. All three methods share state through the
 * DeviceSession: the pre-selected account map, the lists of jobs to release and jobs without an
 * account, the pending print-setting updates and the back target. updateAccountAndPrint resets
 * that state only after both release calls return.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.AccountConfirmationData;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/chosen-account")
public class JobAccountController extends AbstractController {

  /**
   * Relative page path, used as the return target when the device config has account confirmation
   * turned off.
   */
  public static final String PAGE_URI = "chosen-account";

  private final ExtDeviceReleaseAPI extDeviceReleaseApi;
  private final ExtDeviceAPI extDeviceAPI;
  private final MessageSource messageSource;

  @Autowired
  public JobAccountController(final ExtDeviceAPI extDeviceApi,
      final ExtDeviceReleaseAPI extDeviceReleaseApi,
      final MessageSource messageSource) {
    this.extDeviceAPI = extDeviceApi;
    this.extDeviceReleaseApi = extDeviceReleaseApi;
    this.messageSource = messageSource;
  }

  /**
   * Handles the chosen-account request and passes the returning flag, the return target, the
   * release callback and the back target to the inherited withAccount. The callback is built here
   * but only runs if withAccount calls it.
   */
  @RequestMapping
  public String chosenAccount(@PathVariable("deviceId") @DeviceId final long deviceId,
      @RequestParam(name = "returning", required = false) final boolean returning, final Model model,
      final RedirectAttributes redirectAttributes) throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    String backTargetPlaceholder = deviceSession.getBackTarget();
    final String username = deviceSession.getLoginContext().getUsername();

    // A user who comes back here from the print-settings page is sent on to print-release rather
    // than back to print-settings.
    if (returning && backTargetPlaceholder.equals("print-settings")) {
      backTargetPlaceholder = "print-release";
    }
    // The local above is reassigned, so this final copy is what the lambda captures, since a
    // lambda may only capture effectively final locals.
    final String backTarget = backTargetPlaceholder;

    // When confirmation is enabled the flow goes through the confirm sub-path handled below;
    // otherwise it returns to this page.
    final String returnTarget =
        deviceSession.getDeviceConfig().isAccountConfirmation() ? "chosen-account/confirm"
            : PAGE_URI;

    return withAccount(returning, returnTarget, redirectAttributes,
        () -> updateAccountAndPrint(
            deviceId,
            redirectAttributes,
            deviceSession,
            backTarget,
            username),
        backTarget);
  }

  /**
   * Builds the confirmation page from the session's pre-selected account. With an id it looks up
   * that shared account; without one it uses the user's personal account on this device.
   */
  @RequestMapping("confirm")
  public String confirmAccount(@PathVariable final long deviceId, final Model model,
      final Locale locale, final LayoutData layoutData)
      throws ServiceException {

    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final String username = deviceSession.getLoginContext().getUsername();
    final String accountId = deviceSession.getPreSelectedAccountData().get("preSelectedAccount");

    // For example, "42" becomes 42L. Long.valueOf throws NumberFormatException on non-numeric
    // text. A null here stays null and is passed through to the balance lookup.
    final Long accoundIdNumber = accountId == null ? null : Long.valueOf(accountId);
    final SharedAccount account = accountId != null ? extDeviceAPI
        .getSharedAccountById(accoundIdNumber) : extDeviceAPI
        .getPersonalAccount(username, null, deviceId).get();

    // The same nullable id selects the balance, so a personal-account confirmation passes null for
    // the account.
    final AvailableCreditAndBalance balance = extDeviceAPI
        .getAvailableCreditAndBalance(deviceId, username, accoundIdNumber);
    final String formatedBalance = extDeviceAPI.formatBalance(balance.getBalance(), locale);

    final String accountName = account.getAccountFullName();
    AccountConfirmationData confirmationData = new AccountConfirmationData();
    confirmationData.setData(username,
        accountName,
        formatedBalance,
        balance.isUnrestricted(),
        getUriFactory().getCAMPControllerPath(deviceId),
        messageSource.getMessage("account-confirmation-confirm-account", null, locale),
        messageSource
            .getMessage("print-release.job-details.print", null, locale));

    model.addAttribute("messageAcct",
        messageSource.getMessage("general-operating-instructions.v3", null, locale));
    // The back button leads to the CAMP controller path, the same target the confirmation data
    // receives.
    layoutData.setBackTarget(getUriFactory().getCAMPControllerPath(deviceId));

    return setupAccountConfirmationPage(deviceId, model, layoutData, confirmationData);
  }

  /**
   * Applies the pre-selected account to jobs that lack one, releases the chosen jobs, then resets
   * the session's release state. It returns a redirect to the back target, with the release
   * response as a flash attribute.
   */
  private String updateAccountAndPrint(final long deviceId,
      final RedirectAttributes redirectAttributes, final DeviceSession deviceSession,
      final String backTarget, final String username) {
    final Map<String, String> preSelectedAccountData = deviceSession.getPreSelectedAccountData();
    // A missing "preSelectedAccount" entry means the personal account. Otherwise the entry is
    // parsed as a shared account id, with the comment and invoiced flag taken from the same map.
    final Long sharedAccountId = preSelectedAccountData.get("preSelectedAccount") == null ? null
        : Long.valueOf(preSelectedAccountData.get("preSelectedAccount"));
    final AccountInfo accountInfo = sharedAccountId != null ?
        SharedAccountInfo.builder(sharedAccountId)
            .comment(preSelectedAccountData.get("accountComment"))
            .invoiced(preSelectedAccountData.get("accountInvoiced") == null ? null
                : Boolean.valueOf(preSelectedAccountData.get("accountInvoiced")))
            .build()
        : AccountInfo.personalAccount();

    final PrintSettingUpdates accountSettings = PrintSettingUpdates.builder()
        .set(PrintSettingType.ACCOUNT_INFO, accountInfo)
        .build();

    // The lists are snapshotted before the session lists are changed at the end, so the calls
    // below and the removeAll work on a fixed set. List.copyOf throws on null elements.
    final List<String> jobsToRelease = List.copyOf(deviceSession.getPrintJobsToRelease());
    final List<String> jobsWithoutAccount = List.copyOf(
        deviceSession.getPrintJobsToReleaseWithNoAccount());

    // Jobs without an account get the account setting first, so they already carry it when the
    // release call below runs.
    extDeviceReleaseApi
        .updateHeldPrintJobs(deviceId, username, jobsWithoutAccount, accountSettings);

    // Releases the selected jobs with the pending print-setting updates from the session; the
    // updates are reset only after this call.
    final JobReleaseResponse response = extDeviceReleaseApi
        .updateAndReleaseHeldPrintJobs(
            deviceId,
            username,
            jobsToRelease,
            deviceSession.getPrintJobUpdates());

    // The pre-selected account is cleared so a later release does not reuse it.
    deviceSession.getPreSelectedAccountData().clear();

    // A flash attribute survives the redirect, so the target page can read the release outcome
    // once.
    redirectAttributes.addFlashAttribute("releaseResponse", response);

    // Pending updates are replaced with an empty set and the back target is cleared, ready for the
    // next release.
    deviceSession.setPrintJobUpdates(PrintSettingUpdates.builder().build());
    deviceSession.setBackTarget(null);
    deviceSession.getPrintJobsToRelease().clear();
    // Removes only the job ids that were just given an account, so other entries in this list
    // stay.
    deviceSession.getPrintJobsWithNoAccount().removeAll(jobsWithoutAccount);

    // Spring treats the "redirect:" prefix as an HTTP redirect to the back target.
    return "redirect:" + backTarget;
  }
}
