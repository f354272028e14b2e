/*
 * Defines the per-user state kept for one device session. It covers identity (device id, username,
 * full name), the accounts used for charging, selected print and scan jobs, UI flags, pages to
 * return to, and free string attributes. Account choice has two stages: a pre-selection made from
 * a bare account, and selected details that replace it. Sessions can be copied as a whole with
 * deepCopy or deepCopyFrom.
 */
package com.brarorex.device.web.session;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public interface UserSession extends Serializable {

    long getDeviceId();

    void setDeviceId(final long deviceId);

    @Nullable
    String getUsername();

    void setUsername(final String username);

    @Nullable
    String getFullName();

    void setFullName(@Nullable final String fullName);

    @Nullable
    String getDisplayName();

    /**
     * In UserSessionImpl this is the account inside the selected details, and it is empty when
     * there are no details or their account is null.
     */
    Optional<SharedAccount> getSelectedSharedAccount();

    @Nullable
    SharedAccount getPersonalAccount();

    void setPersonalAccount(@Nullable SharedAccount value);

    @Nullable
    SharedAccount getDefaultSharedAccount();

    void setDefaultSharedAccount(@Nullable SharedAccount value);

    /**
     * UserSessionImpl returns null both when nothing is selected and when the selected account id
     * is -1.
     */
    @Nullable
    Long getSharedAccountId();

    /**
     * Sets the selected account details and clears pre-selected values.
     * @param accountDetails the account details to set.
     */
    void setSelectedAccountDetails(ChargingSettings accountDetails);

    /**
     * Empty until setSelectedAccountDetails is called with a non-null value.
     */
    Optional<ChargingSettings> getSelectedAccountDetails();

    /**
     * Warning: This value is cleared when the selected account details are set.
     *
     * @return The optional pre-selected account details.
     */
    Optional<ChargingSettings> getPreSelectedAccountDetails();

    /**
     * Set the pre selected {@link SharedAccount}.
     *
     * @param selectedSharedAccount An account to be preselected or null.
     */
    void setPreSelectedAccountDetails(@Nullable final SharedAccount selectedSharedAccount);

    /**
     * Same rule as getSharedAccountId, applied to the pre-selected details.
     */
    @Nullable
    Long getPreSelectedAccountId();

    boolean isReleaseAllEnabled();

    void setReleaseAllEnabled(final boolean value);

    boolean isHomeButtonEnabled();

    void setHomeButtonEnabled(final boolean value);

    Optional<CommonScanJob<? extends Serializable>> getScanJob();

    <J extends CommonScanJob<?>> void  setScanJob(@Nullable J scanJob);

    Set<String> getSelectedPrintJobs();

    void setSelectedPrintJobs(final Collection<String> jobIds);

    void removeSelectedPrintJobs(final Collection<String> jobIds);

    Set<String> getPrintJobsWithoutAccount();

    void setPrintJobsWithoutAccount(final Collection<String> jobIds);

    void removePrintJobsWithoutAccount(final Collection<String> jobIds);

    boolean isGuestLogin();

    void setGuestLogin(boolean value);

    Optional<String> getReturnToAfterUnlock();

    void setReturnToAfterUnlock(@Nullable final String value);

    Optional<String> getReturnToAfterError();

    void setReturnToAfterError(@Nullable final String value);

    /**
     * UserSessionImpl returns a new plain instance, not a session-scoped bean.
     */
    UserSession deepCopy();

    void deepCopyFrom(final UserSession source);

    boolean isForceGrayscaleChecked();

    void setForceGrayscaleChecked(final boolean forceGrayscaleFlag);

    boolean isForceDuplexChecked();

    void setForceDuplexChecked(final boolean forceDuplexCheckedFlag);

    /**
     * UserSessionImpl treats any non-blank username as authenticated, whatever the guest flag
     * says.
     */
    boolean isAuthenticated();

    @Nullable
    String getAttribute(final String key);

    void setAttribute(final String key, final String value);

    /**
     * UserSessionImpl returns its live map, so changes made to the result change the session.
     */
    HashMap<String, String> getAttributes();

}
