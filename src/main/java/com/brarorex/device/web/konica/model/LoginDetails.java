/*
 * Mutable form bean for a login post; every field starts null, and nothing here checks which
 * fields are filled in.
 */
package com.brarorex.device.web.konica.model;

/**
 * The login form posted to processLogin: user name and password, ID number, card number, PIN, and
 * whether the login is logged (card replays are not).
 */
public class LoginDetails {

  private String username;
  private String password;
  private String idNumber;
  private String cardNo;
  private String pinNumber;
  /**
   * Boxed so that a bean whose setter was never called can be told apart from one set to false.
   */
  private Boolean logLogin;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getIdNumber() {
    return idNumber;
  }

  public void setIdNumber(String idNumber) {
    this.idNumber = idNumber;
  }

  public String getCardNo() {
    return cardNo;
  }

  public void setCardNo(String cardNo) {
    this.cardNo = cardNo;
  }

  public String getPinNumber() {
    return pinNumber;
  }

  public void setPinNumber(String pinNumber) {
    this.pinNumber = pinNumber;
  }

  public Boolean getLogLogin() {
    return logLogin;
  }

  /**
   * Takes a primitive, so once this has been called the getter never returns null again.
   */
  public void setLogLogin(boolean logLogin) {
    this.logLogin = logLogin;
  }
}
