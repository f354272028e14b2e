/*
 * Holds a user's identity, optional contact and account details, and service permissions and
 * limits for the device web pages. The device-side user ID is derived from the name once, in the
 * constructor. The other details are filled in afterwards through setters that return this, so
 * calls can be chained.
 */
package com.brarorex.device.web.fujixerox.model;

import com.google.common.hash.Hashing;
import com.brarorex.server.lang.ext.device.SharedAccount;

import javax.annotation.Nullable;

public class UserPrincipal {

  /**
   * Inclusive bounds on the character codes, 32 to 126, that a name may use and still serve as its
   * own user ID. FX_MAX_USERNAME_LENGTH caps that name's length.
   */
  private static final int MIN_USER_ID_CHAR_RANGE = 32;
  private static final int MAX_USER_ID_CHAR_RANGE = 126;
  private static final int FX_MAX_USERNAME_LENGTH = 32;

  private final String userName;
  private final String userId;
  private String emailAddress;
  private String homeDirectory;
  private String accountName;
  private Long accountId;

  private final ServicePermissions permissions;
  private final ServiceLimits limits;

  public UserPrincipal(String userName, ServicePermissions permissions, ServiceLimits limits) {
    this.userName = userName;
    this.permissions = permissions;
    this.limits = limits;
    // The name becomes the ID as it stands only if every char is in range and there are at most 32
    // chars. Otherwise the ID is the MD5 of its UTF-16 chars as 32 lowercase hex digits, so a
    // 40-char name, or one containing 'é' (code 233), is hashed. userName must not be null.
    if (userName.chars().allMatch(c -> c >= MIN_USER_ID_CHAR_RANGE && c <= MAX_USER_ID_CHAR_RANGE)
        && userName.length() <= FX_MAX_USERNAME_LENGTH) {
      this.userId = userName;
    } else {
      this.userId = Hashing.md5().hashUnencodedChars(userName).toString();
    }
  }

  public String getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  @Nullable
  public String getEmailAddress() {
    return emailAddress;
  }

  public UserPrincipal setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }

  @Nullable
  public String getHomeDirectory() {
    return homeDirectory;
  }

  public UserPrincipal setHomeDirectory(String homeDirectory) {
    // Forward slashes become backslashes, so "a/b/c" is stored as "a\b\c"; a null value stays
    // null.
    this.homeDirectory = homeDirectory != null ? homeDirectory.replace('/', '\\') : null;
    return this;
  }

  @Nullable
  public String getAccountName() {
    return accountName;
  }

  @Nullable
  public Long getAccountId() {
    return accountId;
  }

  public UserPrincipal setSharedAccount(SharedAccount account) {
    this.accountName = account.getAccountFullName();
    long accountId = account.getAccountId();
    // An account ID of -1 is stored as null, so getAccountId reports no ID rather than -1.
    if (accountId == -1) {
      this.accountId = null;
    } else {
      this.accountId = accountId;
    }
    return this;
  }

  public ServicePermissions getPermissions() {
    return permissions;
  }

  public ServiceLimits getLimits() {
    return limits;
  }
}
