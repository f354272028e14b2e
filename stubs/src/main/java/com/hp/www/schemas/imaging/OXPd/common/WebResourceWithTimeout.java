// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Holds a web endpoint's URI, binding and credentials plus two int timeouts, and JAXB binds each
 * field directly. The no-arg constructor leaves the strings and binding null and both timeouts at
 * 0. The setters store whatever they are given, with no range check.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WebResourceWithTimeout {

    protected String uri;
    protected Binding binding;
    protected String credentials;
    protected int responseTimeout;
    protected int connectionTimeout;

    public WebResourceWithTimeout() {
    }

    public WebResourceWithTimeout(final String uri, final Binding binding, final String credentials, final int responseTimeout, final int connectionTimeout) {
        this.uri = uri;
        this.binding = binding;
        this.credentials = credentials;
        this.responseTimeout = responseTimeout;
        this.connectionTimeout = connectionTimeout;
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

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(final int value) {
        this.responseTimeout = value;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(final int value) {
        this.connectionTimeout = value;
    }

    @Override
    public String toString() {
        return "WebResourceWithTimeout{" + "uri=" + uri
                + ", binding=" + binding
                + ", credentials=" + credentials
                + ", responseTimeout=" + responseTimeout
                + ", connectionTimeout=" + connectionTimeout + "}";
    }
}
