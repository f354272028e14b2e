/*
 * Holds an account ID, a comment and an invoiced flag, each fixed at construction, and bases
 * equality and hashing on all three fields. The package-private constructor duplicates another
 * instance field by field.
 */
package com.brarorex.device.web.sharposan2.session;

import biz.papercut.pcng.util.ObjectUtils;

import java.util.Objects;

import javax.annotation.Nullable;

public class PapercutAccountDetails {

  private final Long accountId;
  private final String comment;
  private final boolean invoiced;

  public PapercutAccountDetails(
      @Nullable final Long accountId, @Nullable final String comment, final boolean invoiced) {
    this.accountId = accountId;
    this.comment = comment;
    this.invoiced = invoiced;
  }

  /**
   * The Long and String references are shared with the other instance, which is harmless because
   * both types are immutable.
   */
  PapercutAccountDetails(final PapercutAccountDetails other) {
    this.accountId = other.accountId;
    this.comment = other.comment;
    this.invoiced = other.invoiced;
  }

  @Nullable
  public Long getAccountId() {
    return accountId;
  }

  @Nullable
  public String getComment() {
    return comment;
  }

  public boolean isInvoiced() {
    return invoiced;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    // Comparing exact runtime classes instead of using instanceof means a subclass instance never
    // equals a base instance, which keeps equals symmetric.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    PapercutAccountDetails that = (PapercutAccountDetails) object;
    return Objects.equals(accountId, that.accountId)
        && invoiced == that.invoiced
        && Objects.equals(comment, that.comment);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects produce equal hash
    // codes.
    return Objects.hash(accountId, comment, invoiced);
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("accountId", accountId)
        .append("comment", comment)
        .append("isInvoiced", invoiced)
        .toString();
  }
}
