// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.quota.ProxyConfiguration;

/**
 * The printer's quota service.
 */
public interface IQuotaProxy {

    Binding[] GetSupportedAgentBindings();

    void SetConfiguration(ProxyConfiguration configuration) throws OXPdFaultException;
}
