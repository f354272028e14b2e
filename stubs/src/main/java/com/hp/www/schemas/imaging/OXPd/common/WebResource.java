// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WebResource {

    protected String uri;
    protected Binding binding;
    protected String credentials;

    public WebResource() {
    }

    public WebResource(final String uri, final Binding binding, final String credentials) {
        this.uri = uri;
        this.binding = binding;
        this.credentials = credentials;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(final String value) {
        this.uri = value;
    }

    public Binding getBinding() {
        return binding;
    }

    public void setBinding(final Binding value) {
        this.binding = value;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(final String value) {
        this.credentials = value;
    }

    @Override
    public String toString() {
        return "WebResource{" + "uri=" + uri
                + ", binding=" + binding
                + ", credentials=" + credentials + "}";
    }
}
