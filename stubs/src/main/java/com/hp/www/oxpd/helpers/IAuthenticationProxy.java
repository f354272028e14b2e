// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.authentication.AuthenticationAgentRecord;

/**
 * The printer's authentication service.
 */
public interface IAuthenticationProxy {

    Binding[] GetSupportedAgentBindings();

    AuthenticationAgentRecord[] GetAuthenticationAgentRecords() throws OXPdFaultException;

    void RegisterAuthenticationAgent(AuthenticationAgentRecord record) throws OXPdFaultException;

    void UnregisterAuthenticationAgent(String authenticationAgentId) throws OXPdFaultException;

    String ReserveAuthenticationContext(String authenticationAgentId) throws OXPdFaultException;

    void ReleaseAuthenticationContext(String authenticationContextId) throws OXPdFaultException;
}
