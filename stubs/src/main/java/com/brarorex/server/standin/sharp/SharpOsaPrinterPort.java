/*
 * Stands in for the printer: the operations a Sharp OSA (or Toshiba eConnect) printer serves on its OSA
 * core web service, answered from the in-memory state of a SharpOsaPrinter. The operations the back end
 * serves itself (hello, authorize, events, ...) are not the printer's and are refused.
 */
package com.brarorex.server.standin.sharp;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.WebServiceException;

import jp.sc.schemas.mfp.osa_1_1.*;

@WebService(endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap", serviceName = "MFPCoreWS",
        portName = "MFPCoreWSSoap", targetNamespace = MFPCoreWSSoap.NAMESPACE)
public class SharpOsaPrinterPort implements MFPCoreWSSoap {

    private final SharpOsaPrinter printer;

    @Resource
    private WebServiceContext context;

    SharpOsaPrinterPort(SharpOsaPrinter printer) {
        this.printer = printer;
    }

    private void checkLicenseHeader() {
        // every call of the back end carries the security header with its licence key
        printer.headerReceived(context);
    }

    @Override
    public GetDeviceSettingsResponse getDeviceSettings(GetDeviceSettings parameters) {
        checkLicenseHeader();
        return printer.deviceSettings(parameters.getGeneric());
    }

    @Override
    public SubscribeResponse subscribe(Subscribe parameters) {
        checkLicenseHeader();
        printer.subscribe(parameters.getEventType(), parameters.getSinkURL().getValue(), parameters.isAction());
        SubscribeResponse response = new SubscribeResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public ShowScreenResponse showScreen(ShowScreen parameters) {
        checkLicenseHeader();
        printer.showScreen(parameters.getUISessionId(), parameters.getScreenAddr());
        ShowScreenResponse response = new ShowScreenResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public EnableDeviceResponse enableDevice(EnableDevice parameters) {
        checkLicenseHeader();
        printer.enable(parameters.getXmlDocAcl(), parameters.getXmlDocLimits());
        EnableDeviceResponse response = new EnableDeviceResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public CreateJobResponse createJob(CreateJob parameters) {
        checkLicenseHeader();
        CreateJobResponse response = new CreateJobResponse();
        response.setGeneric(parameters.getGeneric());
        response.setJobId(printer.createJob(parameters.getJobType(), parameters.getUISessionId()));
        return response;
    }

    @Override
    public GetJobSettableElementsResponse getJobSettableElements(GetJobSettableElements parameters) {
        checkLicenseHeader();
        GetJobSettableElementsResponse response = new GetJobSettableElementsResponse();
        response.setGeneric(parameters.getGeneric());
        response.setXmlDocOut(printer.settableElements(parameters.getArg().getJobType()));
        return response;
    }

    @Override
    public SetJobElementsResponse setJobElements(SetJobElements parameters) {
        checkLicenseHeader();
        printer.job(parameters.getJobId()).setElements(parameters.getConfigData());
        SetJobElementsResponse response = new SetJobElementsResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public ExecuteJobResponse executeJob(ExecuteJob parameters) {
        checkLicenseHeader();
        printer.job(parameters.getJobId()).execute();
        ExecuteJobResponse response = new ExecuteJobResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public NotifyReadEndResponse notifyReadEnd(NotifyReadEnd parameters) {
        checkLicenseHeader();
        printer.job(parameters.getJobId()).readEnd();
        NotifyReadEndResponse response = new NotifyReadEndResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public GetJobStatusResponse getJobStatus(GetJobStatus parameters) {
        checkLicenseHeader();
        GetJobStatusResponse response = new GetJobStatusResponse();
        response.setGeneric(parameters.getGeneric());
        response.setJobStatus(printer.job(parameters.getJobId()).status());
        return response;
    }

    @Override
    public GetJobResultsResponse getJobResults(GetJobResults parameters) {
        checkLicenseHeader();
        GetJobResultsResponse response = new GetJobResultsResponse();
        response.setGeneric(parameters.getGeneric());
        response.setExecutedJobs(printer.jobResults(parameters.getArg().getJobId()));
        return response;
    }

    @Override
    public CloseJobResponse closeJob(CloseJob parameters) {
        checkLicenseHeader();
        printer.closeJob(parameters.getJobId());
        CloseJobResponse response = new CloseJobResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    @Override
    public CancelJobResponse cancelJob(CancelJob parameters) {
        checkLicenseHeader();
        printer.job(parameters.getJobId()).cancel();
        CancelJobResponse response = new CancelJobResponse();
        response.setGeneric(parameters.getGeneric());
        return response;
    }

    private static WebServiceException notServed(String operation) {
        return new WebServiceException(operation + " is served by the back end, not by the printer");
    }

    @Override
    public HelloResponse hello(Hello parameters) {
        throw notServed("Hello");
    }

    @Override
    public AuthenticateResponse authenticate(Authenticate parameters) {
        throw notServed("Authenticate");
    }

    @Override
    public EventResponse event(Event parameters) {
        throw notServed("Event");
    }

    @Override
    public AuthorizeResponse authorize(Authorize parameters) {
        throw notServed("Authorize");
    }

    @Override
    public AuthorizeExResponse authorizeEx(AuthorizeEx parameters) {
        throw notServed("AuthorizeEx");
    }

    @Override
    public GetUserInfoResponse getUserInfo(GetUserInfo parameters) {
        throw notServed("GetUserInfo");
    }

    @Override
    public NotifyUserCredentialsResponse notifyUserCredentials(NotifyUserCredentials parameters) {
        throw notServed("NotifyUserCredentials");
    }

    @Override
    public AliveResponse alive(Alive parameters) {
        throw notServed("Alive");
    }

    @Override
    public GetLoginUserResponse getLoginUser(GetLoginUser parameters) {
        throw notServed("GetLoginUser");
    }

    @Override
    public GetTotalCountersResponse getTotalCounters(GetTotalCounters parameters) {
        throw notServed("GetTotalCounters");
    }

    @Override
    public SetDeviceContextResponse setDeviceContext(SetDeviceContext parameters) {
        throw notServed("SetDeviceContext");
    }
}
