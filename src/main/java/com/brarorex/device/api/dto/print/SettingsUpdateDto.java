/*
 * Describes a settings update: grayscale, duplex, copy count and an optional account override.
 * Each is a nullable wrapper, so an omitted field is null rather than false or zero. A Builder
 * fills the same four fields fluently.
 */
package com.brarorex.device.api.dto.print;

public class SettingsUpdateDto {

  private Boolean grayscale;
  private Boolean duplex;
  private Integer copies;
  private AccountOverrideDto accountOverride;

  //release settings
  public Boolean getGrayscale() {
    return grayscale;
  }

  public void setGrayscale(Boolean grayscale) {
    this.grayscale = grayscale;
  }

  public Boolean getDuplex() {
    return duplex;
  }

  public void setDuplex(Boolean duplex) {
    this.duplex = duplex;
  }

  public Integer getCopies() {
    return copies;
  }

  public void setCopies(Integer copies) {
    this.copies = copies;
  }
  public AccountOverrideDto getAccountOverride() {
    return accountOverride;
  }

  public void setAccountOverride(AccountOverrideDto accountOverride) {
    this.accountOverride = accountOverride;
  }
  /**
   * True exactly when an override object is present; only the reference is checked, so an override
   * with all fields null still counts.
   */
  public boolean isAccountOverridden() {
    return accountOverride != null;
  }


  /**
   * Each method returns the builder itself so calls can be chained; values never set stay null.
   */
  public static final class Builder {

    private Boolean grayscale;
    private Boolean duplex;
    private Integer copies;
    private AccountOverrideDto accountOverride;


    public Builder() {}

    public Builder grayscale(Boolean val) {
      grayscale = val;
      return this;
    }

    public Builder duplex(Boolean val) {
      duplex = val;
      return this;
    }

    public Builder copies(Integer val) {
      copies = val;
      return this;
    }

    public Builder accountOverride(AccountOverrideDto val) {
      accountOverride = val;
      return this;
    }

    /**
     * Creates a new instance from the current values on every call, so the builder can be reused
     * without the results sharing state.
     */
    public SettingsUpdateDto build() {
      SettingsUpdateDto settingsUpdateDto = new SettingsUpdateDto();
      settingsUpdateDto.grayscale = grayscale;
      settingsUpdateDto.duplex = duplex;
      settingsUpdateDto.copies = copies;
      settingsUpdateDto.accountOverride = accountOverride;
      return settingsUpdateDto;
    }
  }
}
