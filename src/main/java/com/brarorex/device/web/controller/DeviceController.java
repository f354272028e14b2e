/*
 * Shared base for device web controllers. Its model-attribute methods put per-device styling,
 * printer error state and release status names into the model of every page. Helpers ask the
 * device API and the user session whether account selection and confirmation apply, read Y/N
 * configuration flags and publish an account-selected event. Account state moves one way:
 * whenAccountSelected stores the chosen charging settings in the session and posts an event, and
 * prepareModelForAccountSummary later reads that session state back to fill the summary model.
 * Subclasses change the printer error behaviour by overriding isShowPrinterError and
 * getPrinterErrorMessage.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import com.google.common.collect.ImmutableSet;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.event.AccountSelectedEvent;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.JobReleaseStatus;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Convenience base class for device controllers. Provides helper and utility methods
 * for use by sub-classes.
 */
public abstract class DeviceController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger(DeviceController.class);

    private static final String HEADER_BACKGROUND_COLOR_ATTR = "headerBackgroundColor";
    private static final String HEADER_TEXT_COLOR_ATTR = "headerTextColor";
    private static final String NATIVE_KEYBOARD_SUPPORTED_ATTR = "nativeKeyboardSupported";

    /**
     * withAccount sets these two names as query parameters on the redirect to account selection,
     * carrying the page to return to and the page to go back to.
     */
    protected static final String RETURN_PAGE_ATTR = "return";
    protected static final String BACK_TO_ATTR = "back-to";
    protected static final String ERROR_CODE_ATTR = "errorCode";
    protected static final String DISABLE_LOGOUT_BUTTON_ATTR = "disableLogoutButton";

    private static final String ACCESS_DEVICE_BUTTON_LABEL_ATTR = "accessDeviceButtonLabel";
    private static final String INTEGRATED_SCANNING_BUTTON_LABEL_ATTR = "integratedScanningButtonLabel";

    static final String SELECTED_ID_ATTR = "selectedId";

    // Print release page.
    protected static final String RELEASE_RESPONSE_ATTR = "releaseResponse";
    protected static final String RELEASE_RESPONSE_STATUS_ATTR = "releaseResponseStatus";
    protected static final String RELEASE_RESPONSE_MSG_ATTR = "releaseResponseMessage";

    static final String RELEASED_JOBS_ATTR = "releasedJobs";
    static final String REQUESTED_JOBS_ATTR = "requestedJobs";
    static final String SHOW_COST_ATTR = "showCost";

    protected static final String UNRESTRICTED_ATTR = "unrestricted";

    // Scan copier page
    protected static final String SCAN_ACTION_ATTR = "scanAction";
    static final String SCAN_SETTINGS_FORM_ATTR = "scanSettingsForm";
    static final String SCAN_SETTINGS_DUPLEX_ATTR = "scanSettingsDuplex";
    static final String SCAN_SETTINGS_COLOR_ATTR = "scanSettingsColor";
    static final String SCAN_SETTINGS_FILE_TYPE_ATTR = "scanSettingsFileType";
    static final String SCAN_SETTINGS_DPI_ATTR = "scanSettingsDpi";
    static final String SCAN_SETTINGS_ORIENTATION_ATTR = "scanSettingsOrientation";
    static final String SCAN_SETTINGS_PAPER_SIZE_ATTR = "scanSettingsPaperSize";
    protected static final String SCAN_PAGES_COMPLETED_ATTR = "pagesCompleted";
    public static final String SCAN_PAGES_COMPLETED_PARAM = "scans-completed";
    public static final String SCAN_DISABLE_CANCEL_BUTTON_PARAM = "disable-cancel-button";
    public static final String SCAN_DISABLE_CANCEL_BUTTON_ATTR = "disableCancelButton";
    static final String SCAN_PAGE_COUNT_SUPPORTED_ATTR = "pageCountSupported";
    static final String SCAN_PROMPT_CHECKBOX_ATTR = "showScanPromptCheckbox";
    public static final String PAGE_ALREADY_TIMED_OUT_ATTR  = "alreadyTimedOut";

    // Scan error page.
    public static final String SCAN_ERROR_PARAM = "error";
    public static final String SCAN_REASON_PARAM = "reason";



    protected static final String MULTI_PAGE_SCAN_ACTION_ATTR = "isMultiPageScanAction";
    protected static final String SCAN_ACTION_CURRENT_PAGE = "currentPage";
    protected static final String SCAN_ACTION_LAST_PAGE_ATTR = "isLastPage";
    protected static final String PAGE_PARAM = "page";

    // Account selection / summary attributes
    protected static final String ACCOUNT_ATTR = "account";
    static final String ACCOUNT_CONFIRM_ENABLED_ATTR = "accountConfirmationEnabled";

    protected static final String BALANCE_ATTR = "balance"; // The user-facing account credit balance.

    private static final String SHOW_PRINTER_ERROR_ATTR = "showPrinterError";
    private static final String PRINTER_ERROR_MESSAGE_ATTR = "printerErrorMessage";

    protected static final String AUTO_RELEASED_JOBS_PARAM = "auto-released-jobs";

    private static final String RELEASE_CANCELED_ATTR = "canceled";
    static final String RELEASE_CANCELED = "CANCELED";
    private static final String RELEASE_UPDATED_ATTR = "updated";
    static final String RELEASE_UPDATED = "UPDATED";
    private static final String RELEASE_SUCCESS_ATTR = "success";
    /**
     * Taken from the enum name, so it always matches how JobReleaseStatus.SUCCESS prints; the
     * canceled and updated values are fixed strings instead.
     */
    private static final String RELEASE_SUCCESS = JobReleaseStatus.SUCCESS.name();

    /**
     * Spring view names with the redirect: prefix; without a leading slash they resolve relative
     * to the current request URL.
     */
    static final String REDIRECT_TO_ACCOUNT_SELECT = "redirect:account-select";
    static final String REDIRECT_TO_ACCOUNT_DETAILS = "redirect:account-details";
    static final String PRESELECTED_ACCOUNT_DETAILS_ATTR = "preSelectedAccountDetails";
    static final String FIELD_ID_PARAM = "field-id";

    /**
     * Return-to pages for which account confirmation is skipped; isAccountConfirmationSupported
     * matches only the URI path against them, so a query string does not change the result.
     */
    private static final Set<String> SKIPPED_ACCOUNT_CONFIRM_PAGE = ImmutableSet.of(
        "scan-list", "print-settings");

    /**
     * Simple constructor for subclasses that passes on the parameters to the
     * parent class.
     *
     * @see BaseController
     */
    protected DeviceController(
            ExtDeviceAPI extDeviceAPI,
            DeviceResources resources,
            DeviceStyle style,
            MessageSource messageSource,
            UserSession userSession,
            EventBus eventBus,
            ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @ModelAttribute(NATIVE_KEYBOARD_SUPPORTED_ATTR)
    public boolean isNativeKeyboardSupported(
            @PathVariable("deviceId") long deviceId) {
        return style.isNativeKeyboardSupported(deviceId);
    }

    @ModelAttribute(SHOW_PRINTER_ERROR_ATTR)
    public boolean showPrinterErrorModelAttribute(@PathVariable("deviceId") long deviceId) {
        return isShowPrinterError(deviceId);
    }

    @ModelAttribute(HEADER_BACKGROUND_COLOR_ATTR)
    @Nullable
    public String getHeaderBackgroundColor(@PathVariable("deviceId") long deviceId) {
        // An unset colour becomes null, so the template sees a null attribute rather than an empty
        // string.
        return style.getHeaderBackgroundColor(deviceId).orElse(null);
    }

    @ModelAttribute(HEADER_TEXT_COLOR_ATTR)
    @Nullable
    public String getHeaderTextColor(@PathVariable("deviceId") long deviceId) {
        return style.getHeaderTextColor(deviceId).orElse(null);
    }

    @ModelAttribute(ACCESS_DEVICE_BUTTON_LABEL_ATTR)
    public String getAccessDeviceButtonLabel(@PathVariable("deviceId") long deviceId, Locale locale) {
        return style.getAccessDeviceButtonLabel(deviceId, locale);
    }

    @ModelAttribute(INTEGRATED_SCANNING_BUTTON_LABEL_ATTR)
    public String getIntegratedScanningButtonLabel(@PathVariable("deviceId") long deviceId, Locale locale) {
        return style.getIntegratedScanningButtonLabel(deviceId, locale);
    }

    /**
     * Override to change the default value of true.
     *
     * @param deviceId Needed in case the result depends on a device setting/config.
     * @return If showing the printer error on device is supported.
     */
    protected boolean isShowPrinterError(long deviceId) {
        return true;
    }

    @Nullable
    @ModelAttribute(PRINTER_ERROR_MESSAGE_ATTR)
    public String printerErrorMessageModelAttribute(@PathVariable("deviceId") long deviceId, Locale locale) {
        return getPrinterErrorMessage(deviceId, locale);
    }

    /**
     * Override in concrete controllers to provide a printer error message.
     */
    @Nullable
    protected String getPrinterErrorMessage(long deviceId, Locale locale) {
        return null;
    }

    // Provide the release status names as model attributes.
    @ModelAttribute(RELEASE_SUCCESS_ATTR)
    public String getSuccess() {
        return RELEASE_SUCCESS;
    }

    @ModelAttribute(RELEASE_CANCELED_ATTR)
    public String getCanceled() {
        return RELEASE_CANCELED;
    }

    @ModelAttribute(RELEASE_UPDATED_ATTR)
    public String getUpdated() {
        return RELEASE_UPDATED;
    }

    String getReleaseResultMessage(final JobReleaseResponse response, final Locale locale) {
        // For SUCCESS the filter empties the Optional and the localized status message is used.
        // Any other status uses the response's own display message, falling back to the localized
        // message when that message is null. Example: a SUCCESS response looks up the key
        // device.web.JobReleaseStatus.SUCCESS.
        return Optional.of(response)
            .filter(r -> r.status != JobReleaseStatus.SUCCESS)
            .map(r -> r.displayMessage)
            .orElseGet(() -> getMessage("device.web.JobReleaseStatus." + response.status, locale));
    }

    protected boolean isAccountConfirmationEnabled() {
        // The device is taken from the session, not from a request parameter.
        return extDeviceAPI.isAccountConfirmationEnabled(userSession.getDeviceId());
    }

    boolean isAccountConfirmationSupported(final @Nullable String returnToPage) {
        try {
            // A null or blank return page becomes an empty path, which is not in the skip set. A
            // value such as "scan-list?x=1" has the path "scan-list", which is skipped.
            // Confirmation is also unsupported whenever a return-after-unlock target is pending in
            // the session.
            final String path = new URI(StringUtils.trimToEmpty(returnToPage)).getPath();
            return !SKIPPED_ACCOUNT_CONFIRM_PAGE.contains(path)
                && userSession.getReturnToAfterUnlock().isEmpty();
        } catch (URISyntaxException e) {
            logger.debug("Path is not a valid URI: {}, error: {}", returnToPage, e.getMessage());
            // A return page that cannot be parsed does not block confirmation; it is treated as
            // supported.
            return true;
        }
    }

    protected boolean isAccountSelectionRequired() {
        return extDeviceAPI.isAccountSelectionRequired(userSession.getUsername(), userSession.getDeviceId());
    }

    protected boolean isScanTrackingEnabled() {
        return extDeviceAPI.getDeviceFunctions(userSession.getDeviceId()).contains(ExtDeviceFunction.SCANNER);
    }

    protected boolean getDeviceConfigBoolean(final long deviceId, final String configName) {
        // Only an exact "Y" counts as true; any other value, including null, gives false.
        return "Y".equals(extDeviceAPI.getDeviceConfig(deviceId, configName));
    }

    protected boolean getServerConfigBoolean(final String configName) {
        // The default is "Y", so a server setting that has not been set reads as true.
        return "Y".equals(extDeviceAPI.getServerConfig(configName, "Y"));
    }

    protected Optional<String> getDeviceConfig(final long deviceId, final String configName) {
        // Blank values, and values that ExtDeviceCommon marks as default, give an empty Optional.
        return Optional.of(extDeviceAPI.getDeviceConfig(deviceId, configName))
            .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    protected String withAccount(
            final boolean returning,
            final String returnTo,
            final RedirectAttributes redirectAttrs,
            final Supplier<String> action,
            final @Nullable String backToUrl) {
        // The caller passes returning as true once the user is back from account selection, and
        // then the action runs. Otherwise the user is redirected there with the return and back-to
        // parameters, so the selection page knows where to continue.
        if (returning) {
            return action.get();
        } else {
            redirectAttrs.addAttribute(RETURN_PAGE_ATTR, returnTo);
            redirectAttrs.addAttribute(BACK_TO_ATTR, backToUrl);
            return REDIRECT_TO_ACCOUNT_SELECT;
        }
    }

    String withAccount(
            final boolean returning,
            final String returnTo,
            final RedirectAttributes redirectAttrs,
            final Supplier<String> action) {
        return withAccount(returning, returnTo, redirectAttrs, action, null);
    }

    @Nullable
    protected SharedAccount autoSelectAllocatedAccount() {
        // The session's personal account is used when the options are null or hold no auto-charged
        // shared account. orElse evaluates its argument eagerly, so the personal account is read
        // even when it is not used.
        return Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(), userSession.getDeviceId()))
            .map(AccountSelectionOptions::getAutoChargedSharedAccount) // allocated account
            .orElse(userSession.getPersonalAccount());
    }

    protected AccountSelectedEvent whenAccountSelected(
           final ChargingSettings accountDetails) {
        // The session is updated before the event is built and posted, so the balance lookup and
        // every listener run after the new selection is stored.
        userSession.setSelectedAccountDetails(accountDetails);
        final AccountSelectedEvent event = getAccountSelectedEvent(accountDetails);
        eventBus.post(event);
        return event;
    }

    private AccountSelectedEvent getAccountSelectedEvent(final ChargingSettings accountDetails) {
        // Balance and credit are fetched at the moment the event is built, for the session's
        // device, user and shared account id.
        final AvailableCreditAndBalance creditAndBalance =
            extDeviceAPI.getAvailableCreditAndBalance(
                userSession.getDeviceId(),
                userSession.getUsername(),
                userSession.getSharedAccountId()
            );

        final double balance = creditAndBalance.getBalance();
        final double credit = creditAndBalance.getAvailableCredit();
        final boolean unrestricted = creditAndBalance.isUnrestricted();
        // An unset invoiced flag is reported as false.
        final boolean invoiced = Optional.ofNullable(accountDetails.isInvoiced()).orElse(false);

        return new AccountSelectedEvent(
            userSession.getDeviceId(), unrestricted, balance, credit,
            accountDetails.getSharedAccount(), accountDetails.getComment(), invoiced);
    }

    /**
     * Formats the given amount (balance or credit) using the server configured
     * classes and properties.
     *
     * @param balance The credit/balance value to format.
     * @param locale The locale to use for formatting..
     * @return The formatted balance or credit.
     */
    String getFormattedBalance(final double balance, final Locale locale) {
        return extDeviceAPI.formatBalance(balance, locale);
    }

    /**
     * Utility method for use by sub-classes to add all the required model
     * attributes for showing the account summary. Note, selected account
     * must be set either via a call to {@link #whenAccountSelected(ChargingSettings)}
     * or {@link UserSession#setSelectedAccountDetails(ChargingSettings)}) to
     * have any affect.
     *
     * @param model The model to add to.
     * @param locale The user session locale (or SM default language)
     */
    void prepareModelForAccountSummary(final Model model, final Locale locale) {
        // Does nothing when the session has no selected shared account, so the model gets none of
        // the summary attributes.
        if (userSession.getSelectedSharedAccount().isPresent()) {
            final AvailableCreditAndBalance creditAndBalance =
                    extDeviceAPI.getAvailableCreditAndBalance(
                    userSession.getDeviceId(),
                    userSession.getUsername(),
                    userSession.getSharedAccountId());

            final boolean unrestricted = creditAndBalance.isUnrestricted();
            model.addAttribute(UNRESTRICTED_ATTR, unrestricted);
            // An unrestricted account gets no balance attribute; the template has to rely on the
            // unrestricted flag in that case.
            if (!unrestricted) {
                model.addAttribute(BALANCE_ATTR, getFormattedBalance(creditAndBalance.getBalance(), locale));
            }

            userSession.getSelectedSharedAccount().ifPresent(account -> model.addAttribute(ACCOUNT_ATTR, account));
        }
    }

    /*
     * Return a stub of a SharedAccount used to represent the current user's personal account.
     */
    SharedAccount createPersonalAccountStub(final Locale locale) {
        // Uses the id -1L and a localized label; the other positional arguments are null, true and
        // 0 as shown.
        return new SharedAccount(
            -1L,
            getMessage("device.web.account-selection.my-personal-account", locale),
            null, null, null, null, null, null, true, 0
        );
    }

    protected Optional<String> getAccountInvoiceComment(final long deviceId) {
        // Empty until charging settings are stored through whenAccountSelected or directly on the
        // session.
        return userSession.getSelectedAccountDetails().map(ChargingSettings::getComment);
    }

    protected Optional<Boolean> getAccountInvoiced(final long deviceId) {
        return userSession.getSelectedAccountDetails().map(ChargingSettings::isInvoiced);
    }

    protected boolean isUserCommentEnabled(@Nullable final AccountCommentOption commentOption) {
        // A null option counts as enabled; only NO_COMMENT turns comments off.
        return !AccountCommentOption.NO_COMMENT.equals(commentOption);
    }

    protected boolean userChoiceInvoiceOption(@Nullable final AccountInvoiceOption invoiceOption) {
        // True only for the two user-choice options; null and every other option give false.
        return AccountInvoiceOption.USER_CHOICE_OFF.equals(invoiceOption) ||
            AccountInvoiceOption.USER_CHOICE_ON.equals(invoiceOption);
    }

    boolean isShowAccountConfirmation(
            final boolean force,
            final @Nullable String returnToPage
    ) {
        // && binds tighter than ||, so force alone is enough. Without force, confirmation must be
        // enabled and the user must either need account selection or not be a guest. Example:
        // force false, enabled true, selection not required, guest login true gives false.
        boolean showAccountConfirmation =
            force || isAccountConfirmationEnabled() &&
                (isAccountSelectionRequired() || !userSession.isGuestLogin());

        // With no return page, the decision rests on the flags alone. With a return page, that
        // page must also allow confirmation.
        return returnToPage != null
            ? isAccountConfirmationSupported(returnToPage) && showAccountConfirmation
            : showAccountConfirmation;
    }
}
