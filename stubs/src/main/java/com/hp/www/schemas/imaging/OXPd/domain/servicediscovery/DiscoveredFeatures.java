// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveredFeatures {

    protected List<DiscoveredFeature> discoveredFeature;

    public DiscoveredFeatures() {
    }

    public DiscoveredFeatures(final List<DiscoveredFeature> discoveredFeature) {
        this.discoveredFeature = discoveredFeature;
    }

    public List<DiscoveredFeature> getDiscoveredFeature() {
        if (discoveredFeature == null) {
            discoveredFeature = new ArrayList<>();
        }
        return discoveredFeature;
    }

    @Override
    public String toString() {
        return "DiscoveredFeatures{" + "discoveredFeature=" + discoveredFeature + "}";
    }
}
