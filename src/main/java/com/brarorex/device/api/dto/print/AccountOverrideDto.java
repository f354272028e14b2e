/*
 * A missing account value and an explicit null both leave the field null, so the difference the
 * class relies on lies in whether the wrapper itself is present.
 */
package com.brarorex.device.api.dto.print;

import javax.annotation.Nullable;

/**
 * Wraps the account a job is to be charged to. A present override with a null account is not the
 * same as no override (see DevicePrintJobsUpdateService).
 */
public class AccountOverrideDto {

  @Nullable
  private AccountDto account;

  @Nullable
  public AccountDto getAccount() {
    return account;
  }

  public void setAccount(@Nullable AccountDto account) {
    this.account = account;
  }
}
