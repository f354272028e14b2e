// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.HomescreenMessage;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.UIAttributes;

/**
 * The printer's user interface configuration service.
 */
public interface IUIConfigurationProxy {

    UIAttributes GetUIAttributes() throws OXPdFaultException;

    void SetHomescreenMessage(HomescreenMessage message) throws OXPdFaultException;

    void SetDefaultApplication(String applicationId) throws OXPdFaultException;

    TopLevelButtonRecord GetTopLevelButtonRecord(String buttonId) throws OXPdFaultException;

    void RegisterTopLevelButton(TopLevelButtonRecord button) throws OXPdFaultException;

    void UnregisterTopLevelButton(String buttonId) throws OXPdFaultException;

    void EndUserSession(String uiContextId) throws OXPdFaultException;

    String ReserveUIContext(String uri) throws OXPdFaultException;

    void ReleaseUIContext(String uiContextId) throws OXPdFaultException;
}
