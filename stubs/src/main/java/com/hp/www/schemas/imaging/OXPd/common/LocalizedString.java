// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class LocalizedString {

    protected String languageCode;
    protected String value;

    public LocalizedString() {
    }

    public LocalizedString(final String languageCode, final String value) {
        this.languageCode = languageCode;
        this.value = value;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(final String value) {
        this.languageCode = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "LocalizedString{" + "languageCode=" + languageCode
                + ", value=" + value + "}";
    }
}
