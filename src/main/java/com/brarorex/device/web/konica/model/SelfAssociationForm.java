/*
 * Mutable bean holding the three strings of a card self-association request; each field stays null
 * until its setter is called, and no check is made on any of them.
 */
package com.brarorex.device.web.konica.model;

/**
 * The card self-association form: the user's name and password, and the card to associate.
 */
public class SelfAssociationForm {

  private String username;
  private String password;
  private String cardNo;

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

  public String getCardNo() {
    return cardNo;
  }

  public void setCardNo(String cardNo) {
    this.cardNo = cardNo;
  }
}
