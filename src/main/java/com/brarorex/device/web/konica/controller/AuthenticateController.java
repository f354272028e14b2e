/*
 * Finishes a panel login: it loads the device session, applies a pre-selected account or else the
 * auto-charged shared account, calls authenticate(), and then picks one of three outcomes. With
 * account confirmation enabled, the device-functions workflow and a non-guest login, it fills an
 * AccountConfirmationData from the current user session and renders the confirmation page. For the
 * scan workflow with the zero-balance limit on, a qualifying user gets the device-function-limit
 * page. Every other case redirects to the unlock-device path.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.konica.AccountConfirmationData;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.PrintLifecycleHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.LoginContext;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller is responsible for unlocking device panel session, after user has been authenticated
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/authenticate")
public class AuthenticateController extends AbstractController {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticateController.class);

    /**
     * Injected collaborators: extDeviceAPI formats balances for the locale, messageSource resolves
     * localized labels, and printLifecycleHelper updates the session's force checkboxes.
     */
    private final ExtDeviceAPI extDeviceAPI;
    private final MessageSource messageSource;
    private final PrintLifecycleHelper printLifecycleHelper;

    /**
     * Model key under which the limit page receives its button label.
     */
    static final String ACCOUNT_CONFIRM_BUTTON_TEXT_ATTR = "accountConfirmButtonText";

    @Autowired
    public AuthenticateController(final ExtDeviceAPI extDeviceAPI,
                                  final MessageSource messageSource,
                                  final PrintLifecycleHelper printLifecycleHelper) {
        this.extDeviceAPI = extDeviceAPI;
        this.messageSource = messageSource;
        this.printLifecycleHelper = printLifecycleHelper;
    }

    /**
     * Runs on every successful authentication for the device in the path, and returns either a
     * view name or a redirect.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String authenticate(@PathVariable final long deviceId,
                               final Model model,
                               final Locale locale,
                               @ModelAttribute final LayoutData layoutData) throws ServiceException {

        logger.debug("-- authenticate");
        DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);

        // Called with both flags false on every authentication, before any account is applied.
        printLifecycleHelper.updateForceCheckboxes(deviceSession, false, false);

        Map<String, String> preSelectAccountData = deviceSession.getPreSelectedAccountData();
        // The key's presence matters, not its value: a null value sets the account to null instead
        // of falling back to the auto-charged account.
        if (preSelectAccountData.containsKey("preSelectedAccount")) {
            String preSelAccount = preSelectAccountData.get("preSelectedAccount");
            // A non-numeric string makes Long.valueOf throw NumberFormatException.
            deviceSession.setAccount((preSelAccount == null)? null : Long.valueOf(preSelAccount));
            if (preSelectAccountData.get("accountInvoiced") != null) {
                // Boolean.valueOf yields true only for "true" in any case, so "yes" becomes false.
                deviceSession.setInvoiced(Boolean.valueOf(preSelectAccountData.get("accountInvoiced")));
            }
            if (preSelectAccountData.get("accountComment") != null) {
                deviceSession.setComment(preSelectAccountData.get("accountComment"));
            }
            // Clearing consumes the pre-selection, so a later authentication without new data
            // takes the auto-charged branch.
            deviceSession.getPreSelectedAccountData().clear();
        } else {
            // fall back to the auto-charged shared account, if any
            SharedAccount allocatedAccount = deviceSession.getAccountSelectionOptions().getAutoChargedSharedAccount();
            // With no auto-charged account the session's account is left as it was.
            if (allocatedAccount != null) {
                deviceSession.setAccount(allocatedAccount.getAccountId());
            }
        }

        deviceSession.authenticate();

        // Computed before branching because both the confirmation data and the final redirect use
        // it.
        final String workflowPath = getWorkflowPath(deviceId, deviceSession.getLoginContext());

        final DeviceSessionWorkflow deviceSessionWorkflow = deviceSession.getLoginContext().getDeviceSessionWorkflow();
        AccountConfirmationData confirmationData = new AccountConfirmationData();
        // All three conditions must hold; a guest login or a scan workflow skips confirmation even
        // when it is enabled.
        if (deviceSession.getDeviceConfig().isAccountConfirmation()
                && DeviceSessionWorkflow.DEVICE_FUNCTIONS.equals(deviceSessionWorkflow)
                && !deviceSession.isGuestAccessLogin()) {

            // show account confirmation page
            getServiceManager().withCurrentUserSession(deviceId, currentUserSession -> {
                String username = currentUserSession.getExternalUsername();
                String balance = null;

                List<String> loginMessage = currentUserSession.getLoginMessage();
                // Removes every empty string, not only the first.
                loginMessage.removeAll(Collections.singletonList(""));
                AvailableCreditAndBalance balanceInfo = currentUserSession.getUserBalance();

                if (balanceInfo.isRestricted()) {
                    // When the balance is restricted, the first remaining line is dropped because
                    // the balance gets its own field; removeFirst throws if no lines are left.
                    loginMessage.removeFirst(); // balance will be displayed under Balance
                    balance = extDeviceAPI.formatBalance(balanceInfo.getBalance(), locale);
                }
                // A null or whitespace-only account name falls back to the localized
                // personal-account label.
                String accountName = StringUtils.trimToNull(currentUserSession.getAccountName());
                if (accountName == null) {
                    accountName = messageSource.getMessage("my-personal-account", null, locale);
                }
                // Text is wrapped at 120, HTML-escaped, and only then are newlines turned into
                // <br>, so the inserted tags are not escaped.
                model.addAttribute("message", StringEscapeUtils.escapeHtml(ApiUtils.formatMultiline(loginMessage, 120)).replace("\n", "<br>"));
                model.addAttribute("messageAcct", StringEscapeUtils.escapeHtml(ApiUtils.formatMultiline(getAccountMessage(deviceId, locale), 120)).replace("\n", "<br>"));
                // For example, a balance of 5.00 with available credit 0 adds the other-device
                // warning; a balance of 0 does not.
                if ((balanceInfo.getAvailableCredit() == 0) && (balanceInfo.getBalance() > 0)) {
                    model.addAttribute("userWarning", Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "user-active-on-other-device-warning"));
                }
                confirmationData.setData(
                        username,
                        accountName,
                        balance,
                        balanceInfo.isUnrestricted(),
                        workflowPath,
                        messageSource.getMessage("account-confirmation-access-approved", null, locale),
                        getAccountConfirmMessage(locale));
            });
            logger.debug("-- account confirmation");
            // Back from the confirmation page leads to account selection.
            layoutData.setBackTarget(AccountSelectionController.PAGE_URI);
            return setupAccountConfirmationPage(deviceId, model, layoutData, confirmationData);
        }

        if (DeviceSessionWorkflow.SCAN.equals(deviceSessionWorkflow)) {
            // Off unless the device config sets it.
            boolean limitDeviceFunctionOnZeroBalance = deviceSession.getDeviceConfigBoolean(
                    "ext-device.konica-minolta.limit-device-function.zero-balance", false);

            UserSession userSession = deviceSession.getCurrentPanelUserSession();
            AvailableCreditAndBalance creditAndBalance = userSession.getUserBalance();
            // All five must hold; a restricted balance of exactly 0 counts as exhausted, and an
            // untracked or zero-cost scan is never limited.
            if (limitDeviceFunctionOnZeroBalance &&
                    userSession.getUserBalance().isRestricted() &&
                    userSession.getUserBalance().isBalanceLessThenOrEqualZero() &&
                    userSession.isTracking(JobType.SCAN) &&
                    userSession.hasJobCost(JobType.SCAN)) {

                logger.debug("limiting integrated scanning device functionality");
                model.addAttribute("username", userSession.getExternalUsername());
                model.addAttribute("titleKey", "scan.header.title");
                model.addAttribute("account", StringUtils.trimToNull(userSession.getAccountName()));
                model.addAttribute("balance", extDeviceAPI.formatBalance(creditAndBalance.getBalance(), locale));
                // The limit page's button sends a GET to the home controller instead of unlocking
                // the device.
                model.addAttribute("target", getUriFactory().getHomeControllerPath(deviceId));
                model.addAttribute("method", "GET");
                model.addAttribute(ACCOUNT_CONFIRM_BUTTON_TEXT_ATTR, getAccountConfirmMessage(locale));

                String message = messageSource.getMessage("integrated-scanning-disabled.insufficient-fund", null, locale);
                model.addAttribute("message", message);
                return "konica/deviceFunctionLimit";
            }
        }

        logger.debug("-- unlock device");
        // Reached when no page was rendered, including the scan workflow when the limit does not
        // apply.
        return "redirect:" + workflowPath;
    }

    private String getWorkflowPath(final long deviceId, final LoginContext loginContext) {
        // Throws NullPointerException when the login context has no workflow, even though the
        // returned path does not depend on it.
        Objects.requireNonNull(loginContext.getDeviceSessionWorkflow());
        return getUriFactory().getUnlockDeviceControllerPath(deviceId);
    }

    private List<String> getAccountMessage(long deviceId, Locale locale) throws ServiceException {
        List<String> lines = new LinkedList<>();
        lines.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "general-operating-instructions.v2"));
        // trimToEmpty turns missing instructions into "", which the next line removes, so the list
        // may hold only the general instructions.
        lines.add(StringUtils.trimToEmpty(getDeviceSession(deviceId).getDeviceConfig().getLoginInstructions()));
        lines.removeAll(Collections.singletonList(""));
        return lines;
    }

    /**
     * Protected so subclasses can supply a different button label; shared by the confirmation and
     * limit pages.
     */
    protected String getAccountConfirmMessage(Locale locale) {
        return messageSource.getMessage("device.web.access-device", null, locale);
    }
}
