// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EmailAddressWithDisplayName {

    protected String emailAddress;
    protected String displayName;

    public EmailAddressWithDisplayName() {
    }

    public EmailAddressWithDisplayName(final String emailAddress, final String displayName) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String value) {
        this.emailAddress = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String value) {
        this.displayName = value;
    }

    @Override
    public String toString() {
        return "EmailAddressWithDisplayName{" + "emailAddress=" + emailAddress
                + ", displayName=" + displayName + "}";
    }
}
