// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.uiconfiguration;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UIAttributes {

    protected String displayLanguage;
    protected String homeScreenMessage;

    public UIAttributes() {
    }

    public UIAttributes(final String displayLanguage, final String homeScreenMessage) {
        this.displayLanguage = displayLanguage;
        this.homeScreenMessage = homeScreenMessage;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    public void setDisplayLanguage(final String value) {
        this.displayLanguage = value;
    }

    public String getHomeScreenMessage() {
        return homeScreenMessage;
    }

    public void setHomeScreenMessage(final String value) {
        this.homeScreenMessage = value;
    }

    @Override
    public String toString() {
        return "UIAttributes{" + "displayLanguage=" + displayLanguage
                + ", homeScreenMessage=" + homeScreenMessage + "}";
    }
}
