package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Provides the optional account confirmation step of the Account Lifecycle, shown after the user has chosen an
 * account and before they continue to the 'return to' page.
 */
public abstract class AccountConfirmationController extends AccountLifecycleController {

  public static final String ACCOUNT_CONFIRM_MAPPING_URI = "/{deviceId}/account-confirm";
  private static final String ACCOUNT_SELECTION_REQUIRED_ATTR = "accountSelectionRequired";
  private static final String ACCOUNT_CONFIRM_BUTTON_TEXT_ATTR = "accountConfirmButtonText";

  private final TransactionHelper transactionHelper;

  protected AccountConfirmationController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
                                          final DeviceStyle style, final MessageSource messageSource,
                                          final UserSession userSession, final EventBus eventBus,
                                          final ResourceConfig resourceConfig,
                                          final TransactionHelper transactionHelper) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

    this.transactionHelper = transactionHelper;
  }

  @GetMapping(path = ACCOUNT_CONFIRM_MAPPING_URI)
  public String showAccountConfirmation(
      final Model model,
      final Locale locale,
      final RedirectAttributes redirectAttrs,
      @PathVariable("deviceId") @DeviceId final long deviceId,
      @RequestParam("return") final String returnToPage,
      @ModelAttribute("preSelectedAccountDetails") final ChargingSettings accountDetails) {

    // Checked before any work is done, so an absolute or protocol-relative target fails with
    // IllegalArgumentException instead of being redirected to.
    requireLocalTarget(returnToPage);

    // Decide within a transaction whether the page is shown, preparing its model (including the
    // current balance) if so.
    boolean showPage = transactionHelper.runInTransaction(() -> {
      if (isShowAccountConfirmation(requireAccountConfirmationPage(), returnToPage)) {
        prepareModelForAccountSummary(model, locale, accountDetails, returnToPage);
        model.addAttribute(ACCOUNT_SELECTION_REQUIRED_ATTR, isAccountSelectionRequired());
        return true;
      }
      return false;
    });
    if (showPage) {
      model.addAttribute("return", returnToPage);
      return getPageTemplate(deviceId);
    }

    // if there is no need to show the confirmation then just proceed to the 'return to' page...
    redirectAttrs.addAttribute("returning", true);

    // ...but first handle the selection of the account
    whenAccountSelected(accountDetails);

    return "redirect:" + returnToPage;
  }

  @PostMapping(path = ACCOUNT_CONFIRM_MAPPING_URI)
  public String accessDevice(
      final RedirectAttributes redirectAttrs,
      @RequestParam("return") final String returnToPage,
      @ModelAttribute("preSelectedAccountDetails") final ChargingSettings accountDetails
  ) {

    requireLocalTarget(returnToPage);

    // the user has confirmed the account, so handle its selection before continuing to the 'return to' page
    whenAccountSelected(accountDetails);

    redirectAttrs.addAttribute("returning", true);

    return "redirect:" + returnToPage;
  }

  /**
   * Leading characters up to and including space are ignored and backslashes count as slashes. A
   * target is rejected if it starts with "//" or has a colon before any '/', '?' or '#'. Examples:
   * "https:x" and " \\host/p" are rejected; "print-release?a=b:c" and "a/b:c" pass.
   */
  private static void requireLocalTarget(final String target) {
    int start = 0;
    while (start < target.length() && target.charAt(start) <= ' ') {
      start++;
    }
    String path = target.substring(start).replace('\\', '/');
    int colon = path.indexOf(':');
    boolean hasScheme = colon >= 0
        && path.substring(0, colon).chars().noneMatch(c -> c == '/' || c == '?' || c == '#');
    if (path.startsWith("//") || hasScheme) {
      throw new IllegalArgumentException("The return page must be a path within this application");
    }
  }

  private void prepareModelForAccountSummary(
      final Model model,
      final Locale locale,
      final ChargingSettings accountDetails,
      final String returnToPage) {

    model.addAttribute("account", accountDetails.getSharedAccount());

    // Fetch the current credit and balance rather than using the values held in the ChargingSettings.
    AvailableCreditAndBalance creditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(
        userSession.getDeviceId(), userSession.getUsername(), userSession.getPreSelectedAccountId());
    model.addAttribute("balance", getFormattedBalance(creditAndBalance.getBalance(), locale));
    model.addAttribute("unrestricted", creditAndBalance.isUnrestricted());

    model.addAttribute(ACCOUNT_CONFIRM_BUTTON_TEXT_ATTR,getConfirmationButtonText(locale, returnToPage));
  }

  protected String getConfirmationButtonText(Locale locale, String returnToPage) {
    // Only an exact leading "print-release" matches. A target such as "/print-release" gets the
    // access-device label instead.
    boolean isPrintRelease = returnToPage.startsWith("print-release");
    return isPrintRelease
      ? getMessage("job-release-print", locale)
      : getAccountConfirmMessage(locale, returnToPage);
  }

  /**
   * Override this method to change whether the Account Confirmation page is used as the final step from an account
   * selection point and if/when the user has chosen the account they wish to use.
   *
   * @return false, which indicates that <b>no</b> extra page is needed to let the user confirm their chosen account,
   * before continuing to the device controls.
   */
  protected boolean requireAccountConfirmationPage() {
    return false;
  }

  protected String getPageTemplate(long deviceId) {
    return DeviceTemplatePage.ACCOUNT_CONFIRMATION.page;
  }

  protected String getAccountConfirmMessage(Locale locale, String returnToPage) {
    return style.getAccessDeviceButtonLabel(userSession.getDeviceId(), locale);
  }
}
