// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DialogMessage {

    protected String header;
    protected String body;

    public DialogMessage() {
    }

    public DialogMessage(final String header, final String body) {
        this.header = header;
        this.body = body;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(final String value) {
        this.header = value;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String value) {
        this.body = value;
    }

    @Override
    public String toString() {
        return "DialogMessage{" + "header=" + header
                + ", body=" + body + "}";
    }
}
