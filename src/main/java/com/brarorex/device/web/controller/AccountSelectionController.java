/*
 * Drives the account-selection step on a device. It decides whether to skip selection, list or
 * search accounts by name, or take an account code, and it ends either on the selection page or
 * with a redirect to account-details after storing the chosen account in the user session. Every
 * path reads the user and the default and personal accounts from userSession, and asks
 * extDeviceAPI for options and accounts. Subclasses adjust it through protected hooks for the
 * template, list limit, default search mode and automatic default selection. The return, back-to
 * and title values travel on every redirect.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class AccountSelectionController extends DeviceController {

  private static final String ACCOUNT_SELECT_MAPPING_URI = "/{deviceId}/account-select";

  static final String TITLE_ATTR = "title";
  private static final String SEARCH_TEXT_ATTR = "searchText";
  private static final String NAME_NOT_FOUND_ATTR = "nameNotFound";
  private static final String CODE_NOT_FOUND_ATTR = "codeNotFound";
  private static final String ACCOUNT_DISABLED_ATTR = "accountDisabled";
  protected static final String ACCOUNT_SELECTION_OPTIONS_ATTR = "accountSelection";
  static final String SHARED_ACCOUNTS_ATTR = "sharedAccounts";
  private static final String FOUND_ACCOUNTS_ATTR = "foundAccounts";
  static final String DEFAULT_ACCOUNTS_ATTR = "defaultAccounts";
  private static final String LIST_OVER_LIMIT_ATTR = "listOverLimit";
  private static final String SEARCH_OVER_LIMIT_ATTR = "searchOverLimit";
  private static final String ACCOUNT_LIST_LIMIT_ATTR = "accountListLimit";
  static final String BACK_TARGET_ATTR = "backTarget";

  /**
   * This cap is passed to every account fetch. A result that reaches it is flagged as over the
   * limit, because more matches may exist beyond it.
   */
  static final int ACCOUNT_LIST_LIMIT = 500;

  private static final String DEFAULT_SEARCH_BY_ATTR = "defaultSearchBy";

  private static final String SEARCH_BY_NAME_ATTR = "name";
  private static final String SEARCH_BY_CODE_ATTR = "code";

  protected AccountSelectionController(
      ExtDeviceAPI extDeviceAPI,
      DeviceResources resources,
      DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig config) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, config);
  }

  /**
   * Runs before every handler of this controller and puts the back-to request parameter into the
   * model under backTarget, where preserveAttributesOnRedirect reads it.
   */
  @Nullable
  @ModelAttribute(BACK_TARGET_ATTR)
  public String getBackTarget(
      @Nullable @RequestParam(name = "back-to", required = false) String backTo) {
    return backTo;
  }

  /**
   * Copies the title parameter into the model in the same way, so a title sent with one request
   * survives the redirect.
   */
  @Nullable
  @ModelAttribute(TITLE_ATTR)
  public String getTitle(
      @Nullable @RequestParam(name = TITLE_ATTR, required = false) String title) {
    return title;
  }

  /**
   * When selection is not required, the allocated account is taken at once. Otherwise the
   * automatic default account, the name search, code entry and the mixed page are tried in that
   * order.
   */
  @RequestMapping(
      path = {ACCOUNT_SELECT_MAPPING_URI},
      method = {RequestMethod.GET, RequestMethod.POST})
  @Transactional
  public String selectAccount(
      Model model,
      Locale locale,
      RedirectAttributes redirectAttrs,
      @DeviceId @PathVariable("deviceId") long deviceId,
      @RequestParam(value = "search-text", defaultValue = "") String searchText,
      @RequestParam(value = "search-by", defaultValue = "") String searchBy,
      @RequestParam(value = "return", defaultValue = "unlock") String returnToPage,
      @RequestParam(value = "forceAccountSelection", defaultValue = "false") boolean forceAccountSelect) {

    if (isAccountSelectionRequired()) {

      // All three conditions must hold: the page was not forced, the device hook agrees, and the
      // default account needs no extra input. With the base hook returning false, this branch runs
      // only in a subclass that overrides the hook.
      if (!forceAccountSelect
          && autoSelectDefaultSharedAccount(deviceId)
          && canAutoSelectDefaultSharedAccount(returnToPage)) {
        final SharedAccount sharedAccount = userSession.getDefaultSharedAccount();
        setPreSelectedAccount(sharedAccount);
        preserveAttributesOnRedirect(redirectAttrs, returnToPage, model);

        return "redirect:account-details";
      }

      final AccountSelectionOptions selectionOption = getAccountSelectionOptions();

      // List-only or search-by=name leads to the name search, so under list-only even
      // search-by=code runs a name search; code-only or search-by=code is tested only after that.
      if (selectionOption.isSelectAccountFromListOnly() || SEARCH_BY_NAME_ATTR.equals(searchBy)) {
        return searchByName(model, locale, deviceId, searchText, returnToPage);
      } else if (selectionOption.isSelectAccountWithCodeOnly()
          || SEARCH_BY_CODE_ATTR.equals(searchBy)) {
        return selectByCode(
            model, locale, deviceId, searchText, returnToPage, redirectAttrs);
      } else {
        model.addAttribute("return", returnToPage);

        boolean isSearchByCode = false;
        // At this point searchBy is empty or some value other than name or code. A value such as
        // "foo" is passed to the page as it is, and isSearchByCode stays false.
        if (!searchBy.isEmpty()) {
          model.addAttribute(DEFAULT_SEARCH_BY_ATTR, searchBy);
        } else {
          // With no choice sent, the mode follows the options: name when shared accounts may be
          // picked from a list, otherwise code. Only code mode hides the list.
          final String defaultSearchBy =
              defaultSearchBy(deviceId, selectionOption.isSharedAccountFromListAllowed());
          model.addAttribute(DEFAULT_SEARCH_BY_ATTR, defaultSearchBy);
          isSearchByCode = SEARCH_BY_CODE_ATTR.equals(defaultSearchBy);
        }

        // The list is fetched even in code mode, because accountSelectionPage uses it to decide
        // whether the default shared account is repeated among the default accounts.
        final List<SharedAccount> sharedAccounts = getSharedAccounts(deviceId);
        if (!isSearchByCode) {
          model.addAttribute(SHARED_ACCOUNTS_ATTR, sharedAccounts);
          // The fetch is capped, so reaching the cap means some accounts may be missing. With the
          // limit of 500, a list of 500 entries sets the flag and one of 499 does not.
          boolean listOverLimit =
              selectionOption.isSharedAccountFromListAllowed()
                  && sharedAccounts.size() >= getAccountListLimit(deviceId);
          model.addAttribute(LIST_OVER_LIMIT_ATTR, listOverLimit);
        }
        return accountSelectionPage(deviceId, model, locale, sharedAccounts);
      }
    } else {
      // Selection is not required, so the allocated account is stored and the page is skipped.
      setPreSelectedAccount(autoSelectAllocatedAccount());
      preserveAttributesOnRedirect(redirectAttrs, returnToPage, model);
      return "redirect:account-details";
    }
  }

  String searchByName(
      Model model, Locale locale, long deviceId, String searchText, String returnToPage) {
    model.addAttribute("return", returnToPage);
    model.addAttribute(SEARCH_TEXT_ATTR, searchText);
    model.addAttribute(DEFAULT_SEARCH_BY_ATTR, SEARCH_BY_NAME_ATTR);

    final List<SharedAccount> foundAccounts =
        extDeviceAPI.searchUserSharedAccountsByName(
            deviceId,
            userSession.getUsername(),
            false,
            searchText,
            false,
            -1,
            getAccountListLimit(deviceId));
    // Both flags are set before the default account is removed, so a capped result of 500 that
    // contains it counts as over the limit although 499 are shown. nameNotFound stays false for
    // blank text, so an empty first search shows no error.
    model.addAttribute(SEARCH_OVER_LIMIT_ATTR, foundAccounts.size() >= getAccountListLimit(deviceId));
    model.addAttribute(NAME_NOT_FOUND_ATTR, foundAccounts.isEmpty() && !searchText.trim().isEmpty());

    // ensure the default account is removed from the results
    final SharedAccount defaultSharedAccount = userSession.getDefaultSharedAccount();
    // Taking the default account out here makes accountSelectionPage find it missing and list it
    // once among the default accounts.
    if (defaultSharedAccount != null) {
      foundAccounts.remove(defaultSharedAccount);
    }

    model.addAttribute(FOUND_ACCOUNTS_ATTR, foundAccounts);
    return accountSelectionPage(deviceId, model, locale, foundAccounts);
  }

  String selectByCode(Model model,
                      Locale locale,
                      long deviceId,
                      String searchCode,
                      String returnToPage,
                      RedirectAttributes redirectAttrs) {

    // An empty code skips the lookup, so the first visit shows the page with no not-found message.
    final SharedAccount foundAccount =
        searchCode.isEmpty()
            ? null
            : extDeviceAPI.getSharedAccountByFullCode(deviceId, userSession.getUsername(), searchCode);

    return searchAccount(
          model,
          returnToPage,
          redirectAttrs,
          foundAccount,
          () -> {
            model.addAttribute(DEFAULT_SEARCH_BY_ATTR, SEARCH_BY_CODE_ATTR);
            model.addAttribute(SEARCH_TEXT_ATTR, searchCode);
            // These flags separate three cases: no code entered (both false), an unknown code
            // (codeNotFound) and a disabled account (accountDisabled). The empty list passed to
            // the page means the default shared account is always offered.
            model.addAttribute(CODE_NOT_FOUND_ATTR, foundAccount == null && !searchCode.isEmpty());
            model.addAttribute(ACCOUNT_DISABLED_ATTR, foundAccount != null && !foundAccount.isEnabled());
            return accountSelectionPage(deviceId, model, locale, Collections.emptyList());
          });
  }

  /**
   * A POST that carries account-id is routed here and not to selectAccount, because the extra
   * params condition makes this the more specific mapping.
   */
  @PostMapping(
      path = {ACCOUNT_SELECT_MAPPING_URI},
      params = "account-id")
  @Transactional
  public String selectById(
      Model model,
      @DeviceId @PathVariable("deviceId") long deviceId,
      @RequestParam("account-id") long accountId,
      @RequestParam(value = "return", defaultValue = "unlock") String returnToPage,
      RedirectAttributes redirectAttrs) {
    // account id -1 selects the personal account; another id only an account the user may charge
    final SharedAccount selectedAccount =
        accountId != -1L ?
          Optional.ofNullable(extDeviceAPI.getSharedAccountById(accountId))
              .filter(account -> account.equals(userSession.getDefaultSharedAccount())
                  || account.equals(extDeviceAPI.getUserSharedAccountsByFullName(
                      deviceId, userSession.getUsername(), account.getAccountFullName())))
              .orElse(null)
          : userSession.getPersonalAccount();

    // An id passes only if it is the session's default shared account, or if looking up the user's
    // accounts by its full name returns an equal account. A null result, a disabled account, or id
    // -1 with no personal account makes the fallback throw IllegalArgumentException.
    return searchAccount(
        model,
        returnToPage,
        redirectAttrs,
        selectedAccount,
        () -> {
          throw new IllegalArgumentException("Account not found: " + accountId);
        });
  }

  /**
   * Shared ending of code and id selection: an enabled account is stored and redirected to
   * account-details, while null or a disabled account goes to the caller's fallback, which renders
   * a page or throws.
   */
  private String searchAccount(
      Model model,
      String returnToPage,
      RedirectAttributes redirectAttrs,
      @Nullable SharedAccount foundAccount,
      Supplier<String> nextPageIfNotFound) {

    // This is set before the branch so that a fallback page also gets the return target.
    model.addAttribute("return", returnToPage);

    if (foundAccount != null && foundAccount.isEnabled()) {
      setPreSelectedAccount(foundAccount);
      preserveAttributesOnRedirect(redirectAttrs, returnToPage, model);
      return "redirect:account-details";
    } else {
      return nextPageIfNotFound.get();
    }
  }

  protected void setPreSelectedAccount(@Nullable final SharedAccount selectedAccount) {
    userSession.setPreSelectedAccountDetails(selectedAccount);
  }

  /**
   * Adds what every rendering of the selection page needs and returns the template name.
   * foundAccount only decides whether the default shared account is repeated among the default
   * accounts.
   */
  protected String accountSelectionPage(
      long deviceId, Model model, Locale locale, List<SharedAccount> foundAccount) {

    final AccountSelectionOptions options = getAccountSelectionOptions();

    final List<SharedAccount> defaultAccounts = new ArrayList<>();

    // add personal account as allowed
    Optional.ofNullable(userSession.getPersonalAccount()).ifPresent(defaultAccounts::add);

    // add the default shared account if it's not in the found accounts list
    final SharedAccount defaultSharedAccount = userSession.getDefaultSharedAccount();
    // contains relies on SharedAccount equality. For example, when the list already holds the
    // default shared account, defaultAccounts holds only the personal account.
    if (defaultSharedAccount != null && !foundAccount.contains(defaultSharedAccount)) {
      defaultAccounts.add(defaultSharedAccount);
    }

    model.addAttribute(DEFAULT_ACCOUNTS_ATTR, defaultAccounts);
    model.addAttribute(ACCOUNT_SELECTION_OPTIONS_ATTR, options);
    model.addAttribute(
        ACCOUNT_LIST_LIMIT_ATTR, getAccountListLimit(deviceId));

    return getPageTemplate();
  }

  protected String getPageTemplate() {
    return DeviceTemplatePage.ACCOUNT_SELECTION.page;
  }

  /**
   * Builds the mixed-page list: the personal account first, then the default shared account, then
   * the user's other fetched accounts.
   */
  private List<SharedAccount> getSharedAccounts(long deviceId) {
    final AccountSelectionOptions options = getAccountSelectionOptions();
    if (options.isAccountSelectionRequired()) {
      final List<SharedAccount> sharedAccounts = new ArrayList<>();

      // find shared accounts
      final List<SharedAccount> userSharedAccounts =
          extDeviceAPI.getUserSharedAccounts(
              deviceId, userSession.getUsername(), false, 0, getAccountListLimit(deviceId));

      if (!userSharedAccounts.isEmpty()) {
        sharedAccounts.addAll(userSharedAccounts);
      }

      // add and move default account to top
      final SharedAccount defaultSharedAccount = userSession.getDefaultSharedAccount();
      if (defaultSharedAccount != null) {
        // Removing before addFirst keeps the default from appearing twice; a fetched list [A, D,
        // B] with default D becomes [D, A, B], and with personal account P the method returns [P,
        // D, A, B].
        sharedAccounts.remove(defaultSharedAccount);
        sharedAccounts.addFirst(defaultSharedAccount);
      }

      // prepend personal account if it exists
      final SharedAccount personalAccount = userSession.getPersonalAccount();
      if (personalAccount != null) {
        return Stream.concat(Stream.of(personalAccount), sharedAccounts.stream())
            .collect(Collectors.toList());
      }
      return sharedAccounts;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * The options are looked up with the session's device id, not the one in the path; a null from
   * extDeviceAPI ends the request with IllegalStateException.
   */
  protected AccountSelectionOptions getAccountSelectionOptions() {
    return Optional.ofNullable(
            extDeviceAPI.getUserAccountSelectionOptions(
                userSession.getUsername(), userSession.getDeviceId()))
        .orElseThrow(
            () ->
                new IllegalStateException(
                    "No account selection options found for user: " + userSession.getUsername()));
  }

  /**
   * Returns ACCOUNT_LIST_LIMIT for every device; deviceId is unused here but is passed to any
   * overriding method.
   */
  public int getAccountListLimit(long deviceId) {
    return ACCOUNT_LIST_LIMIT;
  }

  protected String defaultSearchBy(long deviceId, boolean isSharedAccountFromListAllowed) {
    return isSharedAccountFromListAllowed ? SEARCH_BY_NAME_ATTR : SEARCH_BY_CODE_ATTR;
  }

  /**
   * Allows the device to directly preselect and move to the selected account details page, but only
   * if the selected account does not require user input for advanced account options.
   */
  protected boolean autoSelectDefaultSharedAccount(long deviceId) {
    // This default keeps the shortcut in selectAccount off; it is tried only when a subclass
    // returns true.
    return false;
  }

  /**
   * True only when a default shared account exists, isShowAccountConfirmation(false, returnToPage)
   * holds and no advanced input is required. For example, with advanced options on and a default
   * account of id 42 whose invoice option is a user choice, the result is false; an account with
   * id -1 is exempt and gives true.
   */
  private boolean canAutoSelectDefaultSharedAccount(String returnToPage) {
    final SharedAccount sharedAccount = userSession.getDefaultSharedAccount();
    final boolean showAccountConfirmation = isShowAccountConfirmation(false, returnToPage);
    if (sharedAccount != null && showAccountConfirmation) {
      // The options are read directly, so a null from extDeviceAPI counts as no advanced options
      // instead of throwing as getAccountSelectionOptions does.
      boolean hasAdvancedAccountOptions =
          Optional.ofNullable(
                  extDeviceAPI.getUserAccountSelectionOptions(
                      userSession.getUsername(), userSession.getDeviceId()))
            .map(AccountSelectionOptions::hasAdvancedAccountOptions)
            .orElse(false);

      final boolean advancedAccountOptionsRequired =
        hasAdvancedAccountOptions
            &&
            Optional.of(sharedAccount)
                .filter(account -> account.getAccountId() != -1L)
                .map(
                    account ->
                        userChoiceInvoiceOption(account.getInvoiceOption())
                            || isUserCommentEnabled(account.getCommentOption()))
                .orElse(false);
      return !advancedAccountOptionsRequired;
    }
    return false;
  }

  /**
   * Turns the values the next page needs into redirect query parameters. backTarget goes out as
   * back-to, the parameter getBackTarget reads, so it returns to the model after the redirect.
   */
  static void preserveAttributesOnRedirect(
      RedirectAttributes redirectAttrs, String returnToPage, Model model) {
    redirectAttrs.addAttribute("return", returnToPage);

    final Map<String, Object> modelAsMap = model.asMap();
    if (modelAsMap.containsKey(BACK_TARGET_ATTR)) {
      redirectAttrs.addAttribute("back-to", modelAsMap.get(BACK_TARGET_ATTR));
    }
    if (modelAsMap.containsKey(TITLE_ATTR)) {
      redirectAttrs.addAttribute(TITLE_ATTR, modelAsMap.get(TITLE_ATTR));
    }
  }
}
