/*
 * Prepares the scan settings page for this device family and feeds it account data.
 * showScanActionPage lets the parent controller build the page, but first turns an "error" request
 * parameter into a localized message when the caller passed none. A model-attribute method adds
 * the user's available credit, restriction flag and selected shared account details to the model
 * before every handler in this controller runs. The template path and the scan-prompt checkbox
 * flag are fixed return values. The account attribute keys match those used by
 * RicohScanInProgressController, so both pages read the same field names.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RicohController
public class RicohScanActionController extends ScanActionController {

    /**
     * Model keys read by the template; each is set only when a user is logged in.
     */
    private static final String ATTR_ACCOUNT_ID = "accountId";
    private static final String ATTR_ACCOUNT_NAME = "accountName";
    private static final String ATTR_COMMENT = "comment";
    private static final String ATTR_INVOICED = "invoiced";

    @Autowired
    public RicohScanActionController(final ExtDeviceAPI extDeviceAPI,
                                     @Ricoh final DeviceResources resources,
                                     @Ricoh final DeviceStyle style,
                                     final MessageSource messageSource,
                                     final UserSession userSession,
                                     final EventBus eventBus,
                                     final ScanSettings scanSettings,
                                     final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @Override
    public String showScanActionPage(
            final Model model,
            final Locale locale,
            final long deviceId,
            String errorMessage,
            final int page,
            final DetailedScanAction scanAction) {
        // A message passed in by the caller wins. The request parameter is checked only when
        // errorMessage is null, empty or whitespace.
        if (StringUtils.isBlank(errorMessage)) {
            // getRequestAttributes returns null when no request is bound to the current thread, so
            // the cast result is checked before use.
            ServletRequestAttributes attrs =
                    (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attrs != null) {
                String error = attrs.getRequest().getParameter("error");
                // Only this one value is recognized; a missing or different "error" parameter
                // leaves errorMessage as it was. Putting the constant first avoids a
                // NullPointerException when the parameter is absent. RicohScanCompleteController
                // redirects here with exactly this value.
                if ("cannot_detect_original_size".equals(error)) {
                    // With a null default message, an unresolvable key yields null, so the parent
                    // would then receive no message.
                    errorMessage = messageSource.getMessage("ricoh.scan.error.cannot-detect-paper-size", null, null, locale);
                }
            }
        }
        // errorMessage is a non-final parameter and is reassigned above, so the parent sees either
        // the caller's message or the one resolved here.
        return super.showScanActionPage(model, locale, deviceId, errorMessage, page, scanAction);
    }

    /**
     * Always true, so the scan-prompt checkbox is offered on every device of this family.
     */
    protected boolean isShowScanPromptCheckbox() {
        return true;
    }

    @ModelAttribute
    public void addAccountDetailsToModel(final Model model) {
        // Without a username, credit is not looked up. Only userBalance and isRestricted are set
        // (to null); the account id, name, comment and invoiced keys are not added at all.
        if (userSession.getUsername() == null) {
            // No logged-in user: balance and restriction are left null.
            model.addAttribute("userBalance", null);
            model.addAttribute("isRestricted", null);
            return;
        }

        // Fetched fresh on every request for the session's device, user and shared account; the
        // shared account id may be null, as the check below shows.
        final AvailableCreditAndBalance availableCreditAndBalance =
                extDeviceAPI.getAvailableCreditAndBalance(userSession.getDeviceId(), userSession.getUsername(),
                        userSession.getSharedAccountId());
        model.addAttribute("userBalance", availableCreditAndBalance.getAvailableCredit());
        model.addAttribute("isRestricted", availableCreditAndBalance.isRestricted());
        // The template receives the account id as a string, or null when no shared account is
        // selected.
        model.addAttribute(ATTR_ACCOUNT_ID, getUserSession().getSharedAccountId() != null ?
                getUserSession().getSharedAccountId().toString() : null);
        model.addAttribute(ATTR_ACCOUNT_NAME, userSession.getSelectedSharedAccount().map(a -> a.getAccountFullName()).orElse(null));
        // Missing account details give an empty comment and invoiced false. For example, a
        // personal-account user sees comment "" and invoiced false, never null.
        model.addAttribute(ATTR_COMMENT, getUserSession().getSelectedAccountDetails()
                .map(ChargingSettings::getComment)
                .orElse(StringUtils.EMPTY));
        model.addAttribute(ATTR_INVOICED, getUserSession().getSelectedAccountDetails()
                .map(ChargingSettings::isInvoiced)
                .orElse(false));
    }

    /**
     * Template path for the scan settings page.
     */
    protected String getPageTemplate() {
        return "ricoh/scan/scan-action";
    }

}
