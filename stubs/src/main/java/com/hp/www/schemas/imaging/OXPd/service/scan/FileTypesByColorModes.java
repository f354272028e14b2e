// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class FileTypesByColorModes {

    protected List<FileTypesByColorMode> fileTypesByColorMode;

    public FileTypesByColorModes() {
    }

    public FileTypesByColorModes(final List<FileTypesByColorMode> fileTypesByColorMode) {
        this.fileTypesByColorMode = fileTypesByColorMode;
    }

    public List<FileTypesByColorMode> getFileTypesByColorMode() {
        if (fileTypesByColorMode == null) {
            fileTypesByColorMode = new ArrayList<>();
        }
        return fileTypesByColorMode;
    }

    @Override
    public String toString() {
        return "FileTypesByColorModes{" + "fileTypesByColorMode=" + fileTypesByColorMode + "}";
    }
}
