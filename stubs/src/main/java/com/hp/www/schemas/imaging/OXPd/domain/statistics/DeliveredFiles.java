// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DeliveredFiles {

    protected Files files;

    public DeliveredFiles() {
    }

    public DeliveredFiles(final Files files) {
        this.files = files;
    }

    public Files getFiles() {
        return files;
    }

    public void setFiles(final Files value) {
        this.files = value;
    }

    @Override
    public String toString() {
        return "DeliveredFiles{" + "files=" + files + "}";
    }
}
