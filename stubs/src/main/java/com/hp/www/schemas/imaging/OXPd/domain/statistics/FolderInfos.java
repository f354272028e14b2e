// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class FolderInfos {

    protected List<FolderInfo> folderInfo;

    public FolderInfos() {
    }

    public FolderInfos(final List<FolderInfo> folderInfo) {
        this.folderInfo = folderInfo;
    }

    public List<FolderInfo> getFolderInfo() {
        if (folderInfo == null) {
            folderInfo = new ArrayList<>();
        }
        return folderInfo;
    }

    @Override
    public String toString() {
        return "FolderInfos{" + "folderInfo=" + folderInfo + "}";
    }
}
