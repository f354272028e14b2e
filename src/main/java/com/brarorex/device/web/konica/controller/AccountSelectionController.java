/*
 * Spring MVC controller for the Konica account selection screens under
 * /konica/ioption/{deviceId}/account, working from the per-device DeviceSession. selectAccount
 * either forwards to authentication when no selection is needed, or chooses a name search, a code
 * lookup, or a page offering both. Every page is finished by accountSelectionPage, which adds the
 * personal and default accounts. An account found by code or posted by id goes through
 * searchAccount, which stores its id in the session's pre-selected data and redirects to account
 * details, the return page or authentication. In selectById, the id -1 stands for the personal
 * account.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Account selection page: display allowed accounts (code, ids, names) to choose from.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/account")
public class AccountSelectionController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionController.class);
    public static final String PAGE_URI = "account";
    public static final String PAGE_PATH = "konica/account";

    protected static final String SEARCH_TEXT_ATTR = "searchText";
    protected static final String NAME_NOT_FOUND_ATTR = "nameNotFound";
    protected static final String CODE_NOT_FOUND_ATTR = "codeNotFound";
    protected static final String ACCOUNT_DISABLED_ATTR = "accountDisabled";
    protected static final String ACCOUNT_SELECTION_OPTIONS_ATTR = "accountSelection";
    protected static final String SHARED_ACCOUNTS_ATTR = "sharedAccounts";
    protected static final String FOUND_ACCOUNTS_ATTR = "foundAccounts";
    protected static final String DEFAULT_ACCOUNTS_ATTR = "defaultAccounts";

    protected static final String LIST_OVER_LIMIT_ATTR = "listOverLimit";
    protected static final String SEARCH_OVER_LIMIT_ATTR = "searchOverLimit";
    private static final String ACCOUNT_LIST_LIMIT_ATTR = "accountListLimit";

    private static final String NUMBER_JOB_TO_RELEASE_ATTR = "numJob";
    private static final String NUMBER_JOB_TO_RELEASE_NO_ACCOUNT_ATTR = "numJobNoAcc";
    /**
     * Caps every account fetch. A result of exactly 500 already counts as over the limit, because
     * the checks use greater than or equal.
     */
    protected static final int ACCOUNT_LIST_LIMIT = 500;
    protected static final String DEFAULT_SEARCH_BY_ATTR = "defaultSearchBy";
    protected static final String SEARCH_BY_NAME_ATTR = "name";
    protected static final String SEARCH_BY_CODE_ATTR = "code";
    protected static final String DYNAMIC_BACK_TARGET_ATTR = "dynamicBackTarget";

    /**
     * Used only to look an account up by id in selectById.
     */
    private final ExtDeviceAPI extDeviceAPI;
    private final MessageSource messageSource;

    @Autowired
    public AccountSelectionController(final ExtDeviceAPI extDeviceAPI,
                                 final MessageSource messageSource) {
        this.extDeviceAPI = extDeviceAPI;
        this.messageSource = messageSource;
    }

    @Nullable
    @ModelAttribute(DYNAMIC_BACK_TARGET_ATTR)
    public String getBackTarget(@RequestParam(name = "back-to", required = false) @Nullable String backTo) {
        return backTo;
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public String selectAccount(Model model,
                                                            Locale locale,
                                                            RedirectAttributes redirectAttrs,
                                                            @PathVariable("deviceId") @DeviceId long deviceId,
                                                            @RequestParam(value = "search-text", defaultValue = "") String searchText,
                                                            @RequestParam(value = "search-by", defaultValue = "") String searchBy,
                                                            @RequestParam(value = "return", defaultValue = "") String returnToPage,
                                                            @ModelAttribute LayoutData layoutData) throws ServiceException {
        DeviceSession deviceSession = getDeviceSession(deviceId);

        String currentUsername = deviceSession.getLoginContext().getUsername();
        AccountSelectionOptions selectionOption =  deviceSession.getAccountSelectionOptions();

        // Cleared on every visit, so an account stored by an earlier searchAccount call does not
        // carry over into this one.
        deviceSession.getPreSelectedAccountData().clear();
        if (!selectionOption.isAccountSelectionRequired()) {
            // A forward keeps the same request, so the browser does not see a redirect.
            return "forward:" + getUriFactory().getAuthenticateControllerPath(deviceId);
        }

        logger.debug("-- selectAccount : deviceId {}  username '{}' searchText {} searchBy {} accountSelection {} ",
                deviceId, currentUsername, searchText, searchBy, selectionOption);

        // The home back target is added only when the session says the home screen should be shown
        // and no non-blank back-to came in; trimToNull treats whitespace as missing.
        if (deviceSession.isHomeScreenShouldBeShown(currentUsername) && StringUtils.trimToNull((String)model.asMap().get(DYNAMIC_BACK_TARGET_ATTR)) == null) {
            model.addAttribute(DYNAMIC_BACK_TARGET_ATTR, "home");
        }

        layoutData.setShowLogoutButton(true);

        // Both job counts are shown only when some jobs lack an account.
        if (!deviceSession.getPrintJobsToReleaseWithNoAccount().isEmpty()) {
            model.addAttribute(NUMBER_JOB_TO_RELEASE_ATTR, deviceSession.getPrintJobsToRelease().size());
            model.addAttribute(NUMBER_JOB_TO_RELEASE_NO_ACCOUNT_ATTR, deviceSession.getPrintJobsToReleaseWithNoAccount().size());
        }

        // The name branch is tested first, so a list-only setup goes to name search even when
        // search-by is "code".
        if (selectionOption.isSelectAccountFromListOnly() || SEARCH_BY_NAME_ATTR.equals(searchBy)) {
            return searchByName(model, locale, deviceId, searchText, returnToPage);
        } else if (selectionOption.isSelectAccountWithCodeOnly() || SEARCH_BY_CODE_ATTR.equals(searchBy)) {
            return selectByCode(model, locale, deviceId, searchText, returnToPage, redirectAttrs);
        } else {
            model.addAttribute("return", returnToPage);

            // An explicit search-by from the request overrides the configured initial tab.
            if (!searchBy.isEmpty()) {
                model.addAttribute(DEFAULT_SEARCH_BY_ATTR, searchBy);
            } else {
                String defaultSearchBy = defaultSearchBy(deviceId, selectionOption.isSharedAccountFromListAllowed(), selectionOption.isSharedAccountWithCodeAllowed());
                model.addAttribute(DEFAULT_SEARCH_BY_ATTR, defaultSearchBy);
            }

            List<SharedAccount> sharedAccounts = getSharedAccounts(deviceId, locale);
            model.addAttribute(SHARED_ACCOUNTS_ATTR, sharedAccounts);
            // Flagged only when choosing from the list is allowed, as the full list is then shown.
            boolean listOverLimit = selectionOption.isSharedAccountFromListAllowed() && sharedAccounts.size() >= ACCOUNT_LIST_LIMIT;
            model.addAttribute(LIST_OVER_LIMIT_ATTR, listOverLimit);

            return accountSelectionPage(deviceId, model, locale, sharedAccounts, selectionOption);
        }
    }

    private String defaultSearchBy(long deviceId, boolean isSharedAccountFromListAllowed, boolean isSharedAccountFromCodeAllowed) throws ServiceException {
        // Only the first letter of the initial-tab config counts, upper-cased, with "L" when it is
        // empty or null. For example, "code" gives "C" and picks the code tab if codes are
        // allowed. Any other letter, or "C" when codes are not allowed, gives the name tab if
        // lists are allowed and the code tab otherwise.
        String initialTabConfig = getDeviceSession(deviceId).getDeviceConfig().getAccountsInitialTab();
        String initialTabKey = StringUtils.isNotEmpty(initialTabConfig) ? initialTabConfig.substring(0, 1).toUpperCase() : "L";
        if (initialTabKey.equals("C") && isSharedAccountFromCodeAllowed) {
            return SEARCH_BY_CODE_ATTR;
        } else {
            return isSharedAccountFromListAllowed ? SEARCH_BY_NAME_ATTR : SEARCH_BY_CODE_ATTR;
        }
    }

    String searchByName(Model model,
                        Locale locale,
                        long deviceId,
                        String searchText,
                        String returnToPage) throws ServiceException {
        model.addAttribute("return", returnToPage);
        model.addAttribute(SEARCH_TEXT_ATTR, searchText);
        model.addAttribute(DEFAULT_SEARCH_BY_ATTR, SEARCH_BY_NAME_ATTR);
        List<SharedAccount> foundAccounts = getDeviceSession(deviceId).getAccounts(null, searchText, 0, ACCOUNT_LIST_LIMIT);
        boolean overLimit = foundAccounts.size() >= ACCOUNT_LIST_LIMIT;
        model.addAttribute(SEARCH_OVER_LIMIT_ATTR, overLimit);
        AccountSelectionOptions accountSelectionOptions = getDeviceSession(deviceId).getAccountSelectionOptions();
        SharedAccount defaultSharedAccount = accountSelectionOptions.getDefaultSharedAccount();
        if (defaultSharedAccount != null) {
            // accountSelectionPage adds the default shared account to the default accounts only
            // when the list lacks it, so removing it here means it is shown once, among the
            // defaults. List.remove drops only the first match.
            foundAccounts.remove(defaultSharedAccount);
        }
        // the list may contain a null entry
        foundAccounts.remove(null);
        // True also when the search returned only the default account or a null entry.
        model.addAttribute(NAME_NOT_FOUND_ATTR, foundAccounts.isEmpty());
        model.addAttribute(FOUND_ACCOUNTS_ATTR, foundAccounts);
        return accountSelectionPage(deviceId, model, locale, foundAccounts, accountSelectionOptions);
    }

    String selectByCode(Model model,
                        Locale locale,
                        long deviceId,
                        String searchCode,
                        String returnToPage,
                        RedirectAttributes redirectAttrs) throws ServiceException {
        SharedAccount foundAccount = searchCode.isEmpty() ? null :
                Optional.of(getDeviceSession(deviceId).getAccounts(searchCode, null, 0, 0))
                        .filter(s -> !s.isEmpty())
                        .map(List::getFirst)
                        .filter(SharedAccount::isEnabled)
                        .orElse(null);

        logger.debug("found account : {}", foundAccount != null ? foundAccount.getAccountFullName() : "");

        AccountSelectionOptions accountSelectionOptions = getDeviceSession(deviceId).getAccountSelectionOptions();
        // The supplier runs only when no enabled account was found, building the code page with
        // the entered code kept in the search box.
        return searchAccount(model, deviceId, returnToPage, redirectAttrs, foundAccount, () -> {
            model.addAttribute(DEFAULT_SEARCH_BY_ATTR, SEARCH_BY_CODE_ATTR);
            model.addAttribute(SEARCH_TEXT_ATTR, searchCode);
            model.addAttribute(CODE_NOT_FOUND_ATTR, foundAccount == null && !searchCode.isEmpty());
            model.addAttribute(ACCOUNT_DISABLED_ATTR, foundAccount != null && !foundAccount.isEnabled());
            return accountSelectionPage(deviceId, model, locale, Collections.emptyList(), accountSelectionOptions);
        });
    }

    private String searchAccount(Model model, long deviceId, String returnToPage, RedirectAttributes redirectAttrs, @Nullable SharedAccount foundAccount, Supplier<String> nextPageIfNotFound) throws ServiceException {
        // For an enabled account, the id is stored as a string, or as null for negative ids such
        // as the personal -1. A non-negative id with advanced options then redirects to
        // accountDetails. Otherwise, a return page that is local and does not support confirmation
        // gets a redirect with returning=true, and everything else goes to authentication. Without
        // an enabled account, the supplier's page is used.
        model.addAttribute("return", returnToPage);

        if (foundAccount != null && foundAccount.isEnabled()) {
            final DeviceSession deviceSession = getDeviceSession(deviceId);
            deviceSession.getPreSelectedAccountData().put("preSelectedAccount", (foundAccount.getAccountId() >= 0)? String.valueOf(foundAccount.getAccountId()) : null);

            if ((foundAccount.getAccountId() >= 0) && deviceSession.getAccountSelectionOptions().hasAdvancedAccountOptions()) {
                redirectAttrs.addAttribute("return", returnToPage);
                redirectAttrs.addAttribute("back-to", model.asMap().get(DYNAMIC_BACK_TARGET_ATTR));
                redirectAttrs.addAttribute("account_id", foundAccount.getAccountId());
                return "redirect:accountDetails";
            } else if (!isAccountConfirmationSupported(returnToPage) && isLocalTarget(returnToPage)) {
                redirectAttrs.addAttribute("returning", true);
                return "redirect:" + returnToPage;
            } else {
                return "redirect:" + getUriFactory().getAuthenticateControllerPath(deviceId);
            }
        } else {
            return nextPageIfNotFound.get();
        }
    }

    static boolean isLocalTarget(String target) {
        try {
            URI uri = new URI(target);
            return uri.getScheme() == null && uri.getAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Model page for account selection.
     */
    protected String accountSelectionPage(long deviceId,
                                          Model model,
                                          Locale locale,
                                          List<SharedAccount> foundAccount,
                                          AccountSelectionOptions options) {

        // The personal account comes first when allowed, then the default shared account unless
        // the shown list already holds it. The same view name is returned in every case.
        List<SharedAccount> defaultAccounts = new ArrayList<>();
        if (options.isPersonalAccountAllowed()) {
            defaultAccounts.add(createPersonalAccount(messageSource, locale));
        }
        SharedAccount defaultSharedAccount = options.getDefaultSharedAccount();
        if ((defaultSharedAccount != null) && !foundAccount.contains(defaultSharedAccount)) {
            defaultAccounts.add(defaultSharedAccount);
        }

        model.addAttribute(DEFAULT_ACCOUNTS_ATTR, defaultAccounts);
        model.addAttribute(ACCOUNT_SELECTION_OPTIONS_ATTR, options);
        model.addAttribute(ACCOUNT_LIST_LIMIT_ATTR, ACCOUNT_LIST_LIMIT);
        return "konica/accountSelection";
    }

    private List<SharedAccount> getSharedAccounts(long deviceId, Locale locale) throws ServiceException {
        AccountSelectionOptions accountSelectionOptions = getDeviceSession(deviceId).getAccountSelectionOptions();
        // Only for a required selection is the account list fetched, with neither a code nor a
        // search text and capped at ACCOUNT_LIST_LIMIT; otherwise the result is an empty list.
        if (accountSelectionOptions.isAccountSelectionRequired()) {
            List<SharedAccount> accounts = getDeviceSession(deviceId).getAccounts(null, null, 0, ACCOUNT_LIST_LIMIT);
            // a null entry in the list is replaced by the personal account at the top
            if (accounts.contains(null)) {
                accounts.remove(null);
                accounts.addFirst(createPersonalAccount(messageSource, locale));
            }
            return accounts;
        } else {
            return Collections.emptyList();
        }
    }

    @PostMapping(params = "account_id")
    public String selectById(Model model,
                                                         @PathVariable("deviceId") @DeviceId long deviceId,
                                                         @RequestParam("account_id") long accountId,
                                                         @RequestParam(value = "return", defaultValue = "") String returnToPage,
                                                         RedirectAttributes redirectAttrs,
                                                         final Locale locale) throws ServiceException {

        final DeviceSession deviceSession = getDeviceSession(deviceId);
        SharedAccount selectedAccount = (accountId != -1L) ?
                extDeviceAPI.getSharedAccountById(accountId) :
                createPersonalAccount(messageSource, locale);
        // another id only selects an account that the user may charge
        if (accountId != -1L && selectedAccount != null
                && !selectedAccount.equals(deviceSession.getAccountSelectionOptions().getDefaultSharedAccount())
                && !deviceSession.getAccounts(null, selectedAccount.getAccountFullName(), 0, ACCOUNT_LIST_LIMIT).contains(selectedAccount)) {
            selectedAccount = null;
        }

        logger.debug("selected account : {} ", selectedAccount);
        // With no enabled account left there is no page to fall back to, so the supplier throws
        // IllegalArgumentException naming the posted id.
        return searchAccount(model, deviceId, returnToPage, redirectAttrs, selectedAccount, () -> {
            throw new IllegalArgumentException("Account not found: " + accountId);
        });
    }
}
