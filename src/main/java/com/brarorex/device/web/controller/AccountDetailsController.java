/*
 * Handles the account details step for the session's pre-selected shared account. The GET handler
 * either renders the invoice and comment form, or skips it by writing default details into the
 * session and redirecting to account-confirm. The POST handler rejects a blank required comment by
 * flash-redirecting back to the form, and otherwise stores the comment and invoice choice and
 * redirects to account-confirm. Both paths write into the session's ChargingSettings through
 * updatePreSelectedAccountDetails. The redirects are relative, so "account-confirm" and
 * "account-details" resolve beside the current deviceId path.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.AccountDetailsForm;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Provides the account details step of the Account Lifecycle, in which the user sets the advanced options (invoicing
 * and comment) of the pre-selected account before continuing to the account confirmation.
 */
public abstract class AccountDetailsController extends AccountLifecycleController {

  public static final String ACCOUNT_DETAILS_MAPPING_URI = "{deviceId}/account-details";
  private static final String SHOW_INVOICE_ATTR = "showInvoice";
  private static final String SHOW_COMMENT_ATTR = "showComment";
  private static final String COMMENT_REQUIRED_ATTR = "commentRequired";
  private static final String ACCOUNT_DETAILS_FORM_ATTR = "accountDetailsForm";
  private static final String COMMENT_MAX_LENGTH_ATTR = "commentMaxLength";
  /**
   * Passed to the page template as commentMaxLength.
   */
  private static final int COMMENT_MAX_LENGTH = 60;

  protected AccountDetailsController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
                                     final DeviceStyle style, final MessageSource messageSource,
                                     final UserSession userSession, final EventBus eventBus,
                                     final ResourceConfig resourceConfig) {

    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }

  /**
   * Spring runs this before the handlers only when the model lacks the attribute, so a form
   * flashed back after failed validation is kept. Without a pre-selected account the form keeps
   * its default invoiced value.
   */
  @ModelAttribute(value = ACCOUNT_DETAILS_FORM_ATTR)
  public AccountDetailsForm createAccountCommentForm() {

    AccountDetailsForm form = new AccountDetailsForm();
    userSession.getPreSelectedAccountDetails().map(ChargingSettings::getSharedAccount)
      .ifPresent(account -> form.setInvoiced(account.isDefaultInvoicing()));

    return form;
  }

  @GetMapping(path = ACCOUNT_DETAILS_MAPPING_URI)
  @Transactional
  public String form(
      @PathVariable("deviceId") @DeviceId final long deviceId,
      final Model model,
      final RedirectAttributes redirectAttributes,
      @RequestParam("return") final String returnToPage,
      @ModelAttribute("preSelectedAccountDetails") final ChargingSettings accountDetails) {

    final UserSession userSession = getUserSession();

    // The back button is hidden when the return page contains "set-job-account".
    model.addAttribute("showBackButton", !returnToPage.contains("set-job-account"));
    model.addAttribute("return", returnToPage);

    if (advancedAccountOptionsRequired(userSession)) {

      SharedAccount account = accountDetails.getSharedAccount();

      AccountInvoiceOption invoiceOption = account.getInvoiceOption();
      AccountCommentOption commentOption = account.getCommentOption();

      model.addAttribute(SHOW_INVOICE_ATTR, userChoiceInvoiceOption(invoiceOption));
      model.addAttribute("account", account);
      model.addAttribute(SHOW_COMMENT_ATTR, isUserCommentEnabled(commentOption));
      model.addAttribute(COMMENT_REQUIRED_ATTR, isAccountCommentRequired(commentOption));

      model.addAttribute(COMMENT_MAX_LENGTH_ATTR, COMMENT_MAX_LENGTH);

      return getPageTemplate(deviceId);

    } else {

      // The form starts with the account's default invoicing. It is forced to invoiced when
      // advanced selection is off, meaning the user has no advanced options or there is no account
      // other than id -1.
      AccountDetailsForm form = createAccountCommentForm();
      if (!isAdvancedAccountSelectionEnabled(userSession)) {
        form.setInvoiced(true);
      }

      // Since the comment is empty here, we will clear the comment if it has been
      // set during a previous visit to the account details page.
      updatePreSelectedAccountDetails(form);

      AccountSelectionController.preserveAttributesOnRedirect(redirectAttributes, returnToPage, model);
      return "redirect:account-confirm";
    }
  }

  protected String getPageTemplate(final long deviceId) {
    return DeviceTemplatePage.ACCOUNT_DETAILS.page;
  }

  @PostMapping(path = ACCOUNT_DETAILS_MAPPING_URI)
  public String setAccountDetails(
      @PathVariable("deviceId") @DeviceId final long deviceId,
      @ModelAttribute(ACCOUNT_DETAILS_FORM_ATTR) final AccountDetailsForm form,
      final BindingResult result,
      final Model model,
      final RedirectAttributes redirectAttributes,
      @RequestParam("return") final String returnToPage,
      @ModelAttribute("preSelectedAccountDetails") final ChargingSettings accountDetails) {

    AccountSelectionController.preserveAttributesOnRedirect(redirectAttributes, returnToPage, model);

    SharedAccount account = accountDetails.getSharedAccount();

    // If the advanced options required a comment from the user, then check
    // that one was given.
    AccountCommentOption commentOption = account.getCommentOption();

    // isBlank treats null, empty and whitespace-only comments alike. The error uses code
    // "account-details-commentRequired" with the account's full name as its message argument.
    if (isAccountCommentRequired(commentOption) && StringUtils.isBlank(form.getComment())) {
      result.addError(
          new FieldError(
              ACCOUNT_DETAILS_FORM_ATTR,
              "comment",
              form.getComment(),
              false,
              new String[]{"account-details-commentRequired"},
              new String[] { account.getAccountFullName() },
              null));
    }

    // If the form has errors, then add these as flash attributes and return
    // to the form.
    if (result.hasErrors()) {

      // The BindingResult must be flashed under BindingResult.MODEL_KEY_PREFIX plus the form name,
      // next to the form itself, so the redirected page shows the errors against the form.
      redirectAttributes.addFlashAttribute(BindingResult.MODEL_KEY_PREFIX + ACCOUNT_DETAILS_FORM_ATTR, result);
      redirectAttributes.addFlashAttribute(ACCOUNT_DETAILS_FORM_ATTR, form);

      // Redirect to the initial account-details page - NOT the original page
      return "redirect:account-details";
    }

    updatePreSelectedAccountDetails(form);

    AccountSelectionController.preserveAttributesOnRedirect(redirectAttributes, returnToPage, model);

    return "redirect:account-confirm";
  }

  /**
   * Updates pre-selected account details from the supplied form.
   *
   * @param accountDetailsForm - The form to extract the comment and invoice from.
   */
  private void updatePreSelectedAccountDetails(final AccountDetailsForm accountDetailsForm) {

    // With no pre-selected account nothing is stored. Otherwise both values are overwritten, so a
    // null comment clears an earlier one.
    userSession.getPreSelectedAccountDetails().ifPresent(accountDetails -> {
      accountDetails.setComment(accountDetailsForm.getComment());
      accountDetails.setInvoiced(accountDetailsForm.isInvoiced());
    });
  }

  /**
   * Null selection options count as no advanced options.
   */
  private boolean advancedAccountOptionsRequired(final UserSession userSession) {

    // The page is only needed if the user has advanced options and the selected account offers
    // an invoice choice or a comment.
    boolean hasAdvancedAccountOptions = Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(),
        userSession.getDeviceId())).map(AccountSelectionOptions::hasAdvancedAccountOptions).orElse(false);

    // The result is true only when the user has advanced options, the account id is not -1, and
    // the account offers an invoice choice or a comment. For example, advanced options with an
    // account of id -1 give false.
    return hasAdvancedAccountOptions && userSession.getPreSelectedAccountDetails().map(ChargingSettings::getSharedAccount)
        .filter(account -> -1L != account.getAccountId())
        .map(account -> userChoiceInvoiceOption(account.getInvoiceOption())
            || isUserCommentEnabled(account.getCommentOption()))
        .orElse(false);
  }

  private boolean isAdvancedAccountSelectionEnabled(final UserSession userSession) {

    boolean hasAdvancedAccountOptions = Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(),
        userSession.getDeviceId())).map(AccountSelectionOptions::hasAdvancedAccountOptions).orElse(false);

    // Unlike advancedAccountOptionsRequired, this ignores the account's invoice and comment
    // options and only needs an account whose id is not -1.
    return hasAdvancedAccountOptions && userSession.getPreSelectedAccountDetails().map(ChargingSettings::getSharedAccount)
        .filter(account -> -1L != account.getAccountId())
        .isPresent();
  }

  private boolean isAccountCommentRequired(final @Nullable AccountCommentOption commentOption) {
    // Calling equals on the constant makes a null option give false.
    return AccountCommentOption.COMMENT_REQUIRED.equals(commentOption);
  }

}
