// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterface;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;

final class Discovery {

    private Discovery() {
    }

    /** Address of the first interface of the resource type in the tree. */
    static String uriOf(final OXPdDiscoveryTree tree, final String resourceType, final String revision)
            throws ServiceNotFoundInDiscoveryTreeException {
        if (tree != null && tree.getDiscoveredInterfaces() != null) {
            for (DiscoveredInterface i : tree.getDiscoveredInterfaces().getDiscoveredInterface()) {
                if (resourceType.equals(i.getResourceType()) && i.getUri() != null) {
                    return i.getUri();
                }
            }
        }
        throw new ServiceNotFoundInDiscoveryTreeException(resourceType, revision);
    }
}
