/* Stands in for the host application server: a shared account (or, with id -1, the user's personal account). */
package com.brarorex.server.lang.ext.device;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import java.io.Serializable;

import javax.annotation.Nullable;

public class SharedAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long accountId;
    private final String parentAccountName;
    @Nullable
    private final String subAccountName;
    @Nullable
    private final String parentCode;
    @Nullable
    private final String subCode;
    @Nullable
    private final AccountInvoiceOption invoiceOption;
    @Nullable
    private final AccountCommentOption commentOption;
    /** The id of the parent account of a sub-account; null for a top-level account. */
    @Nullable
    private final Long parentAccountId;
    private final boolean enabled;
    private final int subAccountCount;

    public SharedAccount(long accountId, String parentAccountName, @Nullable String subAccountName,
                         @Nullable String parentCode, @Nullable String subCode,
                         @Nullable AccountInvoiceOption invoiceOption, @Nullable AccountCommentOption commentOption,
                         @Nullable Long parentAccountId, boolean enabled, int subAccountCount) {
        this.accountId = accountId;
        this.parentAccountName = parentAccountName;
        this.subAccountName = subAccountName;
        this.parentCode = parentCode;
        this.subCode = subCode;
        this.invoiceOption = invoiceOption;
        this.commentOption = commentOption;
        this.parentAccountId = parentAccountId;
        this.enabled = enabled;
        this.subAccountCount = subAccountCount;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getParentAccountName() {
        return parentAccountName;
    }

    @Nullable
    public String getSubAccountName() {
        return subAccountName;
    }

    @Nullable
    public String getParentCode() {
        return parentCode;
    }

    @Nullable
    public String getSubCode() {
        return subCode;
    }

    @Nullable
    public AccountInvoiceOption getInvoiceOption() {
        return invoiceOption;
    }

    @Nullable
    public AccountCommentOption getCommentOption() {
        return commentOption;
    }

    /** Jobs are invoiced unless the user says otherwise. */
    public boolean isDefaultInvoicing() {
        return invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON;
    }

    /** "Parent\Sub" for a sub-account, the parent name otherwise. */
    public String getAccountFullName() {
        return subAccountName == null ? parentAccountName : parentAccountName + "\\" + subAccountName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSubAccountCount() {
        return subAccountCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SharedAccount other && other.accountId == accountId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(accountId);
    }

    @Override
    public String toString() {
        return "SharedAccount{" + accountId + ", " + getAccountFullName() + '}';
    }
}
