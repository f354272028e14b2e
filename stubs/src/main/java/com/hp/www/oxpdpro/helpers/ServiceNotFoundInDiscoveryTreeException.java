// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

/**
 * The printer's discovery tree lists no interface of the wanted resource type.
 */
public class ServiceNotFoundInDiscoveryTreeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String resourceType;
    private final String revision;

    public ServiceNotFoundInDiscoveryTreeException(final String resourceType, final String revision) {
        super("No interface " + resourceType + " (revision " + revision + ") in the discovery tree");
        this.resourceType = resourceType;
        this.revision = revision;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getRevision() {
        return revision;
    }
}
