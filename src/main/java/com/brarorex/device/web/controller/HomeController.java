/*
 * Builds the device home page for the logged-in user, or redirects away when the session has the
 * home button disabled. showHomePage works out the scan, release and auto-release inputs, and
 * calculateModel fills the model with welcome messages, the release result, held-job counts and,
 * for an auto-charged account, its balance. Subclasses shape the page by overriding the protected
 * hooks: the template, the redirect target, the auto-release count, whether integrated scanning is
 * allowed and the model contents. The shared UserSession supplies the username and flags, and
 * calculateModel clears its print-release selections whenever release is enabled.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Home section of the web UI
 */
public abstract class HomeController extends DeviceController {

    /**
     * The mapping URI for the home page.
     */
    public static final String HOME_MAPPING_URI = "/{deviceId}/home";

    // Home page model attributes
    private static final String HELD_PAGES_COUNT_ATTR = "heldPages";
    /**
     * Model attribute names the home template reads; the private ones are set only in
     * calculateModel.
     */
    private static final String HELD_JOBS_COUNT_ATTR = "heldJobs";
    private static final String SCAN_ENABLED_ATTR = "scanEnabled";
    private static final String RELEASE_ENABLED_ATTR = "releaseEnabled";
    private static final String AUTO_RELEASED_JOBS_ATTR = "autoReleasedJobs";
    private static final String WELCOME_MESSAGES_ATTR = "welcomeMessages";
    private static final String SHOW_BALANCE_HOME_SCREEN_ATTR = "showBalance";
    private static final String IS_AUTO_CHARGE_TO_USER_ACCOUNT_ATTR = "isAutoChargeAccount";
    /**
     * Protected so subclasses can add these attributes.
     */
    protected static final String CUSTOM_SERVICE_ATTR = "customServices";
    protected static final String IS_COLUMN_LAYOUT_ATTR = "isColumnLayout";

    /**
     * Used only when release is enabled, to fetch the held-job summary.
     */
    protected ExtDeviceReleaseAPI extDeviceReleaseAPI;

    /**
     * @param extDeviceAPI        - API to external functions.
     * @param extDeviceReleaseAPI - API to integrated print functions
     * @param resources           - the string resources
     * @param style               - the style elements to place on the page
     * @param messageSource       - Common message source
     * @param userSession         - the session representing a single user.
     * @param eventBus            - central event bus for posting events
     * @param resourceConfig      - the resource configuration
     */
    protected HomeController(final ExtDeviceAPI extDeviceAPI,
                             final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                             final DeviceResources resources,
                             final DeviceStyle style,
                             final MessageSource messageSource,
                             final UserSession userSession,
                             final EventBus eventBus,
                             final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    }

    /**
     * Gives releaseResponse a null default, so the home page renders without a release result
     * unless the request supplies one.
     */
    @Nullable
    @ModelAttribute("releaseResponse")
    public JobReleaseResponse defaultReleaseResponse() {
        return null;
    }

    /**
     * Transactional so that all the device API lookups made while building the model run in one
     * transaction.
     */
    @GetMapping(path = HOME_MAPPING_URI)
    @Transactional
    public String showHomePage(final Locale locale,
                               final Model model,
                               @PathVariable("deviceId") @DeviceId final long deviceId,
                               @RequestParam(name = "auto-released-jobs", required = false) @Nullable final Integer autoReleasedJobs,
                               @ModelAttribute("releaseResponse") @Nullable final JobReleaseResponse releaseResponse) {

        // When the home button is off, none of the model is built and only the redirect is
        // returned.
        if (userSession.isHomeButtonEnabled()) {
            // requireNonNull throws if the session has no username, so this page needs a logged-in
            // user.
            boolean scanningEnabled = isScanningEnabled(deviceId, Objects.requireNonNull(userSession.getUsername()));

            // Optional.orElse evaluates its argument eagerly, so getAutoReleaseJobCount runs even
            // when the query parameter is present; with ?auto-released-jobs=3 the count is 3, and
            // with no parameter the default hook gives 0.
            calculateModel(deviceId, model, locale,
                    Optional.ofNullable(autoReleasedJobs).orElse(getAutoReleaseJobCount(deviceId)),
                    scanningEnabled, extDeviceAPI.isPrintReleaseEnabled(deviceId),
                    releaseResponse);

            // The view name comes from a hook so subclasses can render a different template with
            // the same model.
            return getPageTemplate();
        } else {
            return "redirect:" + getHomeDisabledRedirect(deviceId);
        }
    }

    /**
     * Allows subclasses to disable integrated scanning on the home page.
     */
    protected boolean reconfigureIntegratedScanning() {
        // Scanning is shown only when this hook returns true and the device also reports
        // integrated scan actions for the user.
        return true;
    }

    private boolean isScanningEnabled(final long deviceId, final String username) {
        return reconfigureIntegratedScanning() && extDeviceAPI.hasIntegratedScanActions(deviceId, username, true);
    }

    /**
     * Returns a relative view target, so "redirect:unlock" is resolved against the current request
     * path.
     */
    protected String getHomeDisabledRedirect(final long deviceId) {
        return "unlock";
    }

    protected String getPageTemplate() {
        return DeviceTemplatePage.HOME.page;
    }

    /**
     * Returns job count of automatically released print jobs. 0 by default
     *
     * @param deviceId the current device id
     * @return the number of released print jobs. 0 by default
     */
    protected int getAutoReleaseJobCount(final long deviceId) {
        return 0;
    }

    /**
     * Every attribute the template needs is set on each call; held counts fall back to 0 when
     * release is off, so the template never finds them missing.
     */
    protected void calculateModel(final long deviceId,
                                  final Model model,
                                  final Locale locale,
                                  final int autoReleasedJobs,
                                  final boolean scanningEnabled,
                                  final boolean releaseEnabled,
                                  @Nullable final JobReleaseResponse releaseResponse) {

        // Keeps a value a subclass has already put in the model and falls back to a single-column
        // layout only if none is set.
        if (!model.containsAttribute(IS_COLUMN_LAYOUT_ATTR)) {
            model.addAttribute(IS_COLUMN_LAYOUT_ATTR, false);
        }

        model.addAttribute(WELCOME_MESSAGES_ATTR, style.getWelcomeMessages(userSession));

        // Release summary
        model.addAttribute(AUTO_RELEASED_JOBS_ATTR, autoReleasedJobs);

        // The release result attributes exist only after a release, so the template must test for
        // them before use.
        if (releaseResponse != null) {
            model.addAttribute("releaseResponseStatus", releaseResponse.status.name());
            model.addAttribute("releasedJobs", releaseResponse.jobsReleased);
            model.addAttribute("requestedJobs", releaseResponse.jobsReleased);
            model.addAttribute("releaseResponseMessage", getReleaseResultMessage(releaseResponse, locale));
        }

        model.addAttribute(RELEASE_ENABLED_ATTR, releaseEnabled);

        // The held-job summary is fetched only when release is enabled, which avoids a release API
        // call on devices without it.
        if (releaseEnabled) {
            final String username = userSession.getUsername();
            final HeldPrintJobsSummary heldPrintJobsSummary =
                    extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, username);
            model.addAttribute(HELD_JOBS_COUNT_ATTR, heldPrintJobsSummary.getJobCount());
            model.addAttribute(HELD_PAGES_COUNT_ATTR, heldPrintJobsSummary.getTotalPages());
            // Returning home drops the job selections and the forced grayscale and duplex choices,
            // so the release page starts fresh next time.
            resetPrintReleasePageStatusInUserSession(); // Reset print release page status on return
        } else {
            model.addAttribute(HELD_JOBS_COUNT_ATTR, 0);
            model.addAttribute(HELD_PAGES_COUNT_ATTR, 0);
        }

        model.addAttribute(SCAN_ENABLED_ATTR, scanningEnabled);

        // The balance is shown only when this device setting is on and the charge goes to an
        // account chosen automatically.
        final boolean displayBalance = getDeviceConfigBoolean(deviceId, "system.home-screen.show-balance");
        final boolean isAccountSelectionRequired = isAccountSelectionRequired();
        model.addAttribute(SHOW_BALANCE_HOME_SCREEN_ATTR, displayBalance);
        model.addAttribute(IS_AUTO_CHARGE_TO_USER_ACCOUNT_ATTR, !isAccountSelectionRequired);

        // Show the balance of the automatically charged account
        if (!isAccountSelectionRequired && displayBalance) {
            // Runs only when no account choice is needed, so an allocated account is expected
            // here; requireNonNull throws if there is none.
            final SharedAccount allocatedAccount = autoSelectAllocatedAccount();
            final long accountId = Objects.requireNonNull(allocatedAccount).getAccountId();
            final AvailableCreditAndBalance creditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(deviceId,
                    userSession.getUsername(), (accountId != -1) ? accountId : null);
            final double balance = creditAndBalance.getBalance();
            final boolean unrestricted = creditAndBalance.isUnrestricted();
            model.addAttribute("unrestricted", unrestricted);
            model.addAttribute("account", allocatedAccount);
            // The balance is formatted for the request locale before it reaches the template.
            model.addAttribute("balance", getFormattedBalance(balance, locale));
        }
    }


    /**
     * Clears the three print-release choices the session holds between visits to the release page.
     */
    private void resetPrintReleasePageStatusInUserSession() {
        userSession.setSelectedPrintJobs(Collections.emptyList());
        userSession.setForceGrayscaleChecked(false);
        userSession.setForceDuplexChecked(false);
    }
}
