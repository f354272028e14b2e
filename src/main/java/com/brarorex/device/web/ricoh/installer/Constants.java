/*
 * Holds shared installer constants: a retry limit, the two application modes, and fixed product
 * identifier strings used elsewhere in the program.
 */
package com.brarorex.device.web.ricoh.installer;

public class Constants {

  public static final Integer SP_MAX_RETRY_ATTEMPT = 2;

  public enum AppMode {
    RXSP,
    MF
  };

  public static final String RXSP_PRODUCT_ID = "33817044";
  public static final String RXSP_PRODUCT_ID_FULL_NATIVE = "1711276222";
  public static final String MF_PRODUCT_ID = "1711276062";
  public static final String HIVE_PRODUCT_ID = "1711276337";
}
