// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class Files {

    protected List<File> file;

    public Files() {
    }

    public Files(final List<File> file) {
        this.file = file;
    }

    public List<File> getFile() {
        if (file == null) {
            file = new ArrayList<>();
        }
        return file;
    }

    @Override
    public String toString() {
        return "Files{" + "file=" + file + "}";
    }
}
