// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Callback a printer reports scan job progress to (served by this project).
 */
@WebService(name = "IScanServiceCallback", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/scan")
public interface IScanServiceCallback {

    @WebMethod
    void scanJobEvent(@WebParam(name = "scanJobEventData") ScanJobEventData scanJobEventData);

    @WebMethod
    void remoteScanJobEvent(@WebParam(name = "remoteScanJobEvent") String remoteScanJobEvent);
}
