/*
 * A mutable bean filled through setters. The primitive fields default to false or zero, and
 * paperSize, like account, stays null until it is set.
 */
package com.brarorex.device.api.dto.print;

/**
 * Print settings of a held job. The account stays null unless the settings carry account info.
 */
public class SettingsDto {

  private boolean grayscale;
  private boolean duplex;
  private String paperSize;
  private int copies;
  /**
   * This is a different type from the AccountDto that AccountOverrideDto carries.
   */
  private AccountTypeDetailsDto account;

  public boolean getGrayscale() {
    return grayscale;
  }

  public void setGrayscale(boolean grayscale) {
    this.grayscale = grayscale;
  }

  public boolean getDuplex() {
    return duplex;
  }

  public void setDuplex(boolean duplex) {
    this.duplex = duplex;
  }

  public String getPaperSize() {
    return paperSize;
  }

  public void setPaperSize(String paperSize) {
    this.paperSize = paperSize;
  }

  public int getCopies() {
    return copies;
  }

  public void setCopies(int copies) {
    this.copies = copies;
  }

  public AccountTypeDetailsDto getAccount() {
    return account;
  }

  public void setAccount(AccountTypeDetailsDto account) {
    this.account = account;
  }
}
