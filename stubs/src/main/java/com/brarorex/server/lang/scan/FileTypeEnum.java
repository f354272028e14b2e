/* Stands in for the host application server: the file types a scan can be sent as. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

public class FileTypeEnum extends org.apache.commons.lang.enums.Enum implements LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final FileTypeEnum PDF = new FileTypeEnum("PDF", "PDF", null);
    public static final FileTypeEnum JPEG = new FileTypeEnum("JPEG", "JPEG", null);
    public static final FileTypeEnum TIFF = new FileTypeEnum("TIFF", "TIFF", null);

    private final String displayName;
    /** The file type the device itself produces for this one; null means this one. */
    private final FileTypeEnum mfdType;

    protected FileTypeEnum(String name, String displayName, FileTypeEnum mfdType) {
        super(name);
        this.displayName = displayName;
        this.mfdType = mfdType;
    }

    public static String getMappingKey() {
        return "scan-file-type";
    }

    public static FileTypeEnum getEnum(String name) {
        return (FileTypeEnum) getEnum(FileTypeEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<FileTypeEnum> getEnumList() {
        return getEnumList(FileTypeEnum.class);
    }

    @Override
    public String getLocalizedName(Locale locale) {
        return displayName;
    }

    public FileTypeEnum getMfdType() {
        return mfdType != null ? mfdType : this;
    }

    // --- members added for vendor modules ---

    // --- konica ---
    /** The value's name, as the host's scan settings print. */
    @Override
    public String toString() {
        return getName();
    }
    /** The device itself makes a PDF file of this type. */
    public boolean isPdfOnMfd() {
        return getMfdType() == PDF;
    }

    /** The device itself makes a TIFF file of this type. */
    public boolean isTiffOnMfd() {
        return getMfdType() == TIFF;
    }
}
