// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Callback a printer sends accessory (card reader) events to (served by this project).
 */
@WebService(name = "IAccessoriesServiceCallback", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/accessories/2010/04/14")
public interface IAccessoriesServiceCallback {

    @WebMethod
    void ownedAccessoryEvent(@WebParam(name = "ownedAccessoryEventData") OwnedAccessoryEventData ownedAccessoryEventData);

    @WebMethod
    void hidReportEvent(@WebParam(name = "hidReportEventData") HidReportEventData hidReportEventData);

    @WebMethod
    void remoteHidReportEvent(@WebParam(name = "encryptedDataContainer") String encryptedDataContainer);
}
