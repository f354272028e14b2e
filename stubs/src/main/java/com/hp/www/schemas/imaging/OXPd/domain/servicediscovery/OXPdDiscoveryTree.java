// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "OXPdDiscoveryTree")
public class OXPdDiscoveryTree {

    protected DiscoveredFeatures discoveredFeatures;
    protected DiscoveredInterfaces discoveredInterfaces;

    public OXPdDiscoveryTree() {
    }

    public OXPdDiscoveryTree(final DiscoveredFeatures discoveredFeatures, final DiscoveredInterfaces discoveredInterfaces) {
        this.discoveredFeatures = discoveredFeatures;
        this.discoveredInterfaces = discoveredInterfaces;
    }

    public DiscoveredFeatures getDiscoveredFeatures() {
        return discoveredFeatures;
    }

    public void setDiscoveredFeatures(final DiscoveredFeatures value) {
        this.discoveredFeatures = value;
    }

    public DiscoveredInterfaces getDiscoveredInterfaces() {
        return discoveredInterfaces;
    }

    public void setDiscoveredInterfaces(final DiscoveredInterfaces value) {
        this.discoveredInterfaces = value;
    }

    @Override
    public String toString() {
        return "OXPdDiscoveryTree{" + "discoveredFeatures=" + discoveredFeatures
                + ", discoveredInterfaces=" + discoveredInterfaces + "}";
    }
}
