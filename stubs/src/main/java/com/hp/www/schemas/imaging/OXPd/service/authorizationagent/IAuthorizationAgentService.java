// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authorizationagent;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Authorization agent a printer asks which applications a signed-in user may use (served by this project).
 */
@WebService(name = "IAuthorizationAgentService", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/authorizationagent/2013/03/01")
public interface IAuthorizationAgentService {

    @WebMethod
    @WebResult(name = "authorizeUserResult")
    UserAuthorizationResult authorizeUser(@WebParam(name = "userAuthorizationData") UserAuthorizationData userAuthorizationData,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    void changeNotification(@WebParam(name = "changeNotificationEventData") ChangeNotificationEventData changeNotificationEventData,
            @WebParam(name = "serverContextId") String serverContextId);
}
