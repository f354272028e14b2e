/*
 * Copies a shared account's id, names, codes, enabled flag and sub-account count into public
 * fields. It also turns the invoice and comment options into short string codes using the two
 * private convert overloads.
 */
package com.brarorex.device.api.dto.account;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import com.brarorex.server.lang.ext.device.SharedAccount;

public class SharedAccountDto {


  public String sharedAccountId;
  public String parentName;
  public String subName;
  public String parentCode;
  public String subCode;
  public boolean enabled;
  public int subAccountCount;

  public SharedAccountDto(SharedAccount account) {
    // The account must be non-null, or the first getter call throws; the numeric id is stored as
    // its decimal string.
    sharedAccountId = String.valueOf(account.getAccountId());
    parentName = account.getParentAccountName();
    subName = account.getSubAccountName();
    parentCode = account.getParentCode();
    subCode = account.getSubCode();
    enabled = account.isEnabled();
    subAccountCount = account.getSubAccountCount();
    invoiceOption = convert(account.getInvoiceOption());
    commentOption = convert(account.getCommentOption());
  }

  public String invoiceOption;
  public String commentOption;
  /**
   * "NI", "UCI" and "UCNI" come from the three matched constants; anything else, including null,
   * falls through to "AI".
   */
  private static String convert(AccountInvoiceOption ao) {
    return ao == AccountInvoiceOption.NEVER_INVOICE ? "NI"
        : ao == AccountInvoiceOption.USER_CHOICE_ON ? "UCI"
        : ao == AccountInvoiceOption.USER_CHOICE_OFF ? "UCNI" : "AI";
  }

  /**
   * The two matched constants give "NC" and "CR"; any other value, null included, gives "CO".
   */
  private static String convert(AccountCommentOption ao) {
    return ao == AccountCommentOption.NO_COMMENT ? "NC"
        : ao == AccountCommentOption.COMMENT_REQUIRED ? "CR" : "CO";
  }
}
