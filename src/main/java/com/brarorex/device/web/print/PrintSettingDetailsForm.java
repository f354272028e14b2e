/*
 * Holds the duplex mode, color mode and copy count chosen for a print job. The values are either
 * set from booleans through the three-argument constructor or filled in one by one through
 * setters. The duplex and color setters take strings and convert them with each enum's getEnum, so
 * the getters return enum values rather than the submitted text.
 */
package com.brarorex.device.web.print;

import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;

/**
 * Form used to store print settings details of a job.
 */
public class PrintSettingDetailsForm {

    private DuplexModeEnum duplexMode;

    private ColorModeEnum colorMode;

    private int copies;

    public PrintSettingDetailsForm() {
    }

    /**
     * A true isGrayscale maps to GRAYSCALE and false to COLOR, a true isDuplex maps to ENABLED,
     * and copies is stored exactly as given.
     */
    public PrintSettingDetailsForm(final boolean isDuplex, final boolean isGrayscale, final int copies) {
        this.duplexMode = isDuplex ? DuplexModeEnum.ENABLED : DuplexModeEnum.DISABLED;
        this.colorMode = isGrayscale ? ColorModeEnum.GRAYSCALE : ColorModeEnum.COLOR;
        this.copies = copies;
    }

    public DuplexModeEnum getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(final String duplexMode) {
        this.duplexMode = DuplexModeEnum.getEnum(duplexMode);
    }

    public ColorModeEnum getColorMode() {
        return colorMode;
    }

    public void setColorMode(final String colorMode) {
        this.colorMode = ColorModeEnum.getEnum(colorMode);
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

}
