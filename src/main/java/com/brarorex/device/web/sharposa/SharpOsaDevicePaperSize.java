/*
 * Maps the paper size names used by Sharp OSA devices to the server's PaperSizeEnum and back.
 * Sizes built with the three-argument constructor accept rotation, and their rotated device name
 * adds the _R suffix. The other sizes ignore rotation. Both lookups scan values() in declaration
 * order and return the first match, or empty when nothing matches.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Arrays;
import java.util.Optional;

/**
 * Class to define paper sizes for Sharp OSA devices and Papercut NG
 */
public enum SharpOsaDevicePaperSize
{
  /**
   * The device name INVOICE maps to STATEMENT, and its rotated form is INVOICE_R.
   */
  DEVICE_SIZE_INVOICE("INVOICE", PaperSizeEnum.STATEMENT, true),
  DEVICE_SIZE_LETTER("LETTER", PaperSizeEnum.LETTER, true),
  DEVICE_SIZE_A5("A5", PaperSizeEnum.A5, true),
  DEVICE_SIZE_B5("B5", PaperSizeEnum.B5, true),
  DEVICE_SIZE_A4("A4", PaperSizeEnum.A4, true),
  DEVICE_SIZE_16K("16K", PaperSizeEnum.SIZE_16K, true),
  DEVICE_PAPER_SIZE_FOOLSCAP("FOOLSCAP", PaperSizeEnum.FOOLSCAP),
  DEVICE_PAPER_SIZE_LEGAL("LEGAL", PaperSizeEnum.LEGAL),
  /**
   * The device name LEDGER corresponds to the 11x17 size.
   */
  DEVICE_PAPER_SIZE_LEDGER("LEDGER", PaperSizeEnum.SIZE_11X17),
  DEVICE_PAPER_SIZE_B4("B4", PaperSizeEnum.B4),
  DEVICE_PAPER_SIZE_A3("A3", PaperSizeEnum.A3),
  DEVICE_PAPER_SIZE_8K("8K", PaperSizeEnum.SIZE_8K),
  DEVICE_PAPER_SIZE_FOLIO("8_1/2X13_2/5", PaperSizeEnum.FOLIO),
  DEVICE_PAPER_SIZE_AUTO("AUTO", PaperSizeEnum.AUTO_MIXED);

  public static final String DEVICE_PAPER_ROTATION_SUFFIX = "_R";

  private final String devicePaperSize;
  private final boolean rotationSupported;

  private final PaperSizeEnum papercutPaperSize;

  SharpOsaDevicePaperSize(final String devicePaperSize,
                          final PaperSizeEnum papercutPaperSize,
                          final boolean rotationSupported
  )
  {
    this.devicePaperSize = devicePaperSize;
    this.papercutPaperSize = papercutPaperSize;
    this.rotationSupported = rotationSupported;
  }

  SharpOsaDevicePaperSize(final String devicePaperSize,
                          final PaperSizeEnum papercutPaperSize
  )
  {
    this.devicePaperSize = devicePaperSize;
    this.papercutPaperSize = papercutPaperSize;
    // Two-argument sizes never rotate, so getDevicePaperSize(true) returns the plain name.
    this.rotationSupported = false;
  }

  public String getDevicePaperSize(final boolean isRotated)
  {
    // The suffix is added only when rotation is both requested and supported: A4 with true gives
    // A4_R, but A3 with true gives A3.
    return isRotated && isRotationSupported()
           ?
           devicePaperSize + DEVICE_PAPER_ROTATION_SUFFIX
           :
           devicePaperSize;
  }

  public boolean isRotationSupported()
  {
    return rotationSupported;
  }

  public PaperSizeEnum getPapercutPaperSize()
  {
    return papercutPaperSize;
  }

  public static Optional<SharpOsaDevicePaperSize> getDevicePaperSize(final String scanJobPaperSize)
  {
    // Compares against PaperSizeEnum.getName(), not the device name; an unknown or null name
    // yields empty.
    return Arrays.stream(values())
        .filter(dps -> dps.getPapercutPaperSize().getName().equals(scanJobPaperSize))
        .findFirst();
  }

  public static Optional<PaperSizeEnum> getPapercutPaperSize(final String devicePaperSize)
  {
    return Arrays.stream(values())
        .filter(dps -> dps.getDevicePaperSize(false).equals(devicePaperSize) || dps.getDevicePaperSize(true).equals(devicePaperSize))
        .findFirst()
        .map(SharpOsaDevicePaperSize::getPapercutPaperSize);
  }
}
