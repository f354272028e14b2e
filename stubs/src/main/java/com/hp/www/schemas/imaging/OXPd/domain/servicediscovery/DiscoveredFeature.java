// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveredFeature {

    protected String resourceType;
    protected String revision;

    public DiscoveredFeature() {
    }

    public DiscoveredFeature(final String resourceType, final String revision) {
        this.resourceType = resourceType;
        this.revision = revision;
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

    @Override
    public String toString() {
        return "DiscoveredFeature{" + "resourceType=" + resourceType
                + ", revision=" + revision + "}";
    }
}
