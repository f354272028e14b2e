package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionField;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.service.ServerConfig;
import com.sun.xml.ws.developer.WSBindingProvider;

import jakarta.xml.ws.BindingProvider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.ACCESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.ARGSETTABLETYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.CancelJob;
import jp.sc.schemas.mfp.osa_1_1.CancelJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CloseJob;
import jp.sc.schemas.mfp.osa_1_1.CloseJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CreateJob;
import jp.sc.schemas.mfp.osa_1_1.CreateJobResponse;
import jp.sc.schemas.mfp.osa_1_1.EADDRESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPSHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.EnableDevice;
import jp.sc.schemas.mfp.osa_1_1.EnableDeviceResponse;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJob;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJobResponse;
import jp.sc.schemas.mfp.osa_1_1.GETJOBRESULTSARG1TYPE;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobResults;
import jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatus;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatusResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEndResponse;
import jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE;
import jp.sc.schemas.mfp.osa_1_1.SECURITYSOAPHEADERTYPE;
import jp.sc.schemas.mfp.osa_1_1.SHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.SetJobElements;
import jp.sc.schemas.mfp.osa_1_1.SetJobElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.ShowScreen;
import jp.sc.schemas.mfp.osa_1_1.ShowScreenResponse;
import jp.sc.schemas.mfp.osa_1_1.Subscribe;
import jp.sc.schemas.mfp.osa_1_1.SubscribeResponse;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Interface to Sharp OSA SOAP services.
 * 
 * A null SOAP response means the response could not be deserialized (the SOAP
 * response message probably isn't compliant with the XSD). Such a response is
 * reported by throwing an {@link ApplicationException}.
 */
@Component
public class OsaSoapOutbound {
  private final static Logger logger = LoggerFactory.getLogger(OsaSoapOutbound.class);

  private final ServerConfig serverConfig;
  private final MFPCoreWebServicePortFactory webServicePortFactory;

  /**
   * Both dependencies are injected through the constructor and never reassigned.
   */
  @Autowired
  public OsaSoapOutbound(final ServerConfig serverConfig, final MFPCoreWebServicePortFactory webServicePortFactory) {
    this.serverConfig = serverConfig;
    this.webServicePortFactory = webServicePortFactory;
  }

  /**
   * A null response is the only failure handled here. It is logged and turned into an
   * ApplicationException so callers never receive a null response object. A non-null response
   * passes through unchecked.
   */
  private static <T> void handleNullResponse(@Nullable final T response, final Class<T> responseClass) {
    // A null response means the SOAP response could not be deserialized
    if (response == null) {
      String msg = String.format("Received null SOAP response of type %s", responseClass.getName());
      logger.error(msg);
      throw new ApplicationException(msg);
    }
  }

  /**
   * A fresh port is configured on every call. The endpoint, the timeouts and the security header
   * all come from the given session, so the port must not be shared between sessions once it is
   * returned.
   */
  private MFPCoreWSSoap getWebServiceProxy(final DeviceSession deviceSession) {
    MFPCoreWSSoap wc = webServicePortFactory.getPort();

    Map<String, Object> requestContext = ((BindingProvider) wc).getRequestContext();
    // The endpoint is set per call from the session, so one factory can serve any number of
    // devices.
    requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, deviceSession.getEndpointAddress());
    // 10 second connect timeout (ms)
    requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
    // 30 second request timeout (ms)
    requestContext.put("com.sun.xml.ws.request.timeout", 30000);
    // The security header carries the session credentials and the license key of the session's
    // device type. It is sent as an outbound header on every request made through this port.
    SECURITYSOAPHEADERTYPE securityHeader = new SECURITYSOAPHEADERTYPE();
    securityHeader.setCredentials(deviceSession.getCredentials());
    securityHeader.setLicenseKey(deviceSession.getOSADeviceType().getLicenseKey());
    ((WSBindingProvider) wc).setOutboundHeaders(securityHeader);
    return wc;
  }

  /**
   * Every call makes a round trip to the device. A null response becomes an ApplicationException.
   */
  private GetDeviceSettingsResponse getDeviceSettings(final DeviceSession deviceSession) {
    GetDeviceSettings settings = new GetDeviceSettings();
    settings.setGeneric(deviceSession.getGeneric());
    GetDeviceSettingsResponse response = getWebServiceProxy(deviceSession).getDeviceSettings(settings);
    handleNullResponse(response, GetDeviceSettingsResponse.class);
    return response;
  }

  /**
   * This performs a GetDeviceSettings request on each call, and the result is not cached.
   */
  public boolean isACMInstalled(final DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC));
    return OsaUtil.isACMInstalled(getDeviceSettings(deviceSession));
  }

  /**
   * Subscribe to the USER_LOGOUT, SYSTEM_ERROR, SCAN_COMPLETED, JOB_COMPLETED
   * and MODE_EXITED events.
   * 
   * Note: the scan completed event only notifies in the MFP UI that the scan has
   * completed. Status retrieval is done by the SCAN job (GetJobStatus).
   * 
   * @param deviceSession
   *          SharpDeviceSession must define the following fields:
   *          {@link DeviceSessionField#GENERIC},
   *          {@link DeviceSessionField#PAPERCUT_HOSTNAME}
   */
  public void subscribeToRequiredEvents(final DeviceSession deviceSession) {
    // PAPERCUT_HOSTNAME is required because the callback URL sent to the device is built from it.
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.PAPERCUT_HOSTNAME));

    logger.debug("Subscribe to events. Secure: {}, Device URL: {}", deviceSession.isSecure(),
        deviceSession.getEndpointAddress());

    MFPCoreWSSoap wc = getWebServiceProxy(deviceSession);

    Subscribe subscribeParams = new Subscribe();
    subscribeParams.setGeneric(deviceSession.getGeneric());

    ACCESSPOINTTYPE apt = new ACCESSPOINTTYPE();
    apt.setURLType(EADDRESSPOINTTYPE.SOAP);
    // The port has to match the scheme. A secure session uses the server SSL port and any other
    // session uses the plain port, so the device calls back on the listener that serves that
    // scheme.
    int accessPointPort = deviceSession.isSecure() ? serverConfig.getServerSslPort() : serverConfig.getServerPort();

    // This is the sink URL the device calls back to for each subscribed event. It is built from
    // the PapercutHostname field, which is why that field is required above.
    String accessPointUrl = UrlUtil.createURL(deviceSession.isSecure(), deviceSession.getPapercutHostname(),
            accessPointPort, deviceSession.getOSADeviceType().getEndpointURI());
    apt.setValue(accessPointUrl);
    subscribeParams.setSinkURL(apt);
    // True means to subscribe: See docs for other semantics.
    subscribeParams.setAction(true);

    // One Subscribe object is reused and only its event type changes between calls. Each call is
    // checked on its own, so a null response stops the remaining subscriptions, while those
    // already sent stay in place on the device.
    subscribeParams.setEventType(EEVENTIDTYPE.ON_USER_LOGOUT);
    handleNullResponse(wc.subscribe(subscribeParams), SubscribeResponse.class);

    subscribeParams.setEventType(EEVENTIDTYPE.ON_SYSTEM_ERROR);
    handleNullResponse(wc.subscribe(subscribeParams), SubscribeResponse.class);

    // Not sure if this is actually needed, or even used. We explicitly check for 
    // scan status, which appears to provide more detail.
    subscribeParams.setEventType(EEVENTIDTYPE.ON_SCAN_COMPLETED);
    handleNullResponse(wc.subscribe(subscribeParams), SubscribeResponse.class);

    // TODO: Determine what this actually does. Looks like given its association 
    // with SCAN then it notifies when a JobStatus is changed. This is used to 
    // signal main menu return screen for COMPLETED/ABORTED SCAN Job. We prefer
    // explicit job status checks as it provides more detail.
    subscribeParams.setEventType(EEVENTIDTYPE.ON_JOB_COMPLETED);
    handleNullResponse(wc.subscribe(subscribeParams), SubscribeResponse.class);

    subscribeParams.setEventType(EEVENTIDTYPE.ON_MODE_EXITED);
    handleNullResponse(wc.subscribe(subscribeParams), SubscribeResponse.class);
  }

  /**
   * Show the device login screen. After successful authentication or if "user
   * authentication" is disabled on the device then the UI session update event
   * is triggered.
   * 
   * Note that when this method is inovked on an unlocked device, the vendor
   * closes the current UI session and starts a new one that will be passed
   * to the registered event handler. Any session (Scan) jobs in the closed
   * session will be closed as well.
   * 
   * @param deviceSession
   *          SharpDeviceSession must define the following fields:
   *          {@link DeviceSessionField#GENERIC},
   *          {@link DeviceSessionField#UI_SESSION_ID}
   */
  public void showLoginScreen(final DeviceSession deviceSession) {
    // A UI session ID is required here, unlike showUrlScreen and showTopLevelScreen, which fall
    // back to an empty string.
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID));

    logger.debug("Showing login screen to give control back to login app. UI Session ID: {}, Device URL: {}",
        deviceSession.getSharpUiSessionId(), deviceSession.getEndpointAddress());

    SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
    screenType.setMfpScreen(EMFPSHOWSCREENTYPE.LOGIN_SCREEN);
    ShowScreen params = new ShowScreen();
    params.setGeneric(deviceSession.getGeneric());
    params.setUISessionId(deviceSession.getSharpUiSessionId());
    params.setScreenAddr(screenType);
    handleNullResponse(getWebServiceProxy(deviceSession).showScreen(params), ShowScreenResponse.class);
  }

  /**
   * Show the device to a URL. An undefined UI session ID is sent as an empty
   * string.
   * 
   * @param deviceSession
   *          SharpDeviceSession must define the following fields:
   *          {@link DeviceSessionField#GENERIC}
   */
  public void showUrlScreen(final String url, final DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC));

    logger.debug("Show URL screen. URL: {} UI Session ID: {}, Device URL: {}", url, deviceSession.getSharpUiSessionId(),
        deviceSession.getEndpointAddress());

    ShowScreen params = new ShowScreen();
    params.setGeneric(deviceSession.getGeneric());
    // Only GENERIC is validated here, so the UI session ID may be absent. In that case an empty
    // string is sent instead of null.
    if (deviceSession.getSharpUiSessionId() != null) {
      params.setUISessionId(deviceSession.getSharpUiSessionId());
    } else {
      params.setUISessionId("");
    }
    SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
    screenType.setAppScreen(url);
    params.setScreenAddr(screenType);
    handleNullResponse(getWebServiceProxy(deviceSession).showScreen(params),
        ShowScreenResponse.class);
  }

  /**
   * Enable/Unlock a device in a logged-in state with respect to an underlying
   * vendor user account. Access Control List and Limit objects are configure and
   * applied to the vendor account. The API requires access to a pre-existing
   * logged-in session to apply the changes. If the target device is not
   * currently logged in the action will take effect upon user login at the
   * device.
   *
   * It is expected that {@link #enableDevice(DeviceSession, String)} is
   * called to complete the user login process as soon as possible after receiving
   * the UI session update event which starts the UI session.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, ACL and LIMITS.
   * @param sharpUserAccountId
   *          The account ID in the vendor domain to configure access for. The
   *          vendor account identifier will vary depending of "user
   *          authentication" is enabled or not:
   * 
   *          1) User authentication enabled. The identifier will be the same as
   *          the one passed in the login request.
   * 
   *          2) User authentication disabled. The identifier will be "Local".
   */
  public void enableDevice(final DeviceSession deviceSession, final String sharpUserAccountId) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.ACL, DeviceSessionField.LIMITS));

    // Blank covers null, empty and whitespace-only IDs. These are rejected before the ACL is
    // touched or a request is sent.
    if (StringUtils.isBlank(sharpUserAccountId)) {
      throw new IllegalArgumentException("Undefined sharpUserAccountId");
    }

    logger.debug("Enable device. Vendor User Account ID: {} Device URL: {}", sharpUserAccountId,
        deviceSession.getEndpointAddress());

    EnableDevice params = new EnableDevice();
    params.setGeneric(deviceSession.getGeneric());
    // The account ID is written into the ACL object held by the session itself before the request
    // is sent, so it stays set on the session after this call returns, whether or not the device
    // accepts it.
    deviceSession.getAcl().getUserInfo().setAccountId(sharpUserAccountId);
    params.setXmlDocAcl(deviceSession.getAcl());
    params.setXmlDocLimits(deviceSession.getLimits());
    handleNullResponse(getWebServiceProxy(deviceSession).enableDevice(params), EnableDeviceResponse.class);
  }

  public void showTopLevelScreen(DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC));

    logger.debug("Show top-level screen. UiSessionId: {} Device URL: {}", deviceSession.getSharpUiSessionId(),
        deviceSession.getEndpointAddress());

    ShowScreen params = new ShowScreen();
    params.setGeneric(deviceSession.getGeneric());
    // As in showUrlScreen, a missing UI session ID is sent as an empty string, because only
    // GENERIC is validated.
    if (deviceSession.getSharpUiSessionId() != null) {
      params.setUISessionId(deviceSession.getSharpUiSessionId());
    } else {
      params.setUISessionId("");
    }
    SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
    screenType.setMfpScreen(EMFPSHOWSCREENTYPE.TOP_LEVEL_SCREEN);
    params.setScreenAddr(screenType);
    handleNullResponse(getWebServiceProxy(deviceSession).showScreen(params), ShowScreenResponse.class);
  }

  void showNativeScreen(final DeviceSession deviceSession, final String mainMode) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID));

    logger.debug("Show native screen. UiSessionId: {} Device URL: {}", deviceSession.getSharpUiSessionId(),
        deviceSession.getEndpointAddress());

    SCREENINFOTYPE screenInfoType = new SCREENINFOTYPE();
    screenInfoType.setMainMode(mainMode);
    // An empty sub mode is sent, so only the main mode chooses the native screen.
    screenInfoType.setSubMode("");
    showScreen(deviceSession, screenInfoType);
  }

  /**
   * This also performs a GetDeviceSettings request, so it fails with an ApplicationException when
   * the response cannot be deserialized.
   */
  public Optional<String> getScanOsaApp(final DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession);

    String uri;
    // The Toshiba device type gets its own scan app path, and every other device type uses the
    // Sharp path. The resulting URL is then looked up in the device settings.
    if (OsaDeviceType.TOSHIBA_ECONN_N2.equals(deviceSession.getOSADeviceType())) {
      uri = "/device-web/toshiba-econnect-n2/scan-app";
    } else {
      uri = "/device-web/sharp-osa-n2/scan-app";
    }

    // The same scheme-to-port rule as in subscribeToRequiredEvents applies, so the URL looked up
    // matches the one the device knows.
    int port = deviceSession.isSecure() ? this.serverConfig.getServerSslPort() : this.serverConfig.getServerPort();
    String scanAppUrl = UrlUtil.createURL(deviceSession.isSecure(), deviceSession.getPapercutHostname(),
        port, uri);

    return OsaUtil.getScanOsaAppFromDeviceSettingsResponse(getDeviceSettings(deviceSession),
        scanAppUrl);
  }

  /**
   * Create a single SCAN job.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID, ENABLED
   *          and NO_SHARP_SCAN_JOB_ID.
   * 
   * @return The corresponding SCAN jobId created.
   */
  public String createScanJob(final DeviceSession deviceSession) {
    // Creating a job requires an enabled session and a UI session ID, and the session must not
    // already hold a scan job ID.
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC,
        DeviceSessionField.UI_SESSION_ID, DeviceSessionField.ENABLED, DeviceSessionField.NO_SHARP_SCAN_JOB_ID));

    logger.debug("Create scan job. UI Session ID: {} Device URL: {}", deviceSession.getSharpUiSessionId(),
        deviceSession.getEndpointAddress());

    CreateJob params = new CreateJob();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobType(EMFPJOBTYPE.SCAN);
    params.setUISessionId(deviceSession.getSharpUiSessionId());
    CreateJobResponse response = getWebServiceProxy(deviceSession).createJob(params);
    handleNullResponse(response, CreateJobResponse.class);

    // Only the uid part of the returned job ID is kept. The other calls on this job rebuild the
    // full job ID from it together with the UI session ID.
    String scanId = response.getJobId().getUid();
    logger.debug("Created scan job ID: {} for UI session ID: {}", scanId, deviceSession.getSharpUiSessionId());
    return scanId;
  }

  /**
   * Get the settable elements for a SCAN job.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining {@link DeviceSessionField#GENERIC}.
   * @return The settable elements of a SCAN job.
   */
  public XMLDOCDSCTYPE getScanSettableElements(final DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession, EnumSet.of(DeviceSessionField.GENERIC));

    GetJobSettableElements params = new GetJobSettableElements();
    params.setGeneric(deviceSession.getGeneric());

    ARGSETTABLETYPE arg1 = new ARGSETTABLETYPE();
    arg1.setJobType(EMFPJOBTYPE.SCAN);
    params.setArg(arg1);
    GetJobSettableElementsResponse response = getWebServiceProxy(deviceSession).getJobSettableElements(params);
    handleNullResponse(response, GetJobSettableElementsResponse.class);
    // The settable elements are logged and returned as-is, and are not checked for null.
    logger.debug("Get scan settable elements: {}", response.getXmlDocOut());
    return response.getXmlDocOut();
  }

  /**
   * Set corresponding SCAN job elements.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID,
   *          SHARP_SCAN_JOB_ID and ENABLED.
   * @param xmlDocSet
   *          Job element to specify for the corresponding SCAN job.
   */
  public void setScanJobElements(final DeviceSession deviceSession, final XMLDOCSETTYPE xmlDocSet) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.SHARP_SCAN_JOB_ID,
            DeviceSessionField.ENABLED));

    logger.debug("Set job elements, Scan Job ID: {} UI session ID: {}", deviceSession.getSharpScanJobId(),
        deviceSession.getSharpUiSessionId());

    SetJobElements params = new SetJobElements();
    params.setGeneric(deviceSession.getGeneric());
    // The job ID is rebuilt from the stored scan job ID, the current UI session ID and the SCAN
    // type. These must match the values the job was created with.
    params.setJobId(
        OsaUtil.createJobType(deviceSession.getSharpScanJobId(), deviceSession.getSharpUiSessionId(), EMFPJOBTYPE.SCAN));
    params.setConfigData(xmlDocSet);
    logger.debug("xmlDocSet: {}", xmlDocSet);
    // The loop only logs the items. Calling getComplex requires xmlDocSet to be non-null,
    // otherwise this throws before any request is sent.
    List<COMPLEXSETTYPE> xmlList = xmlDocSet.getComplex();
    for (COMPLEXSETTYPE item : xmlList) {
      logger.debug("Item: {}", item);
    }
    handleNullResponse(getWebServiceProxy(deviceSession).setJobElements(params), SetJobElementsResponse.class);
  }

  /**
   * Execute and commit corresponding SCAN job. The event {@code JOB_COMPLETED}
   * must be subscribed in order for this event to be raised.
   * 
   * Note this will only actually begin the scan (ask user to touch scan button)
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID,
   *          SHARP_SCAN_JOB_ID and ENABLED.
   */
  public void executeScanJob(final DeviceSession deviceSession) {
    // Execute runs only against a job that exists and an enabled session, so the same fields as
    // setScanJobElements are required.
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.SHARP_SCAN_JOB_ID,
            DeviceSessionField.ENABLED));

    logger.debug("Execute scan job, scan job ID: {} UI session ID: {}", deviceSession.getSharpScanJobId(),
        deviceSession.getSharpUiSessionId());

    ExecuteJob params = new ExecuteJob();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobId(
        OsaUtil.createJobType(deviceSession.getSharpScanJobId(), deviceSession.getSharpUiSessionId(), EMFPJOBTYPE.SCAN));
    handleNullResponse(getWebServiceProxy(deviceSession).executeJob(params), ExecuteJobResponse.class);
  }

  /**
   * Notify the device that the corresponding SCAN job has finished being read:
   * 
   * 1) Device receives notification the user is ready to scan.
   * 2) Device shows scanning screen.
   * 3) User completes the physical "scan" part of the scan.
   * 4) Scan file(s) created with timestamp added to file name.
   * 5) Device screen is cleared.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID,
   *          SHARP_SCAN_JOB_ID and ENABLED.
   */
  public void notifyReadEndScanJob(final DeviceSession deviceSession) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.SHARP_SCAN_JOB_ID,
            DeviceSessionField.ENABLED));

    logger.debug("Notify read end, scan job ID: {}, UI session ID: {}", deviceSession.getSharpScanJobId(),
        deviceSession.getSharpUiSessionId());

    NotifyReadEnd params = new NotifyReadEnd();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobId(
        OsaUtil.createJobType(deviceSession.getSharpScanJobId(), deviceSession.getSharpUiSessionId(), EMFPJOBTYPE.SCAN));

    handleNullResponse(getWebServiceProxy(deviceSession).notifyReadEnd(params), NotifyReadEndResponse.class);
  }

  /**
   * Query the device to obtain the status of the corresponding Job.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC and UI_SESSION_ID.
   * 
   * @param deviceJobId
   *          The vendor Job ID, e.g. as returned from
   *          {@link #createScanJob(DeviceSession)}.
   * 
   * @param deviceJobType
   *          The vendor Job type represented by the device Job ID.
   * 
   * @return The status of the corresponding Job ID.
   */
  public JOBSTATUSTYPE getJobStatus(final DeviceSession deviceSession, final String deviceJobId,
      final EMFPJOBTYPE deviceJobType) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID));

    // A null, empty or whitespace-only job ID is rejected before any request is made.
    if (StringUtils.isBlank(deviceJobId)) {
      throw new IllegalArgumentException("Invalid vendor job ID");
    }

    logger.debug("Get device job status, device job ID: {}, UI session ID: {}",
        deviceJobId, deviceSession.getSharpUiSessionId());

    GetJobStatus params = new GetJobStatus();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobId(OsaUtil.createJobType(deviceJobId, deviceSession.getSharpUiSessionId(), deviceJobType));

    GetJobStatusResponse response = getWebServiceProxy(deviceSession).getJobStatus(params);
    handleNullResponse(response, GetJobStatusResponse.class);
    // The response is assumed to contain a job status element. If the device omits it, a
    // NullPointerException is thrown here rather than an ApplicationException.
    logger.debug("Get job status response: {}", response.getJobStatus().getStatus());
    return response.getJobStatus();
  }

  /**
   * Get the job results of a particular job type.
   * 
   * @return Note that the result of the job is completely dependent on its type.
   *         You will need to cast to the type you expect.
   */
  public List<JOBRESULTSBASETYPE> getJobResults(final DeviceSession deviceSession, final String deviceJobId,
      final EMFPJOBTYPE deviceJobType) {
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID));

    // The same blank-ID check as in getJobStatus applies, and it also runs before any request is
    // made.
    if (StringUtils.isBlank(deviceJobId)) {
      throw new IllegalArgumentException("Invalid vendor job ID");
    }

    GetJobResults params = new GetJobResults();
    params.setGeneric(deviceSession.getGeneric());
    GETJOBRESULTSARG1TYPE arg = new GETJOBRESULTSARG1TYPE();

    // Note empty session ID should be passed here as an argument.
    arg.setJobId(OsaUtil.createJobType(deviceJobId, "", deviceJobType));

    params.setArg(arg);
    GetJobResultsResponse response = getWebServiceProxy(deviceSession).getJobResults(params);
    handleNullResponse(response, GetJobResultsResponse.class);
    // A missing executed-jobs element or a missing result list becomes an empty list rather than
    // null, so callers can always iterate the result.
    List<JOBRESULTSBASETYPE> jobResults = response.getExecutedJobs() != null
        && response.getExecutedJobs().getJobResults() != null
            ? response.getExecutedJobs().getJobResults().stream()
                .map(r -> (JOBRESULTSBASETYPE) r).collect(Collectors.toList())
            : Collections.<JOBRESULTSBASETYPE>emptyList();
    // With two results the log shows a count of 2 and both status values joined by a comma.
    String jobStatus = jobResults.stream()
        .map(jr -> jr.getJobStatus().getStatus().toString())
        .collect(Collectors.joining(","));
    // The arguments are passed as an array because three placeholders are filled.
    logger.debug("Get job status response for job: {}, {} status values: {}",
        new Object[] { deviceJobId, jobResults.size(), jobStatus });
    return jobResults;
  }

  /**
   * Close a single SCAN job. If the SCAN Job needs the user interface to rely
   * on a vendor login session (ACM, LEVEL) then closing a job may exit the
   * session.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID and
   *          SHARP_SCAN_JOB_ID.
   */
  public void closeScanJob(final DeviceSession deviceSession) {
    // ENABLED is not required here, so a job can still be closed after the session is no longer
    // enabled.
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.SHARP_SCAN_JOB_ID));

    logger.debug("Close scan job ID: {}, UI session ID: {}", deviceSession.getSharpScanJobId(),
        deviceSession.getSharpUiSessionId());

    CloseJob params = new CloseJob();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobId(
        OsaUtil.createJobType(deviceSession.getSharpScanJobId(), deviceSession.getSharpUiSessionId(), EMFPJOBTYPE.SCAN));
    handleNullResponse(getWebServiceProxy(deviceSession).closeJob(params), CloseJobResponse.class);
  }

  /**
   * Cancel a single SCAN job.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID and
   *          SHARP_SCAN_JOB_ID.
   */
  public void cancelScanJob(final DeviceSession deviceSession) {
    // As with close, ENABLED is not required, so cancel can run whatever the enabled state of the
    // session.
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.SHARP_SCAN_JOB_ID));

    logger.debug("Cancel scan job ID: {}, UI session ID: {}", deviceSession.getSharpScanJobId(),
        deviceSession.getSharpUiSessionId());

    CancelJob params = new CancelJob();
    params.setGeneric(deviceSession.getGeneric());
    params.setJobId(
        OsaUtil.createJobType(deviceSession.getSharpScanJobId(), deviceSession.getSharpUiSessionId(), EMFPJOBTYPE.SCAN));
    handleNullResponse(getWebServiceProxy(deviceSession).cancelJob(params), CancelJobResponse.class);
  }

  /**
   * Switch from the corresponding network session to the SCAN SHARP_OSA
   * application. If the ACM is defined, you then be prompted to sign in before
   * you can access the application.
   * 
   * @param deviceSession
   *          A {@link DeviceSession} defining GENERIC, UI_SESSION_ID and
   *          ENABLED.
   */
  public void launchScanApp(DeviceSession deviceSession) {
    // The session must be enabled with a UI session ID before the scan app is launched, and the
    // sub mode comes from the scan OSA app stored on the session.
    DeviceSessionUtil.validate(deviceSession,
        EnumSet.of(DeviceSessionField.GENERIC, DeviceSessionField.UI_SESSION_ID, DeviceSessionField.ENABLED));

    SCREENINFOTYPE screenInfoType = new SCREENINFOTYPE();
    // The fixed main mode SHARP_OSA combined with the session's scan OSA app as sub mode selects
    // the scan application on the device.
    screenInfoType.setMainMode("SHARP_OSA");
    screenInfoType.setSubMode(deviceSession.getScanOsaApp());
    showScreen(deviceSession, screenInfoType);
  }

  /**
   * Generic implementation for showing a screen on the N2 device.
   */
  private void showScreen(final DeviceSession deviceSession, final SCREENINFOTYPE screenInfoType) {
    // The screen is addressed through the default-screen element. The UI session ID is sent
    // unchanged, so every caller validates UI_SESSION_ID before reaching here.
    SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
    screenType.setDefaultScreen(screenInfoType);
    ShowScreen params = new ShowScreen();
    params.setGeneric(deviceSession.getGeneric());
    params.setUISessionId(deviceSession.getSharpUiSessionId());
    params.setScreenAddr(screenType);
    handleNullResponse(getWebServiceProxy(deviceSession).showScreen(params), ShowScreenResponse.class);
  }
}
