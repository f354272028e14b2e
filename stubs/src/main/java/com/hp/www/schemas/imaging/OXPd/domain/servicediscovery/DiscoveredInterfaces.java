// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveredInterfaces {

    protected List<DiscoveredInterface> discoveredInterface;

    public DiscoveredInterfaces() {
    }

    public DiscoveredInterfaces(final List<DiscoveredInterface> discoveredInterface) {
        this.discoveredInterface = discoveredInterface;
    }

    public List<DiscoveredInterface> getDiscoveredInterface() {
        if (discoveredInterface == null) {
            discoveredInterface = new ArrayList<>();
        }
        return discoveredInterface;
    }

    @Override
    public String toString() {
        return "DiscoveredInterfaces{" + "discoveredInterface=" + discoveredInterface + "}";
    }
}
