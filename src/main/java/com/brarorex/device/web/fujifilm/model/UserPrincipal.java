/*
 * Describes the signed-in user: name, a derived user id, an optional email and home directory, a
 * shared account, and the user's permissions and limits. The id is fixed at construction. The
 * optional fields are set afterwards through setters that return this, so the calls can be
 * chained.
 */
package com.brarorex.device.web.fujifilm.model;

import com.google.common.hash.Hashing;
import com.brarorex.server.lang.ext.device.SharedAccount;

import javax.annotation.Nullable;

public class UserPrincipal
{
    private static final int MIN_USER_ID_CHAR_RANGE = 32;
    private static final int MAX_USER_ID_CHAR_RANGE = 126;
    /**
     * An MD5 hex digest is also 32 characters long, so a hashed id stays within this length.
     */
    private static final int FB_MAX_USERNAME_LENGTH = 32;

    private final String userName;
    private final String userId;

    private String emailAddress;
    private String homeDirectory;

    private String accountName;
    private Long accountId;

    private final ServicePermissions permissions;
    private final ServiceLimits limits;

    public UserPrincipal(final String userName,
                         final ServicePermissions permissions,
                         final ServiceLimits limits)
    {
        // userName must not be null, because chars() below dereferences it.
        this.userName = userName;
        this.permissions = permissions;
        this.limits = limits;

        // Use the user name as ID only if it is short printable ASCII, otherwise its MD5 hash
        if (userName.chars().allMatch(c -> c >= MIN_USER_ID_CHAR_RANGE && c <= MAX_USER_ID_CHAR_RANGE)
            && userName.length() <= FB_MAX_USERNAME_LENGTH)
        {
            this.userId = userName;
        }
        else
        {
            // Example: "alice" is used as is, while "José" or a 33-character name becomes the
            // 32-character hex MD5 of its UTF-16 chars.
            this.userId = Hashing.md5()
                .hashUnencodedChars(userName)
                .toString();
        }
    }


    public String getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    @Nullable
    public String getEmailAddress()
    {
        return emailAddress;
    }

    public UserPrincipal setEmailAddress(final String emailAddress)
    {
        this.emailAddress = emailAddress;
        return this;
    }

    @Nullable
    public String getHomeDirectory()
    {
        return homeDirectory;
    }

    /**
     * Example: "/home/alice" is stored as "\home\alice", and null stays null.
     */
    public UserPrincipal setHomeDirectory(final String homeDirectory)
    {
        // use Windows-style path separators
        this.homeDirectory = homeDirectory != null ? homeDirectory.replace('/','\\') : null;

        return this;
    }

    @Nullable
    public String getAccountName()
    {
        return accountName;
    }

    @Nullable
    public Long getAccountId()
    {
        return accountId;
    }

    public UserPrincipal setSharedAccount(final SharedAccount account)
    {
        this.accountName = account.getAccountFullName();
        long accountId = account.getAccountId();
        // As in AccountData, an id of -1 is stored as null.
        this.accountId = accountId == -1 ? null : accountId;

        return this;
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
