/*
 * Serves the page where a user picks invoicing and enters a comment for a shared account, then
 * stores those choices in the device session's pre-selected account data. The GET handler loads
 * the account by id and shows only the inputs its invoice and comment options call for. When
 * neither applies, it redirects straight on. The POST handler reads the account id back from the
 * session and validates a required comment; on failure it redirects to the GET with the errors and
 * the entered form carried as flash attributes. Both handlers end by going either to the calling
 * page, checked by requireLocalPath, or to the authenticate controller.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.AccountDetails;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Presents and processes the account details (invoice and comment) view.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + AccountDetailsController.PAGE_URI)
public class AccountDetailsController extends AbstractScanController {
  private static final Logger logger = LoggerFactory.getLogger(AccountDetailsController.class);

  public static final String PAGE_URI = "accountDetails";
  public static final String PAGE_PATH = "konica/" + PAGE_URI;

  /**
   * Sent to the view as the comment field's maximum length.
   */
  private static final int COMMENT_MAX_LENGTH = 60;

  private static final String SHOW_INVOICE_ATTR = "showInvoice";
  private static final String SHOW_COMMENT_ATTR = "showComment";
  private static final String COMMENT_REQUIRED_ATTR = "commentRequired";
  private static final String ACCOUNT_DETAILS_FORM_ATTR = "accountDetailsForm";
  private static final String COMMENT_MAX_LENGTH_ATTR = "commentMaxLength";
  private static final String BACK_TO_URL = "backToURL";

  /**
   * Spring calls this before every handler in the controller, so the optional back-to query
   * parameter lands in the model under backToURL, as null when absent.
   */
  @Nullable
  // The back-to URL is optional (required = false)
  @ModelAttribute(BACK_TO_URL)
  public String getBackToURL(@RequestParam(name = "back-to", required = false) @Nullable final String backTo) {
    return backTo;
  }

  @RequestMapping(method = RequestMethod.GET, params = "account_id")
  public String accountDetails(@PathVariable final long deviceId,
                               @RequestParam(name = "account_id") final long accountId, final Model model,
                               @ModelAttribute("layoutData") final LayoutData layoutData,
                               final RedirectAttributes redirectAttributes,
                               @RequestParam("return") final String returnToPage) {
    logger.debug("-- accountDetails: accountId={}", accountId);

    // Look up the shared account for the given id.
    final SharedAccount account = extDeviceAPI.getSharedAccountById(accountId);
    // A missing account fails at once with NullPointerException instead of rendering a page for no
    // account.
    Preconditions.checkNotNull(account, "Cannot find shared account for id '%d'", accountId);

    final AccountInvoiceOption invoiceOption = account.getInvoiceOption();
    final AccountCommentOption commentOption = account.getCommentOption();

    // After a failed POST the redirect carries the submitted form as a flash attribute, so it is
    // already in the model here and the user's input is kept. Only a first visit builds a fresh
    // form, pre-ticking invoicing from the account's default.
    if (!model.asMap().containsKey(ACCOUNT_DETAILS_FORM_ATTR)) {
      AccountDetails form = new AccountDetails();
      form.setInvoiced(account.isDefaultInvoicing());
      model.addAttribute(ACCOUNT_DETAILS_FORM_ATTR, form);
    }

    model.addAttribute("account_name", account.getAccountFullName());
    // The invoice checkbox appears only for the two user-choice options. The comment field appears
    // for any option except NO_COMMENT and is marked required only for COMMENT_REQUIRED.
    model.addAttribute(SHOW_INVOICE_ATTR, userChoiceInvoiceOption(invoiceOption));
    model.addAttribute("account", account);
    model.addAttribute(SHOW_COMMENT_ATTR, isUserCommentEnabled(commentOption));
    model.addAttribute(COMMENT_REQUIRED_ATTR, isAccountCommentRequired(commentOption));
    model.addAttribute(COMMENT_MAX_LENGTH_ATTR, COMMENT_MAX_LENGTH);
    // Echoed into the model so the form can post return and back-to back to setDetails.
    model.addAttribute("return", returnToPage);
    // trimToEmpty gives "" when the request carried no back-to.
    model.addAttribute("back-to", StringUtils.trimToEmpty((String) model.asMap().get(BACK_TO_URL)));

    layoutData.setShowLogoutButton(true);
    // Nothing for the user to enter, so skip this page.
    if (skipAccountDetailsPage(invoiceOption, commentOption)) {
      // The inherited confirmation check on the return page decides whether the next step is the
      // calling page or authentication; setDetails ends with the same branch.
      if (!isAccountConfirmationSupported(returnToPage)) {
        redirectAttributes.addAttribute("returning", true);
        // requireLocalPath throws before any redirect if returnToPage carries a scheme or a host;
        // returning=true travels as a query parameter.
        return "redirect:" + requireLocalPath(returnToPage);
      }
      return "redirect:" + getUriFactory().getAuthenticateControllerPath(deviceId);
    }
    return PAGE_PATH;
  }

  @RequestMapping(method = RequestMethod.POST)
  public String setDetails(@PathVariable final long deviceId,
                           @ModelAttribute(ACCOUNT_DETAILS_FORM_ATTR) final AccountDetails accountDetails,
                           final BindingResult result, @RequestParam("return") final String returnToPage,
                           @RequestParam(value = "back-to", defaultValue = "") final String backToURL,
                           final RedirectAttributes redirectAttributes) throws ServiceException {
    logger.debug("-- setDetails: comment={}, invoiced={}", accountDetails.getComment(),
        accountDetails.isInvoiced());

    final DeviceSession deviceSession = getDeviceSession(deviceId);
    final Map<String, String> preSelectAccountData = deviceSession.getPreSelectedAccountData();

    // The account id comes from the session's pre-selected account data, not from the form; a
    // non-numeric value makes Long.parseLong throw NumberFormatException.
    final String preSelAccount = preSelectAccountData.get("preSelectedAccount");

    // Find the shared account for this form.
    final SharedAccount acct =
            preSelAccount == null ? null : extDeviceAPI.getSharedAccountById(Long
                    .parseLong(preSelAccount));
    // Both a missing session entry and an unknown id end here.
    if (acct == null) {
      throw new IllegalArgumentException("Account not found");
    }

    AccountInvoiceOption invoiceOption = acct.getInvoiceOption();
    AccountCommentOption commentOption = acct.getCommentOption();

    // Store user's selected invoicing option...
    if (invoiceOption.equals(AccountInvoiceOption.USER_CHOICE_OFF)
            || invoiceOption.equals(AccountInvoiceOption.USER_CHOICE_ON)) {
      // Invoicing is recorded only for user-choice accounts, and before validation, so it stays in
      // the session even when the comment check below fails.
      deviceSession.getPreSelectedAccountData().put("accountInvoiced",
              String.valueOf(accountDetails.isInvoiced()));
    }

    // Only COMMENT_REQUIRED accounts reject a blank comment, and whitespace-only counts as blank.
    // The error uses message code account-details-commentRequired with the account's full name as
    // its argument.
    if (isAccountCommentRequired(commentOption)
            && StringUtils.isBlank(accountDetails.getComment())) {
      result.addError(new FieldError(ACCOUNT_DETAILS_FORM_ATTR, "comment", accountDetails.getComment(), false,
              new String[] { "account-details-commentRequired" }, new String[] {acct.getAccountFullName()}, null));
    }

    if (result.hasErrors()) {
      // Flashing the BindingResult under Spring's MODEL_KEY_PREFIX key lets the redirected GET
      // show the field error, and flashing the form lets accountDetails keep the user's input.
      redirectAttributes.addFlashAttribute(BindingResult.MODEL_KEY_PREFIX + ACCOUNT_DETAILS_FORM_ATTR, result);
      redirectAttributes.addFlashAttribute(ACCOUNT_DETAILS_FORM_ATTR, accountDetails);
      // account_id must be sent because the GET handler only maps requests carrying that
      // parameter; return and back-to keep the navigation state.
      redirectAttributes.addAttribute("account_id", acct.getAccountId());
      redirectAttributes.addAttribute("return", returnToPage);
      redirectAttributes.addAttribute("back-to", backToURL);
      // A relative redirect, resolved against this page's own URL, so it lands back on the GET
      // handler.
      return "redirect:" + PAGE_URI;
    }
    // Reached only when validation passed; the comment is stored as entered, which may be blank
    // when a comment is not required.
    deviceSession.getPreSelectedAccountData().put("accountComment", accountDetails.getComment());

    // Go back to the calling page when account confirmation isn't supported there
    if (!isAccountConfirmationSupported(returnToPage)) {
      redirectAttributes.addAttribute("returning", true);
      return "redirect:" + requireLocalPath(returnToPage);
    }
    // Proceed to authenticate
    return "redirect:" + getUriFactory().getAuthenticateControllerPath(deviceId);
  }

  /**
   * @param invoiceOption The account's invoice option.
   * @param commentOption The account's comment option
   * @return True if the account asks the user for neither an invoice choice nor a comment.
   */
  private boolean skipAccountDetailsPage(final AccountInvoiceOption invoiceOption,
                                         final AccountCommentOption commentOption) {
    // An account with a non-user-choice invoice option and NO_COMMENT skips the page; a
    // user-choice invoice option or any other comment option shows it.
    return !userChoiceInvoiceOption(invoiceOption) && !isUserCommentEnabled(commentOption);
  }

  private boolean userChoiceInvoiceOption(@Nullable final AccountInvoiceOption invoiceOption) {
    // A null option yields false.
    return AccountInvoiceOption.USER_CHOICE_OFF.equals(invoiceOption)
            || AccountInvoiceOption.USER_CHOICE_ON.equals(invoiceOption);
  }

  private boolean isUserCommentEnabled(@Nullable final AccountCommentOption commentOption) {
    // A null option counts as enabled, since null does not equal NO_COMMENT.
    return !AccountCommentOption.NO_COMMENT.equals(commentOption);
  }

  private boolean isAccountCommentRequired(@Nullable final AccountCommentOption commentOption) {
    return AccountCommentOption.COMMENT_REQUIRED.equals(commentOption);
  }

  /**
   * @param path The page to return to.
   * @return The given path, if it refers to a page within this application (no scheme or host).
   */
  private static String requireLocalPath(final String path) {
    // The check runs on a copy that drops spaces, control characters and DEL and turns backslashes
    // into slashes, so " //host" and two backslashes followed by host are both judged as "//host".
    final StringBuilder normalized = new StringBuilder();
    for (int i = 0; i < path.length(); i++) {
      final char c = path.charAt(i);
      if (c > ' ' && c != 0x7f) {
        normalized.append(c == '\\' ? '/' : c);
      }
    }
    final String value = normalized.toString();
    int end = value.length();
    // end marks the first '/', '?' or '#', so only the leading segment is examined for a colon,
    // where a scheme would appear.
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      if (c == '/' || c == '?' || c == '#') {
        end = i;
        break;
      }
    }
    if (value.startsWith("//") || value.substring(0, end).indexOf(':') >= 0) {
      throw new IllegalArgumentException("Invalid return page");
    }
    // Returns the caller's string unchanged, not the normalized copy; a null path throws
    // NullPointerException at path.length().
    return path;
  }
}
