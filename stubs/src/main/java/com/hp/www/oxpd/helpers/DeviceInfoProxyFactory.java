// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;

/**
 * Creates the proxy of the printer service the discovery tree lists as OXPd:DeviceInfo.
 */
public class DeviceInfoProxyFactory {

    public IDeviceInfoProxy CreateProxy(final OXPdDiscoveryTree discoveryTree, final String host, final String adminPassword)
            throws ServiceNotFoundInDiscoveryTreeException {
        final String uri = Discovery.uriOf(discoveryTree, "OXPd:DeviceInfo", "1.0");
        return LocalEndpoints.connect(uri, IDeviceInfoProxy.class, host, adminPassword);
    }
}
