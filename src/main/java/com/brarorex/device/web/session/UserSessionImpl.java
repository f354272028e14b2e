/*
 * Session-scoped Spring bean holding one user's device state. It is proxied through its
 * interfaces, so singleton beans such as the security interceptor reach the current HTTP session's
 * instance. Getters wrap nullable fields in Optional and return job-id sets as read-only views.
 * destroy runs when the bean is torn down and resets every field. deepCopy and deepCopyFrom copy
 * field by field into fresh collections, and they turn the source's selected account into a
 * pre-selection on the target.
 */
package com.brarorex.device.web.session;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.server.lang.ext.device.SharedAccount;

import jakarta.annotation.PreDestroy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.INTERFACES)
public class UserSessionImpl implements UserSession {

    private static final long serialVersionUID = 1L;
    private long deviceId;
    @Nullable
    private String username;
    @Nullable
    private String fullName;
    @Nullable
    private ChargingSettings preSelectedAccountDetails;
    @Nullable
    private ChargingSettings selectedAccountDetails;
    private boolean releaseAllEnabled;
    @Nullable
    private SharedAccount personalAccount;
    @Nullable
    private SharedAccount defaultSharedAccount;
    private boolean homeButtonEnabled;
    @Nullable
    private CommonScanJob<? extends Serializable> scanJob;
    /**
     * Owned by this session: emptied in destroy and replaced with a new set in deepCopyInternal.
     */
    private Set<String> selectedPrintJobs = new HashSet<>();
    private Set<String> printJobsWithoutAccount = new HashSet<>();
    private boolean guestLogin;
    @Nullable
    private String returnToAfterUnlock;
    private String returnToAfterError;
    private boolean forceGrayscaleChecked;
    private boolean forceDuplexChecked;
    /**
     * Free-form string values; deepCopyInternal swaps in a new map.
     */
    @Nullable
    private HashMap<String, String> attributes = new HashMap<>();

    /**
     * Called by Spring when the session-scoped bean is destroyed; the collections are cleared in
     * place rather than replaced.
     */
    @PreDestroy
    public void destroy() {
        deviceId = 0;
        username = null;
        fullName = null;
        preSelectedAccountDetails = null;
        selectedAccountDetails = null;
        personalAccount = null;
        defaultSharedAccount = null;
        releaseAllEnabled = false;
        homeButtonEnabled = false;
        scanJob = null;
        selectedPrintJobs.clear();
        printJobsWithoutAccount.clear();
        guestLogin = false;
        returnToAfterUnlock = null;
        returnToAfterError = null;
        forceDuplexChecked = false;
        forceGrayscaleChecked = false;
        attributes.clear();
    }

    @Override
    public final void setDeviceId(final long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public final long getDeviceId() {
        return deviceId;
    }

    /**
     * The users username.
     *
     * @return The currently logged in username.
     */
    @Override
    @Nullable
    public final String getUsername() {
        return username;
    }

    @Override
    public final void setUsername(final String username) {
        this.username = username;
    }

    @Nullable
    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(@Nullable final String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the username when the full name is null, empty or whitespace, and that
        // username may itself be null. For example, full name "  " and username "user1" give
        // "user1".
        return StringUtils.isBlank(getFullName()) ? getUsername() : getFullName();
    }

    @Override
    public Optional<SharedAccount> getSelectedSharedAccount() {
        return getSelectedAccountDetails().map(ChargingSettings::getSharedAccount);
    }

    @Override
    public void setSelectedAccountDetails(final ChargingSettings accountDetails) {
        this.selectedAccountDetails = accountDetails;
        // A pre-selection is discarded once a real selection is made, so
        // getPreSelectedAccountDetails is empty afterwards even if the new details are null.
        this.preSelectedAccountDetails = null;
    }

    @Override
    public Optional<ChargingSettings> getSelectedAccountDetails() {
        return Optional.ofNullable(selectedAccountDetails);
    }

    @Override
    public Optional<ChargingSettings> getPreSelectedAccountDetails() {
        return Optional.ofNullable(preSelectedAccountDetails);
    }

    @Override
    public void setPreSelectedAccountDetails(@Nullable final SharedAccount selectedSharedAccount) {
        // Always creates new details, even for a null account, so the pre-selection becomes
        // present with a null account, null comment and null invoiced.
        this.preSelectedAccountDetails = new ChargingSettings(selectedSharedAccount);
    }

    @Nullable
    @Override
    public Long getPreSelectedAccountId() {
        // An id of -1 becomes null, just like a missing pre-selection or account. For example, 42
        // gives 42 and -1 gives null.
        return getPreSelectedAccountDetails()
                .map(ChargingSettings::getSharedAccount)
                .map(SharedAccount::getAccountId)
                .filter(id -> id != -1)
                .orElse(null);
    }

    @Nullable
    @Override
    public SharedAccount getPersonalAccount() {
        return personalAccount;
    }

    @Override
    public void setPersonalAccount(@Nullable SharedAccount personalAccount) {
        this.personalAccount = personalAccount;
    }

    @Nullable
    @Override
    public SharedAccount getDefaultSharedAccount() {
        return defaultSharedAccount;
    }

    @Override
    public void setDefaultSharedAccount(@Nullable SharedAccount defaultSharedAccount) {
        this.defaultSharedAccount = defaultSharedAccount;
    }

    /**
     * Gets the selected shared account id, null if the account id is -1 which special cases to the personal account.
     *
     * @return The selected shared account id, or null if there is none or it is -1.
     */
    @Nullable
    @Override
    public Long getSharedAccountId() {
        // Selected details with a null account map to empty, so that case also yields null.
        return getSelectedSharedAccount().map(SharedAccount::getAccountId).filter(id -> id != -1).orElse(null);
    }

    @Override
    public boolean isReleaseAllEnabled() {
        return releaseAllEnabled;
    }

    @Override
    public void setReleaseAllEnabled(final boolean releaseAllEnabled) {
        this.releaseAllEnabled = releaseAllEnabled;
    }

    @Override
    public boolean isHomeButtonEnabled() {
        return homeButtonEnabled;
    }

    @Override
    public void setHomeButtonEnabled(final boolean homeButtonEnabled) {
        this.homeButtonEnabled = homeButtonEnabled;
    }

    @Override
    public Optional<CommonScanJob<? extends Serializable>> getScanJob() {
        return Optional.ofNullable(scanJob);
    }

    @Override
    public <J extends CommonScanJob<?>> void  setScanJob(@Nullable final J scanJob) {
        this.scanJob = scanJob;
    }

    @Override
    public Set<String> getSelectedPrintJobs() {
        // A read-only view of the live set, so it reflects later changes.
        return Collections.unmodifiableSet(selectedPrintJobs);
    }

    @Override
    public void setSelectedPrintJobs(final Collection<String> jobIds) {
        // Clearing comes first, so the argument must be a separate collection: passing the view
        // from getSelectedPrintJobs leaves the set empty.
        this.selectedPrintJobs.clear();
        this.selectedPrintJobs.addAll(jobIds);
    }

    @Override
    public void removeSelectedPrintJobs(final Collection<String> jobIds) {
        // Ids that are not present are ignored.
        this.selectedPrintJobs.removeAll(jobIds);
    }

    @Override
    public Set<String> getPrintJobsWithoutAccount() {
        return Collections.unmodifiableSet(printJobsWithoutAccount);
    }

    @Override
    public void setPrintJobsWithoutAccount(final Collection<String> jobIds) {
        // Same clear-then-add order as setSelectedPrintJobs, with the same need for a separate
        // argument collection.
        this.printJobsWithoutAccount.clear();
        this.printJobsWithoutAccount.addAll(jobIds);
    }

    @Override
    public void removePrintJobsWithoutAccount(final Collection<String> jobIds) {
        this.printJobsWithoutAccount.removeAll(jobIds);
    }

    @Override
    public boolean isGuestLogin() {
        return guestLogin;
    }

    @Override
    public void setGuestLogin(boolean guestLogin) {
        this.guestLogin = guestLogin;
    }

    @Override
    public Optional<String> getReturnToAfterUnlock() {
        return Optional.ofNullable(returnToAfterUnlock);
    }

    /**
     * @param returnToAfterUnlock Alternative page to return after unlocking
     */
    @Override
    public void setReturnToAfterUnlock(@Nullable final String returnToAfterUnlock) {
        this.returnToAfterUnlock = returnToAfterUnlock;
    }

    @Override
    public Optional<String> getReturnToAfterError() {
        return Optional.ofNullable(returnToAfterError);
    }

    /**
     * Set the url to return to after some kind of error has occurred.
     *
     * @param returnToAfterError Alternative page to return to after an error.
     */
    @Override
    public void setReturnToAfterError(@Nullable final String returnToAfterError) {
        this.returnToAfterError = returnToAfterError;
    }

    @Override
    public void deepCopyFrom(final UserSession source) {
        deepCopyInternal(source);
    }

    @Override
    public boolean isForceGrayscaleChecked() {
        return forceGrayscaleChecked;
    }

    @Override
    public void setForceGrayscaleChecked(final boolean forceGrayscaleChecked) {
        this.forceGrayscaleChecked = forceGrayscaleChecked;
    }

    @Override
    public boolean isForceDuplexChecked() {
        return forceDuplexChecked;
    }

    @Override
    public void setForceDuplexChecked(final boolean forceDuplexChecked) {
        this.forceDuplexChecked = forceDuplexChecked;
    }

    /**
     * If the session has been authenticated.
     */
    @Override
    public boolean isAuthenticated() {
        // A non-blank username is the only test; a guest login with no username counts as
        // unauthenticated.
        return StringUtils.isNotBlank(getUsername());
    }

    @Nullable
    @Override
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Returns a deep copy of this class.
     *
     * @return UserSession that has been deep copied.
     */
    @Override
    public UserSession deepCopy() {
        // Built with new, so the copy lives outside Spring's session scope and is not destroyed
        // with the session.
        final UserSessionImpl copy = new UserSessionImpl();
        copy.deepCopyInternal(this);
        return copy;
    }

    /**
     * Copies the values of the source userSession to itself.
     *
     * @param source - SessionUser to copy values from.
     */
    private void deepCopyInternal(final UserSession source) {
        this.deviceId = source.getDeviceId();
        this.username = source.getUsername();
        this.fullName = source.getFullName();
        this.releaseAllEnabled = source.isReleaseAllEnabled();
        // The ChargingSettings and SharedAccount references are shared with the source, so later
        // changes to the comment or invoiced flag are seen by both.
        this.selectedAccountDetails = source.getSelectedAccountDetails().orElse(null);
        this.personalAccount = (source.getPersonalAccount());
        this.defaultSharedAccount = (source.getDefaultSharedAccount());
        this.homeButtonEnabled = source.isHomeButtonEnabled();

        // Fresh sets, so job-id changes on either session do not reach the other.
        this.selectedPrintJobs = new HashSet<>(source.getSelectedPrintJobs());
        this.printJobsWithoutAccount = new HashSet<>(source.getPrintJobsWithoutAccount());
        this.guestLogin = source.isGuestLogin();
        this.returnToAfterUnlock = source.getReturnToAfterUnlock().orElse(null);
        this.returnToAfterError = source.getReturnToAfterError().orElse(null);

        this.forceDuplexChecked = source.isForceDuplexChecked();
        this.forceGrayscaleChecked = source.isForceGrayscaleChecked();
        // Entries are copied into a fresh map; the string keys and values themselves are shared.
        this.attributes = new HashMap<>();
        for (String key : source.getAttributes().keySet()) {
            this.attributes.put(key, source.getAttributes().get(key));
        }

        // Assigned only when the source has a scan job; otherwise a deepCopyFrom target keeps its
        // current one.
        source.getScanJob().ifPresent(this::setScanJob);
        // Runs after the selected details are copied, and setPreSelectedAccountDetails does not
        // clear them, so the target ends with both. If the source has no selected account, the
        // target's existing pre-selection stays.
        source.getSelectedSharedAccount().ifPresent(this::setPreSelectedAccountDetails);
    }

    @Override
    public String toString() {
        // Only the device id, username and full name are printed; hashCode is the identity hash,
        // because it is not overridden.
        return "UserSession@" + hashCode() + "{" +
                "deviceId=" + this.deviceId +
                ", username=" + this.username +
                ", fullName=" + this.fullName +
                 "}";
    }
}
