/*
 * Immutable pairing of a shared account's full name and id with the permissions and limits that
 * apply to it, taken from the SharedAccount at construction.
 */
package com.brarorex.device.web.fujifilm.model;

import com.brarorex.server.lang.ext.device.SharedAccount;

import javax.annotation.Nullable;

public class AccountData
{
    private final String accountName;
    private final Long accountId;

    private final ServicePermissions permissions;
    private final ServiceLimits limits;

    public AccountData(final SharedAccount account,
                       final ServicePermissions servicePermissions,
                       final ServiceLimits serviceLimits)
    {
        this.accountName = account.getAccountFullName();
        // An account id of -1 is stored as null, so getAccountId returns null for it.
        long accountId = account.getAccountId();
        this.accountId = accountId == -1 ? null : accountId;
        this.permissions = servicePermissions;
        this.limits = serviceLimits;
    }

    public String getAccountName()
    {
        return accountName;
    }

    @Nullable
    public Long getAccountId()
    {
        return accountId;
    }

    public ServicePermissions getPermissions()
    {
        return permissions;
    }

    public ServiceLimits getLimits()
    {
        return limits;
    }
}
