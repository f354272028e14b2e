// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProgressDialogModes {

    protected List<ProgressDialogMode> progressDialogMode;

    public ProgressDialogModes() {
    }

    public ProgressDialogModes(final List<ProgressDialogMode> progressDialogMode) {
        this.progressDialogMode = progressDialogMode;
    }

    public List<ProgressDialogMode> getProgressDialogMode() {
        if (progressDialogMode == null) {
            progressDialogMode = new ArrayList<>();
        }
        return progressDialogMode;
    }

    @Override
    public String toString() {
        return "ProgressDialogModes{" + "progressDialogMode=" + progressDialogMode + "}";
    }
}
