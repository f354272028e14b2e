// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveredInterface {

    protected String resourceType;
    protected String revision;
    protected String uri;
    protected String manifestUri;

    public DiscoveredInterface() {
    }

    public DiscoveredInterface(final String resourceType, final String revision, final String uri, final String manifestUri) {
        this.resourceType = resourceType;
        this.revision = revision;
        this.uri = uri;
        this.manifestUri = manifestUri;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(final String value) {
        this.resourceType = value;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(final String value) {
        this.revision = value;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(final String value) {
        this.uri = value;
    }

    public String getManifestUri() {
        return manifestUri;
    }

    public void setManifestUri(final String value) {
        this.manifestUri = value;
    }

    @Override
    public String toString() {
        return "DiscoveredInterface{" + "resourceType=" + resourceType
                + ", revision=" + revision
                + ", uri=" + uri
                + ", manifestUri=" + manifestUri + "}";
    }
}
