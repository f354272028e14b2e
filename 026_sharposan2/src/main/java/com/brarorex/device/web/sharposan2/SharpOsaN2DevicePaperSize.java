/*
 * Maps the device's paper-size names to the server's PaperSizeEnum values in both directions. Each
 * constant pairs one device name with one PaperSizeEnum value, and some constants also accept a
 * rotated form ending in DEVICE_PAPER_ROTATION_SUFFIX. Both static lookups scan values() in
 * declaration order and return the first match as an Optional, which is empty when nothing
 * matches.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Arrays;
import java.util.Optional;

public enum SharpOsaN2DevicePaperSize {

    /**
     * Constants declared with true accept the rotated form; the rest use the two-argument
     * constructor, so their rotated form is never produced or recognised.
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
    DEVICE_PAPER_SIZE_FOLIO("8_1/2X13_2/5", PaperSizeEnum.FOLIO);

    public static final String DEVICE_PAPER_ROTATION_SUFFIX = "_R";

    private final String devicePaperSize;
    private final boolean rotationSupported;
    private PaperSizeEnum papercutPaperSize;

    SharpOsaN2DevicePaperSize(String devicePaperSize, PaperSizeEnum papercutPaperSize, boolean rotationSupported) {
        this.devicePaperSize = devicePaperSize;
        this.papercutPaperSize = papercutPaperSize;
        this.rotationSupported = rotationSupported;
    }

    /**
     * Same as the three-argument constructor, with rotation fixed to false.
     */
    SharpOsaN2DevicePaperSize(String devicePaperSize, PaperSizeEnum papercutPaperSize) {
        this.devicePaperSize = devicePaperSize;
        this.papercutPaperSize = papercutPaperSize;
        this.rotationSupported = false;
    }

    /**
     * The suffix is added only when rotation is both requested and supported: A4 with true gives
     * "A4_R", but LEGAL with true gives plain "LEGAL".
     */
    public String getDevicePaperSize(boolean isRotated) {
        return isRotated && isRotationSupported() ?
                devicePaperSize + DEVICE_PAPER_ROTATION_SUFFIX :
                devicePaperSize;
    }

    public boolean isRotationSupported() {
        return rotationSupported;
    }

    public PaperSizeEnum getPapercutPaperSize() {
        return papercutPaperSize;
    }

    /**
     * Looks a constant up by its PaperSizeEnum name, using an exact, case-sensitive equals; it
     * does not match on the device string.
     */
    public static Optional<SharpOsaN2DevicePaperSize> getDevicePaperSize(String scanJobPaperSize) {
        return Arrays.stream(SharpOsaN2DevicePaperSize.values())
            .filter(dps -> dps.getPapercutPaperSize().getName().equals(scanJobPaperSize))
            .findFirst();
    }

    /**
     * Accepts either form of the device name: "A4" and "A4_R" both give A4. "LEGAL_R" gives empty,
     * because LEGAL's rotated form is still "LEGAL".
     */
    public static Optional<PaperSizeEnum> getPapercutPaperSize(String devicePaperSize) {
        return Arrays.stream(SharpOsaN2DevicePaperSize.values())
                .filter(dps -> dps.getDevicePaperSize(false).equals(devicePaperSize) || dps.getDevicePaperSize(true).equals(devicePaperSize))
            .findFirst()
            .map(SharpOsaN2DevicePaperSize::getPapercutPaperSize);
    }
}
