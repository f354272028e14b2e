// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserPreferences {

    protected String preferredUnits;
    protected String languageCode;

    public UserPreferences() {
    }

    public UserPreferences(final String preferredUnits, final String languageCode) {
        this.preferredUnits = preferredUnits;
        this.languageCode = languageCode;
    }

    public String getPreferredUnits() {
        return preferredUnits;
    }

    public void setPreferredUnits(final String value) {
        this.preferredUnits = value;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(final String value) {
        this.languageCode = value;
    }

    @Override
    public String toString() {
        return "UserPreferences{" + "preferredUnits=" + preferredUnits
                + ", languageCode=" + languageCode + "}";
    }
}
