// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.authorization.Permission;
import com.hp.www.schemas.imaging.OXPd.service.authorization.ProxyConfiguration;

/**
 * The printer's authorization service.
 */
public interface IAuthorizationProxy {

    Permission[] GetPermissions(String languageCode) throws OXPdFaultException;

    Binding[] GetSupportedAgentBindings();

    ProxyConfiguration GetConfiguration() throws OXPdFaultException;

    void SetConfiguration(ProxyConfiguration configuration) throws OXPdFaultException;
}
