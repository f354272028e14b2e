// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class FileOptions {

    protected String fileNamePrefix;
    protected boolean ocr;

    public FileOptions() {
    }

    public FileOptions(final String fileNamePrefix, final boolean ocr) {
        this.fileNamePrefix = fileNamePrefix;
        this.ocr = ocr;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    public void setFileNamePrefix(final String value) {
        this.fileNamePrefix = value;
    }

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(final boolean value) {
        this.ocr = value;
    }

    @Override
    public String toString() {
        return "FileOptions{" + "fileNamePrefix=" + fileNamePrefix
                + ", ocr=" + ocr + "}";
    }
}
