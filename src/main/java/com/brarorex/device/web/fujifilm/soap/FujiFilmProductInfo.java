/*
 * A mutable holder for product identity fields, all kept as strings. It derives two values from
 * the generation number: a numeric generation with a fallback, and whether plugin management is
 * supported.
 */
package com.brarorex.device.web.fujifilm.soap;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.primitives.Doubles;

public class FujiFilmProductInfo {

  private String serialNumber;
  private String productCode;
  private String familyCode;
  private String documentRawFormatVersion;
  private String generationNumber;
  private String providerAssetNumber;
  private String customerAssetNumber;

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getProductCode() {
    return productCode;
  }

  public void setProductCode(String productCode) {
    this.productCode = productCode;
  }

  public String getFamilyCode() {
    return familyCode;
  }

  public void setFamilyCode(String familyCode) {
    this.familyCode = familyCode;
  }

  public String getDocumentRawFormatVersion() {
    return documentRawFormatVersion;
  }

  public void setDocumentRawFormatVersion(String documentRawFormatVersion) {
    this.documentRawFormatVersion = documentRawFormatVersion;
  }

  public String getGenerationNumber() {
    return generationNumber;
  }

  public void setGenerationNumber(String generationNumber) {
    this.generationNumber = generationNumber;
  }

  public String getProviderAssetNumber() {
    return providerAssetNumber;
  }

  public void setProviderAssetNumber(String providerAssetNumber) {
    this.providerAssetNumber = providerAssetNumber;
  }

  public String getCustomerAssetNumber() {
    return customerAssetNumber;
  }

  public void setCustomerAssetNumber(String customerAssetNumber) {
    this.customerAssetNumber = customerAssetNumber;
  }

  /**
   * null becomes "", and "" or any non-numeric text makes tryParse return null, so the fallback
   * 11.0 is used. "9" gives 9.0 and "12.5" gives 12.5.
   */
  public Double getDeviceGenerationNumber() {
    return MoreObjects.firstNonNull(Doubles.tryParse(Strings.nullToEmpty(getGenerationNumber())), 11.0);
  }

  /**
   * True for generation 10 or above. Because the fallback is 11.0, a missing or unparseable
   * generation counts as supported, while "9.5" does not.
   */
  public boolean isPluginManagementSupported() {
    return Doubles.compare(getDeviceGenerationNumber(), 10) >= 0;
  }

  @Override
  public String toString() {
    // The document format version and both asset numbers are not printed, and null fields are
    // dropped.
    return MoreObjects.toStringHelper(getClass())
        .add("ProductCode", productCode)
        .add("FamilyCode", familyCode)
        .add("GenerationNumber", generationNumber)
        .add("SerialNumber", serialNumber)
        .omitNullValues()
        .toString();
  }
}
