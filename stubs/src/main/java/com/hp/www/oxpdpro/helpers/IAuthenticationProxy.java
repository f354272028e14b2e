// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;

/**
 * The professional-line printer's authentication service.
 */
public interface IAuthenticationProxy {

    Binding[] GetSupportedAgentBindings();
}
