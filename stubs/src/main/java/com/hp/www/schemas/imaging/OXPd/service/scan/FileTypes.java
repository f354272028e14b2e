// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class FileTypes {

    protected List<FileType> fileType;

    public FileTypes() {
    }

    public FileTypes(final List<FileType> fileType) {
        this.fileType = fileType;
    }

    public List<FileType> getFileType() {
        if (fileType == null) {
            fileType = new ArrayList<>();
        }
        return fileType;
    }

    @Override
    public String toString() {
        return "FileTypes{" + "fileType=" + fileType + "}";
    }
}
