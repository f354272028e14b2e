/*
 * One flag per setting, all false until set, so a default instance lets the user change nothing;
 * paper size has no flag here, unlike in SettingsDto.
 */
package com.brarorex.device.api.dto.print;

/**
 * Which settings of a held job the user may change.
 */
public class SettingsEditableDto {

  private boolean grayscale;
  private boolean duplex;
  private boolean copies;
  private boolean account;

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

  public boolean getCopies() {
    return copies;
  }

  public void setCopies(boolean copies) {
    this.copies = copies;
  }

  public boolean getAccount() {
    return account;
  }

  public void setAccount(boolean account) {
    this.account = account;
  }
}
