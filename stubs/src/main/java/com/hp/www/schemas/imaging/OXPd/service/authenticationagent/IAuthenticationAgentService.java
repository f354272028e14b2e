// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authenticationagent;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Authentication agent a printer calls while a user signs in (served by this project).
 */
@WebService(name = "IAuthenticationAgentService", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/authenticationagent/2013/03/01")
public interface IAuthenticationAgentService {

    @WebMethod
    @WebResult(name = "getPrePromptResultResult")
    PrePromptResult getPrePromptResult(@WebParam(name = "authenticationContextId") String authenticationContextId,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "getPostPromptResultResult")
    PostPromptResult getPostPromptResult(@WebParam(name = "authenticationContextId") String authenticationContextId,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    void signOutNotification(@WebParam(name = "authenticationContextId") String authenticationContextId,
            @WebParam(name = "serverContextId") String serverContextId);
}
