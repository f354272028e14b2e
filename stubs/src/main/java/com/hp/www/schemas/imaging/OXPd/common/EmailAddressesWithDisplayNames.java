// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class EmailAddressesWithDisplayNames {

    protected List<EmailAddressWithDisplayName> emailAddressWithDisplayName;

    public EmailAddressesWithDisplayNames() {
    }

    public EmailAddressesWithDisplayNames(final List<EmailAddressWithDisplayName> emailAddressWithDisplayName) {
        this.emailAddressWithDisplayName = emailAddressWithDisplayName;
    }

    public List<EmailAddressWithDisplayName> getEmailAddressWithDisplayName() {
        if (emailAddressWithDisplayName == null) {
            emailAddressWithDisplayName = new ArrayList<>();
        }
        return emailAddressWithDisplayName;
    }

    @Override
    public String toString() {
        return "EmailAddressesWithDisplayNames{" + "emailAddressWithDisplayName=" + emailAddressWithDisplayName + "}";
    }
}
