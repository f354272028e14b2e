// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class FileTypesByColorMode {

    protected ColorMode colorMode;
    protected FileTypes fileTypes;

    public FileTypesByColorMode() {
    }

    public FileTypesByColorMode(final ColorMode colorMode, final FileTypes fileTypes) {
        this.colorMode = colorMode;
        this.fileTypes = fileTypes;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(final ColorMode value) {
        this.colorMode = value;
    }

    public FileTypes getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(final FileTypes value) {
        this.fileTypes = value;
    }

    @Override
    public String toString() {
        return "FileTypesByColorMode{" + "colorMode=" + colorMode
                + ", fileTypes=" + fileTypes + "}";
    }
}
