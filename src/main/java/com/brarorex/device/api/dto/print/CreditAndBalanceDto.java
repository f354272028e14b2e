/*
 * A mutable holder filled through setters; until they are set, an instance reads as zero credit,
 * zero balance and not restricted.
 */
package com.brarorex.device.api.dto.print;

/**
 * Balance and available credit of a user or account. The restriction flag is written to JSON as
 * "isRestricted".
 */
public class CreditAndBalanceDto {

  private double credit;
  private double balance;
  private boolean isRestricted;

  public double getCredit() {
    return credit;
  }

  public void setCredit(double credit) {
    this.credit = credit;
  }

  public double getBalance() {
    return balance;
  }

  public void setBalance(double balance) {
    this.balance = balance;
  }

  /**
   * The getter and setter carry "Is" in their names, which makes the bean property isRestricted
   * instead of restricted.
   */
  public boolean getIsRestricted() {
    return isRestricted;
  }

  public void setIsRestricted(boolean isRestricted) {
    this.isRestricted = isRestricted;
  }
}
