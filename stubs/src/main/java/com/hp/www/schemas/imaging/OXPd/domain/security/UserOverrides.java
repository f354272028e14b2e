// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.security;

import com.hp.www.schemas.imaging.OXPd.common.EmailAddressWithDisplayName;
import com.hp.www.schemas.imaging.OXPd.common.EmailAddressesWithDisplayNames;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Holds per-user overrides for display name, home folder, sender, three recipient lists, subject
 * and message. Every field starts null under the no-arg constructor. Unlike the list getter inside
 * EmailAddressesWithDisplayNames, getEmailTo, getEmailCc and getEmailBcc return the stored wrapper
 * as is. They can therefore give null, so check for null before calling
 * getEmailAddressWithDisplayName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserOverrides {

    protected String displayName;
    protected String homeFolderPath;
    protected EmailAddressWithDisplayName emailFrom;
    protected EmailAddressesWithDisplayNames emailTo;
    protected EmailAddressesWithDisplayNames emailCc;
    protected EmailAddressesWithDisplayNames emailBcc;
    protected String emailSubject;
    protected String emailMessage;

    public UserOverrides() {
    }

    public UserOverrides(final String displayName, final String homeFolderPath, final EmailAddressWithDisplayName emailFrom, final EmailAddressesWithDisplayNames emailTo, final EmailAddressesWithDisplayNames emailCc, final EmailAddressesWithDisplayNames emailBcc, final String emailSubject, final String emailMessage) {
        this.displayName = displayName;
        this.homeFolderPath = homeFolderPath;
        this.emailFrom = emailFrom;
        this.emailTo = emailTo;
        this.emailCc = emailCc;
        this.emailBcc = emailBcc;
        this.emailSubject = emailSubject;
        this.emailMessage = emailMessage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String value) {
        this.displayName = value;
    }

    public String getHomeFolderPath() {
        return homeFolderPath;
    }

    public void setHomeFolderPath(final String value) {
        this.homeFolderPath = value;
    }

    public EmailAddressWithDisplayName getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(final EmailAddressWithDisplayName value) {
        this.emailFrom = value;
    }

    public EmailAddressesWithDisplayNames getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(final EmailAddressesWithDisplayNames value) {
        this.emailTo = value;
    }

    public EmailAddressesWithDisplayNames getEmailCc() {
        return emailCc;
    }

    public void setEmailCc(final EmailAddressesWithDisplayNames value) {
        this.emailCc = value;
    }

    public EmailAddressesWithDisplayNames getEmailBcc() {
        return emailBcc;
    }

    public void setEmailBcc(final EmailAddressesWithDisplayNames value) {
        this.emailBcc = value;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(final String value) {
        this.emailSubject = value;
    }

    public String getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(final String value) {
        this.emailMessage = value;
    }

    @Override
    public String toString() {
        return "UserOverrides{" + "displayName=" + displayName
                + ", homeFolderPath=" + homeFolderPath
                + ", emailFrom=" + emailFrom
                + ", emailTo=" + emailTo
                + ", emailCc=" + emailCc
                + ", emailBcc=" + emailBcc
                + ", emailSubject=" + emailSubject
                + ", emailMessage=" + emailMessage + "}";
    }
}
