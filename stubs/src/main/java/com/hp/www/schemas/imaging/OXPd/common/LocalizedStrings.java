// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class LocalizedStrings {

    protected List<LocalizedString> localizedString;

    public LocalizedStrings() {
    }

    public LocalizedStrings(final List<LocalizedString> localizedString) {
        this.localizedString = localizedString;
    }

    public List<LocalizedString> getLocalizedString() {
        if (localizedString == null) {
            localizedString = new ArrayList<>();
        }
        return localizedString;
    }

    @Override
    public String toString() {
        return "LocalizedStrings{" + "localizedString=" + localizedString + "}";
    }
}
