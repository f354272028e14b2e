/*
 * Holds optional email field overrides as raw strings and converts the address fields into OXPd
 * address types on each getter call. Subject and message are returned unchanged; to, cc and bcc
 * become address lists, and from becomes a single address.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.schemas.imaging.OXPd.common.EmailAddressWithDisplayName;
import com.hp.www.schemas.imaging.OXPd.common.EmailAddressesWithDisplayNames;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HpUserEmailOverrides {
    private final String subject;
    private final String message;
    private final String to;
    private final String from;
    private final String cc;
    private final String bcc;

    public HpUserEmailOverrides(@Nullable final String subject,
            @Nullable final String message, @Nullable final String to,
            @Nullable final String from, @Nullable final String cc,
            @Nullable final String bcc) {
        this.subject = subject;
        this.message = message;
        this.to = to;
        this.from = from;
        this.cc = cc;
        this.bcc = bcc;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    /**
     * Splits on semicolons and uses each piece as both address and display name, so "a@x;b@y"
     * gives two entries; the pieces are not trimmed. Null, empty or whitespace-only input returns
     * null rather than an empty list.
     */
    private EmailAddressesWithDisplayNames getEmailAddresses(final String emailAddresses) {
        if (StringUtils.isNotBlank(emailAddresses)) {
            final List<EmailAddressWithDisplayName> emailAddressList = new ArrayList<>();
            for (final String emailAddress : emailAddresses.split(";")) {
                emailAddressList.add(new EmailAddressWithDisplayName(emailAddress, emailAddress));
            }
            return new EmailAddressesWithDisplayNames(emailAddressList);
        } else {
            return null;
        }
    }

    @Nullable
    public EmailAddressesWithDisplayNames getTo() {
        return getEmailAddresses(to);
    }

    @Nullable
    public EmailAddressWithDisplayName getFrom() {
        final EmailAddressesWithDisplayNames addresses = getEmailAddresses(from);
        if (addresses != null) {
            // Only the first address of a semicolon-separated from value is used; the rest are
            // dropped.
            return addresses.getEmailAddressWithDisplayName().getFirst();
        } else {
            return null;
        }
    }

    @Nullable
    public EmailAddressesWithDisplayNames getCc() {
        return getEmailAddresses(cc);
    }

    @Nullable
    public EmailAddressesWithDisplayNames getBcc() {
        return getEmailAddresses(bcc);
    }
}
