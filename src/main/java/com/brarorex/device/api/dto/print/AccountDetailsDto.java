/*
 * Pairs an account name with its credit and balance details, which are held as a nested object
 * that stays null until set.
 */
package com.brarorex.device.api.dto.print;

public class AccountDetailsDto {

  private String name;
  private CreditAndBalanceDto creditAndBalance;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public CreditAndBalanceDto getCreditAndBalance() {
    return creditAndBalance;
  }

  public void setCreditAndBalance(
      CreditAndBalanceDto creditAndBalance) {
    this.creditAndBalance = creditAndBalance;
  }
}
