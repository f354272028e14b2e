/*
 * Records whether an account choice is personal and, through a nested AccountDto, which shared
 * account applies; both fields can be null.
 */
package com.brarorex.device.api.dto.print;

public class AccountTypeDetailsDto {

  private Boolean isPersonal;
  private AccountDto sharedAccount;

  public Boolean getIsPersonal() {
    return isPersonal;
  }

  public void setIsPersonal(Boolean isPersonal) {
    this.isPersonal = isPersonal;
  }

  public AccountDto getSharedAccount() {
    return sharedAccount;
  }

  public void setSharedAccount(AccountDto sharedAccount) {
    this.sharedAccount = sharedAccount;
  }
}
