// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.uiconfiguration;

import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class HomescreenMessage {

    protected LocalizedStrings message;
    protected HomescreenMessageVisibility visibility;

    public HomescreenMessage() {
    }

    public HomescreenMessage(final LocalizedStrings message, final HomescreenMessageVisibility visibility) {
        this.message = message;
        this.visibility = visibility;
    }

    public LocalizedStrings getMessage() {
        return message;
    }

    public void setMessage(final LocalizedStrings value) {
        this.message = value;
    }

    public HomescreenMessageVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(final HomescreenMessageVisibility value) {
        this.visibility = value;
    }

    @Override
    public String toString() {
        return "HomescreenMessage{" + "message=" + message
                + ", visibility=" + visibility + "}";
    }
}
