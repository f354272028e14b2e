/*
 * Carries an account id, a comment and an invoiced flag, each of which can be null. A fluent
 * Builder fills the same three fields.
 */
package com.brarorex.device.api.dto.print;

public class AccountDto {

  private Long accountId;
  private String comment;
  private Boolean invoiced;

  public Long getAccountId() {
    return accountId;
  }

  public void setAccountId(Long accountId) {
    this.accountId = accountId;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Boolean getInvoiced() {
    return invoiced;
  }

  public void setInvoiced(Boolean invoiced) {
    this.invoiced = invoiced;
  }

  /**
   * Each method returns the same builder, so calls can be chained in any order; values never set
   * stay null in the built object.
   */
  public static final class Builder {

    private Long accountId;
    private String comment;
    private Boolean invoiced;

    public Builder() {
    }

    public Builder accountId(Long val) {
      accountId = val;
      return this;
    }

    public Builder comment(String val) {
      comment = val;
      return this;
    }

    public Builder invoiced(Boolean val) {
      invoiced = val;
      return this;
    }

    /**
     * Creates a new AccountDto on every call from the builder's current values, so one builder can
     * produce several independent objects.
     */
    public AccountDto build() {
      AccountDto accountDto = new AccountDto();
      accountDto.accountId = accountId;
      accountDto.invoiced = invoiced;
      accountDto.comment = comment;
      return accountDto;
    }
  }
}
