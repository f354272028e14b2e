/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): the port interface of the
 * OSA core web service. The printer serves the job and screen operations; the server serves hello,
 * authentication, authorisation, events, user info, card swipes and keep-alive. Document/literal, one
 * element per message; the security header travels beside the body.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "MFPCoreWSSoap", targetNamespace = MFPCoreWSSoap.NAMESPACE)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(SECURITYSOAPHEADERTYPE.class)
public interface MFPCoreWSSoap {

    String NAMESPACE = "urn:schemas-sc-jp:mfp:osa-1-1";

    @WebMethod(operationName = "Hello", action = NAMESPACE + "/Hello")
    @WebResult(name = "HelloResponse", targetNamespace = NAMESPACE, partName = "parameters")
    HelloResponse hello(@WebParam(name = "Hello", targetNamespace = NAMESPACE, partName = "parameters") Hello parameters);

    @WebMethod(operationName = "Authenticate", action = NAMESPACE + "/Authenticate")
    @WebResult(name = "AuthenticateResponse", targetNamespace = NAMESPACE, partName = "parameters")
    AuthenticateResponse authenticate(@WebParam(name = "Authenticate", targetNamespace = NAMESPACE, partName = "parameters") Authenticate parameters);

    @WebMethod(operationName = "Event", action = NAMESPACE + "/Event")
    @WebResult(name = "EventResponse", targetNamespace = NAMESPACE, partName = "parameters")
    EventResponse event(@WebParam(name = "Event", targetNamespace = NAMESPACE, partName = "parameters") Event parameters);

    @WebMethod(operationName = "Authorize", action = NAMESPACE + "/Authorize")
    @WebResult(name = "AuthorizeResponse", targetNamespace = NAMESPACE, partName = "parameters")
    AuthorizeResponse authorize(@WebParam(name = "Authorize", targetNamespace = NAMESPACE, partName = "parameters") Authorize parameters);

    @WebMethod(operationName = "AuthorizeEx", action = NAMESPACE + "/AuthorizeEx")
    @WebResult(name = "AuthorizeExResponse", targetNamespace = NAMESPACE, partName = "parameters")
    AuthorizeExResponse authorizeEx(@WebParam(name = "AuthorizeEx", targetNamespace = NAMESPACE, partName = "parameters") AuthorizeEx parameters);

    @WebMethod(operationName = "GetUserInfo", action = NAMESPACE + "/GetUserInfo")
    @WebResult(name = "GetUserInfoResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetUserInfoResponse getUserInfo(@WebParam(name = "GetUserInfo", targetNamespace = NAMESPACE, partName = "parameters") GetUserInfo parameters);

    @WebMethod(operationName = "NotifyUserCredentials", action = NAMESPACE + "/NotifyUserCredentials")
    @WebResult(name = "NotifyUserCredentialsResponse", targetNamespace = NAMESPACE, partName = "parameters")
    NotifyUserCredentialsResponse notifyUserCredentials(@WebParam(name = "NotifyUserCredentials", targetNamespace = NAMESPACE, partName = "parameters") NotifyUserCredentials parameters);

    @WebMethod(operationName = "Alive", action = NAMESPACE + "/Alive")
    @WebResult(name = "AliveResponse", targetNamespace = NAMESPACE, partName = "parameters")
    AliveResponse alive(@WebParam(name = "Alive", targetNamespace = NAMESPACE, partName = "parameters") Alive parameters);

    @WebMethod(operationName = "GetLoginUser", action = NAMESPACE + "/GetLoginUser")
    @WebResult(name = "GetLoginUserResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetLoginUserResponse getLoginUser(@WebParam(name = "GetLoginUser", targetNamespace = NAMESPACE, partName = "parameters") GetLoginUser parameters);

    @WebMethod(operationName = "GetTotalCounters", action = NAMESPACE + "/GetTotalCounters")
    @WebResult(name = "GetTotalCountersResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetTotalCountersResponse getTotalCounters(@WebParam(name = "GetTotalCounters", targetNamespace = NAMESPACE, partName = "parameters") GetTotalCounters parameters);

    @WebMethod(operationName = "SetDeviceContext", action = NAMESPACE + "/SetDeviceContext")
    @WebResult(name = "SetDeviceContextResponse", targetNamespace = NAMESPACE, partName = "parameters")
    SetDeviceContextResponse setDeviceContext(@WebParam(name = "SetDeviceContext", targetNamespace = NAMESPACE, partName = "parameters") SetDeviceContext parameters);

    @WebMethod(operationName = "GetDeviceSettings", action = NAMESPACE + "/GetDeviceSettings")
    @WebResult(name = "GetDeviceSettingsResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetDeviceSettingsResponse getDeviceSettings(@WebParam(name = "GetDeviceSettings", targetNamespace = NAMESPACE, partName = "parameters") GetDeviceSettings parameters);

    @WebMethod(operationName = "Subscribe", action = NAMESPACE + "/Subscribe")
    @WebResult(name = "SubscribeResponse", targetNamespace = NAMESPACE, partName = "parameters")
    SubscribeResponse subscribe(@WebParam(name = "Subscribe", targetNamespace = NAMESPACE, partName = "parameters") Subscribe parameters);

    @WebMethod(operationName = "ShowScreen", action = NAMESPACE + "/ShowScreen")
    @WebResult(name = "ShowScreenResponse", targetNamespace = NAMESPACE, partName = "parameters")
    ShowScreenResponse showScreen(@WebParam(name = "ShowScreen", targetNamespace = NAMESPACE, partName = "parameters") ShowScreen parameters);

    @WebMethod(operationName = "EnableDevice", action = NAMESPACE + "/EnableDevice")
    @WebResult(name = "EnableDeviceResponse", targetNamespace = NAMESPACE, partName = "parameters")
    EnableDeviceResponse enableDevice(@WebParam(name = "EnableDevice", targetNamespace = NAMESPACE, partName = "parameters") EnableDevice parameters);

    @WebMethod(operationName = "CreateJob", action = NAMESPACE + "/CreateJob")
    @WebResult(name = "CreateJobResponse", targetNamespace = NAMESPACE, partName = "parameters")
    CreateJobResponse createJob(@WebParam(name = "CreateJob", targetNamespace = NAMESPACE, partName = "parameters") CreateJob parameters);

    @WebMethod(operationName = "GetJobSettableElements", action = NAMESPACE + "/GetJobSettableElements")
    @WebResult(name = "GetJobSettableElementsResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetJobSettableElementsResponse getJobSettableElements(@WebParam(name = "GetJobSettableElements", targetNamespace = NAMESPACE, partName = "parameters") GetJobSettableElements parameters);

    @WebMethod(operationName = "SetJobElements", action = NAMESPACE + "/SetJobElements")
    @WebResult(name = "SetJobElementsResponse", targetNamespace = NAMESPACE, partName = "parameters")
    SetJobElementsResponse setJobElements(@WebParam(name = "SetJobElements", targetNamespace = NAMESPACE, partName = "parameters") SetJobElements parameters);

    @WebMethod(operationName = "ExecuteJob", action = NAMESPACE + "/ExecuteJob")
    @WebResult(name = "ExecuteJobResponse", targetNamespace = NAMESPACE, partName = "parameters")
    ExecuteJobResponse executeJob(@WebParam(name = "ExecuteJob", targetNamespace = NAMESPACE, partName = "parameters") ExecuteJob parameters);

    @WebMethod(operationName = "NotifyReadEnd", action = NAMESPACE + "/NotifyReadEnd")
    @WebResult(name = "NotifyReadEndResponse", targetNamespace = NAMESPACE, partName = "parameters")
    NotifyReadEndResponse notifyReadEnd(@WebParam(name = "NotifyReadEnd", targetNamespace = NAMESPACE, partName = "parameters") NotifyReadEnd parameters);

    @WebMethod(operationName = "GetJobStatus", action = NAMESPACE + "/GetJobStatus")
    @WebResult(name = "GetJobStatusResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetJobStatusResponse getJobStatus(@WebParam(name = "GetJobStatus", targetNamespace = NAMESPACE, partName = "parameters") GetJobStatus parameters);

    @WebMethod(operationName = "GetJobResults", action = NAMESPACE + "/GetJobResults")
    @WebResult(name = "GetJobResultsResponse", targetNamespace = NAMESPACE, partName = "parameters")
    GetJobResultsResponse getJobResults(@WebParam(name = "GetJobResults", targetNamespace = NAMESPACE, partName = "parameters") GetJobResults parameters);

    @WebMethod(operationName = "CloseJob", action = NAMESPACE + "/CloseJob")
    @WebResult(name = "CloseJobResponse", targetNamespace = NAMESPACE, partName = "parameters")
    CloseJobResponse closeJob(@WebParam(name = "CloseJob", targetNamespace = NAMESPACE, partName = "parameters") CloseJob parameters);

    @WebMethod(operationName = "CancelJob", action = NAMESPACE + "/CancelJob")
    @WebResult(name = "CancelJobResponse", targetNamespace = NAMESPACE, partName = "parameters")
    CancelJobResponse cancelJob(@WebParam(name = "CancelJob", targetNamespace = NAMESPACE, partName = "parameters") CancelJob parameters);
}
