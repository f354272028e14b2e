/* Stands in for the host application server: how a user chooses the account a job is charged to. */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;

import javax.annotation.Nullable;

public final class AccountSelectionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean accountSelectionRequired;
    private final boolean selectAccountFromListOnly;
    private final boolean selectAccountWithCodeOnly;
    private final boolean advancedAccountOptions;
    @Nullable
    private final SharedAccount autoChargedSharedAccount;
    @Nullable
    private final SharedAccount defaultSharedAccount;

    public AccountSelectionOptions(boolean accountSelectionRequired, boolean selectAccountFromListOnly,
                                   boolean selectAccountWithCodeOnly, boolean advancedAccountOptions,
                                   @Nullable SharedAccount autoChargedSharedAccount,
                                   @Nullable SharedAccount defaultSharedAccount) {
        this.accountSelectionRequired = accountSelectionRequired;
        this.selectAccountFromListOnly = selectAccountFromListOnly;
        this.selectAccountWithCodeOnly = selectAccountWithCodeOnly;
        this.advancedAccountOptions = advancedAccountOptions;
        this.autoChargedSharedAccount = autoChargedSharedAccount;
        this.defaultSharedAccount = defaultSharedAccount;
    }

    public boolean isAccountSelectionRequired() {
        return accountSelectionRequired;
    }

    public boolean isSelectAccountFromListOnly() {
        return selectAccountFromListOnly;
    }

    public boolean isSelectAccountWithCodeOnly() {
        return selectAccountWithCodeOnly;
    }

    /** Shared accounts may be picked from a list (and not only by code) by a user who picks one. */
    public boolean isSharedAccountFromListAllowed() {
        return accountSelectionRequired && !selectAccountWithCodeOnly;
    }

    public boolean hasAdvancedAccountOptions() {
        return advancedAccountOptions;
    }

    /** The shared account charged without asking, or null when the user is charged personally or chooses. */
    @Nullable
    public SharedAccount getAutoChargedSharedAccount() {
        return autoChargedSharedAccount;
    }

    @Nullable
    public SharedAccount getDefaultSharedAccount() {
        return defaultSharedAccount;
    }

    // --- konica ---
    private boolean personalAccountAllowed = true;

    /** Sets whether the user may charge the personal account (true unless set). */
    public AccountSelectionOptions withPersonalAccountAllowed(boolean allowed) {
        this.personalAccountAllowed = allowed;
        return this;
    }

    public boolean isPersonalAccountAllowed() {
        return personalAccountAllowed;
    }

    /** Shared accounts may be chosen by code (and not only from a list) by a user who picks one. */
    public boolean isSharedAccountWithCodeAllowed() {
        return accountSelectionRequired && !selectAccountFromListOnly;
    }
}
