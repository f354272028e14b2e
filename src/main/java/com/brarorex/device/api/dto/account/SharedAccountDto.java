/*
 * Copies a SharedAccount's id, parent and sub names and codes, enabled flag and sub-account count
 * into public final fields in one constructor pass, then turns its invoice and comment options
 * into short string codes through two overloaded converters picked by argument type.
 */
package com.brarorex.device.api.dto.account;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;

import com.brarorex.server.lang.ext.device.SharedAccount;

public class SharedAccountDto {

  public final String sharedAccountId;
  public final String parentName;
  public final String subName;
  public final String parentCode;
  public final String subCode;
  public final boolean enabled;
  public final int subAccountCount;
  public final String invoiceOption;
  public final String commentOption;

  public SharedAccountDto(SharedAccount account) {
    // String.valueOf turns the account id into text, so an id of 42 is exposed as "42".
    sharedAccountId = String.valueOf(account.getAccountId());
    parentName = account.getParentAccountName();
    subName = account.getSubAccountName();
    parentCode = account.getParentCode();
    subCode = account.getSubCode();
    enabled = account.isEnabled();
    subAccountCount = account.getSubAccountCount();

    // A null invoice option matches none of the identity checks and comes out as "AI".
    invoiceOption = convert(account.getInvoiceOption());
    // Likewise, a null comment option falls through to "CO".
    commentOption = convert(account.getCommentOption());
  }

  // Short code for the invoice option; anything unmatched is treated as "always invoice".
  private static String convert(AccountInvoiceOption invoiceOption) {
    if (invoiceOption == AccountInvoiceOption.NEVER_INVOICE) {
      return "NI";
    } else if (invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
      return "UCI";
    } else if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF) {
      return "UCNI";
    } else {
      return "AI";
    }
  }

  // Short code for the comment option; anything unmatched is treated as "comment optional".
  private static String convert(AccountCommentOption commentOption) {
    if (commentOption == AccountCommentOption.NO_COMMENT) {
      return "NC";
    } else if (commentOption == AccountCommentOption.COMMENT_REQUIRED) {
      return "CR";
    } else {
      return "CO";
    }
  }
}
