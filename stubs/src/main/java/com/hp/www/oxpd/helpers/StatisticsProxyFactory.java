// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;

/**
 * Creates the proxy of the printer service the discovery tree lists as OXPd:Statistics.
 */
public class StatisticsProxyFactory {

    public IStatisticsProxy CreateProxy(final OXPdDiscoveryTree discoveryTree, final String host, final String adminPassword)
            throws ServiceNotFoundInDiscoveryTreeException {
        final String uri = Discovery.uriOf(discoveryTree, "OXPd:Statistics", "1.0");
        return LocalEndpoints.connect(uri, IStatisticsProxy.class, host, adminPassword);
    }
}
