/*
 * Mutable holder of an account's invoice flag and comment; invoiced starts false and comment
 * starts null until the setters run.
 */
package com.brarorex.device.web.konica.model;

/**
 * Invoice choice and comment for a shared account.
 */
public class AccountDetails {

  private boolean invoiced;
  private String comment;

  public boolean isInvoiced() {
    return invoiced;
  }

  public void setInvoiced(boolean invoiced) {
    this.invoiced = invoiced;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
