// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.statisticsagent;

import com.hp.www.schemas.imaging.OXPd.common.Ack;
import com.hp.www.schemas.imaging.OXPd.common.XMLElementContainer;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Statistics agent a printer reports finished jobs to (served by this project).
 */
@WebService(name = "IStatisticsAgentService", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/statisticsagent/2014/06/26")
public interface IStatisticsAgentService {

    @WebMethod
    void printedSheetDeliveredNotification(@WebParam(name = "deviceId") String deviceId,
            @WebParam(name = "jobId") String jobId,
            @WebParam(name = "payload") XMLElementContainer payload,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    void scannedSheetDeliveredNotification(@WebParam(name = "deviceId") String deviceId,
            @WebParam(name = "jobId") String jobId,
            @WebParam(name = "payload") XMLElementContainer payload,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "endJobNotificationResult")
    Ack endJobNotification(@WebParam(name = "deviceId") String deviceId,
            @WebParam(name = "jobId") String jobId,
            @WebParam(name = "ordinal") long ordinal,
            @WebParam(name = "payload") XMLElementContainer payload,
            @WebParam(name = "serverContextId") String serverContextId);
}
