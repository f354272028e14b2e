/*
 * Maps paper size names used by the device to PaperSizeEnum values in both directions. Sizes
 * flagged as rotatable also have a rotated device name, formed by appending "_R". Both lookups
 * scan the constants in declaration order and return the first match.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Arrays;
import java.util.Optional;

public enum SharpOsaN2DevicePaperSize {

  /**
   * The three-argument constants allow rotation; the rest use the two-argument constructor, which
   * disables it.
   */
  DEVICE_SIZE_INVOICE("INVOICE", PaperSizeEnum.STATEMENT, true),
  DEVICE_SIZE_LETTER("LETTER", PaperSizeEnum.LETTER, true),
  DEVICE_SIZE_A5("A5", PaperSizeEnum.A5, true),
  DEVICE_SIZE_B5("B5", PaperSizeEnum.B5, true),
  DEVICE_SIZE_A4("A4", PaperSizeEnum.A4, true),
  DEVICE_SIZE_16K("16K", PaperSizeEnum.SIZE_16K, true),
  DEVICE_PAPER_SIZE_FOOLSCAP("FOOLSCAP", PaperSizeEnum.FOOLSCAP),
  DEVICE_PAPER_SIZE_LEGAL("LEGAL", PaperSizeEnum.LEGAL),
  DEVICE_PAPER_SIZE_LEDGER("LEDGER", PaperSizeEnum.SIZE_11X17),
  DEVICE_PAPER_SIZE_B4("B4", PaperSizeEnum.B4),
  DEVICE_PAPER_SIZE_A3("A3", PaperSizeEnum.A3),
  DEVICE_PAPER_SIZE_8K("8K", PaperSizeEnum.SIZE_8K),
  DEVICE_PAPER_SIZE_FOLIO("8_1/2X13_2/5", PaperSizeEnum.FOLIO),
  DEVICE_PAPER_SIZE_AUTO("AUTO", PaperSizeEnum.AUTO_MIXED),
  ;

  public static final String DEVICE_PAPER_ROTATION_SUFFIX = "_R";

  private final String devicePaperSize;
  private final boolean rotationSupported;
  private final PaperSizeEnum papercutPaperSize;

  SharpOsaN2DevicePaperSize(
      final String devicePaperSize,
      final PaperSizeEnum papercutPaperSize,
      final boolean rotationSupported) {
    this.devicePaperSize = devicePaperSize;
    this.papercutPaperSize = papercutPaperSize;
    this.rotationSupported = rotationSupported;
  }

  SharpOsaN2DevicePaperSize(final String devicePaperSize, final PaperSizeEnum papercutPaperSize) {
    this.devicePaperSize = devicePaperSize;
    this.papercutPaperSize = papercutPaperSize;
    this.rotationSupported = false;
  }

  /**
   * For example, A4 rotated gives "A4_R", while LEGAL rotated stays "LEGAL" because it does not
   * support rotation.
   */
  public String getDevicePaperSize(final boolean isRotated) {
    return (isRotated && isRotationSupported())
        ? devicePaperSize + DEVICE_PAPER_ROTATION_SUFFIX
        : devicePaperSize;
  }

  public boolean isRotationSupported() {
    return rotationSupported;
  }

  public PaperSizeEnum getPapercutPaperSize() {
    return papercutPaperSize;
  }

  /**
   * Matches on the PaperSizeEnum name; an unknown name yields an empty Optional.
   */
  public static Optional<SharpOsaN2DevicePaperSize> getDevicePaperSize(
      final String scanJobPaperSize) {

    return Arrays.stream(SharpOsaN2DevicePaperSize.values())
        .filter(dps -> dps.getPapercutPaperSize().getName().equals(scanJobPaperSize))
        .findFirst();
  }

  /**
   * Accepts both plain and rotated device names, so "A4_R" and "A4" both map to A4; for
   * non-rotatable sizes both forms are the same string. A null or unknown name gives an empty
   * result.
   */
  public static Optional<PaperSizeEnum> getPapercutPaperSize(final String devicePaperSize) {
    return Arrays.stream(SharpOsaN2DevicePaperSize.values())
        .filter(
            dps ->
                dps.getDevicePaperSize(false).equals(devicePaperSize)
                    || dps.getDevicePaperSize(true).equals(devicePaperSize))
        .findFirst()
        .map(SharpOsaN2DevicePaperSize::getPapercutPaperSize);
  }
}
