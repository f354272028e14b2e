/*
 * Serves the SOAP operations that Sharp OSA and Toshiba eConnect multifunction devices call on
 * this server, and turns each call into work for the shared device manager, the event bus, the
 * escrow handler or the outbound SOAP client. A device first calls hello, which builds a device
 * session from the request and its servlet details and hands it to the manager for registration.
 * Later calls such as authenticate, authorize, getUserInfo, event and notifyUserCredentials look
 * the session up again by the device UUID, and either fail or are ignored when none is found.
 * Handled operations rename the worker thread for the length of the call, and most of them log and
 * rethrow failures through createApplicationException. Operations the server does not support log
 * the call and return null.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.service.ConfigManager;
import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;
import biz.papercut.pcng.util.ThreadDetails;
import biz.papercut.pcng.util.tuple.Pair;
import biz.papercut.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.session.JobEntry;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ServerConfig;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.SOAPFaultException;

import jp.sc.schemas.mfp.osa_1_1.Alive;
import jp.sc.schemas.mfp.osa_1_1.AliveResponse;
import jp.sc.schemas.mfp.osa_1_1.Authenticate;
import jp.sc.schemas.mfp.osa_1_1.AuthenticateResponse;
import jp.sc.schemas.mfp.osa_1_1.Authorize;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeEx;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeExResponse;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeResponse;
import jp.sc.schemas.mfp.osa_1_1.CancelJob;
import jp.sc.schemas.mfp.osa_1_1.CancelJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CloseJob;
import jp.sc.schemas.mfp.osa_1_1.CloseJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CreateJob;
import jp.sc.schemas.mfp.osa_1_1.CreateJobResponse;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONJOBCOMPLETEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONMODEEXITEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONSCANCOMPLETEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONSYSTEMERRORTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONUSERLOGOUTTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ERRORTYPE;
import jp.sc.schemas.mfp.osa_1_1.EnableDevice;
import jp.sc.schemas.mfp.osa_1_1.EnableDeviceResponse;
import jp.sc.schemas.mfp.osa_1_1.Event;
import jp.sc.schemas.mfp.osa_1_1.EventResponse;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJob;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJobResponse;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobResults;
import jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatus;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatusResponse;
import jp.sc.schemas.mfp.osa_1_1.GetLoginUser;
import jp.sc.schemas.mfp.osa_1_1.GetLoginUserResponse;
import jp.sc.schemas.mfp.osa_1_1.GetTotalCounters;
import jp.sc.schemas.mfp.osa_1_1.GetTotalCountersResponse;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfo;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfoResponse;
import jp.sc.schemas.mfp.osa_1_1.Hello;
import jp.sc.schemas.mfp.osa_1_1.HelloResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSSCANTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEndResponse;
import jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentials;
import jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentialsResponse;
import jp.sc.schemas.mfp.osa_1_1.SetDeviceContext;
import jp.sc.schemas.mfp.osa_1_1.SetDeviceContextResponse;
import jp.sc.schemas.mfp.osa_1_1.SetJobElements;
import jp.sc.schemas.mfp.osa_1_1.SetJobElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.ShowScreen;
import jp.sc.schemas.mfp.osa_1_1.ShowScreenResponse;
import jp.sc.schemas.mfp.osa_1_1.Subscribe;
import jp.sc.schemas.mfp.osa_1_1.SubscribeResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Element;

/**
 * One bean serves every device and request at once. The final fields are collaborators set once by
 * the constructor, so the only per-call state is what comes through wsContext and the temporary
 * thread name.
 */
@Service
@WebService(endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap")
public class OsaSoapInbound implements MFPCoreWSSoap {
    private static final Logger logger = LoggerFactory.getLogger(OsaSoapInbound.class);

    // Account ID provided for jobs that should be allowed without logging in
    private static final String SHARP_PRINT_JOB_ACCOUNT = "blankuser";

    private final SharpOsaN2Manager sharpOsaN2Manager;

    private final ServerConfig serverConfig;

    private final OsaSoapOutbound soapOutbound;

    private final ExtDeviceAPI extDeviceAPI;

    private final ConfigManager configManager;

    private final EventBus eventBus;

    private final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler;

    private final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor;

    private final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor;

    /**
     * Set by the container through setWsContext rather than the constructor. Each call reads the
     * message context from it, so it must be set before any SOAP operation runs.
     */
    private WebServiceContext wsContext;

    @Autowired
    public OsaSoapInbound(SharpOsaN2Manager sharpOsaN2Manager,
                          ServerConfig serverConfig,
                          OsaSoapOutbound soapOutbound,
                          EventBus eventBus,
                          ExtDeviceAPI extDeviceAPI,
                          ConfigManager configManager,
                          SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
                          SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor,
                          SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
        this.sharpOsaN2Manager = sharpOsaN2Manager;
        this.serverConfig = serverConfig;
        this.soapOutbound = soapOutbound;
        this.extDeviceAPI = extDeviceAPI;
        this.configManager = configManager;
        this.eventBus = eventBus;
        this.escrowTransactionHandler = escrowTransactionHandler;
        this.integratedSanJobMonitor = integratedSanJobMonitor;
        this.nativeJobMonitor = nativeJobMonitor;
    }

    @Resource
    public void setWsContext(WebServiceContext wsContext) {
        this.wsContext = wsContext;
    }

    /**
     * Sets a JVM-wide system property, so it affects every JAX-WS endpoint in the process, not
     * only this one. Running it once after construction, before requests arrive, means faults
     * built later already see the value.
     */
    @PostConstruct
    private synchronized void init() {
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    /**
     * Reads the standard JAX-WS servlet-request key from the current message context. hello,
     * createDeviceSession and handleCredentials depend on it for the URI, headers, query
     * parameters and the secure flag.
     */
    private HttpServletRequest getServletRequest() {
        return (HttpServletRequest) wsContext.getMessageContext().get("javax.xml.ws.servlet.request");
    }

    /**
     * Registers a device. It builds a DeviceSession from the request, passes it to the manager,
     * and answers with the offline interval in whole minutes. Any failure, including an
     * unsupported device type, is logged and rethrown as an ApplicationException.
     */
    public HelloResponse hello(Hello parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: hello called. SOAP URL: {}", getRemoteAddress());

            String deviceOSAVersion = parameters.getDeviceInfo().getOsaversion();
            // The "0.0" substitute only feeds the log lines and the 5.1 check below.
            // createDeviceSession still reads the raw version from parameters.
            if (StringUtils.isBlank(deviceOSAVersion)) {
                logger.debug("No API version in deviceInfo. Assuming pre version 5");
                deviceOSAVersion = "0.0";
            }
            logger.debug("deviceOSAVersion='{}'", deviceOSAVersion);
            // An older API version is only warned about. Registration still goes ahead.
            if (!OsaUtil.isDeviceOsa51orLater(deviceOSAVersion)) {
                logger.warn("Device attempted to register with an API version earlier than 5.1, {}", deviceOSAVersion);
            }

            DeviceSession deviceSession = createDeviceSession(parameters);

            // An incompatible product version is only logged, and the session is registered
            // anyway. A blank minimum product version is what separates "incompatible device" from
            // "needs a firmware upgrade" in the message.
            if (!deviceSession.isCompatibleProductVersion()) {
                if (StringUtils.isBlank(deviceSession.getMinProductVersion())) {
                    logger.error("Device attempted to register an incompatible device with API version {} and product version {}",
                            parameters.getDeviceInfo().getOsaversion(), parameters.getProductVersion());
                } else {
                    logger.error("Device attempted to register a compatible device with API version {} and product version {} that requires a firmware upgrade",
                            parameters.getDeviceInfo().getOsaversion(), parameters.getProductVersion());
                }
            }

            logger.debug("Type: {}, API ver: {}, Firmware ver: {}, endPoint: {}, requestUri: {}",
                    deviceSession.getOSADeviceType(), deviceOSAVersion, parameters.getProductVersion(),
                    deviceSession.getEndpointAddress(), getServletRequest().getRequestURI());
            try {
                // The remote address is put in thread details only while the manager registers the
                // device. clearAll in the finally block removes every thread detail, not just this
                // one, even when registration throws.
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", getRemoteAddress());
                sharpOsaN2Manager.handleDeviceRegistration(deviceSession);
            } finally {
                ThreadDetails.clearAll();
            }
            logger.debug("Session: {}", deviceSession);
            // toMinutes truncates, so an interval of 90 seconds would be sent as 1 minute.
            return OsaUtil.createHelloResponse(parameters, (int) offlineTimeoutInterval(deviceSession).toMinutes());
        } catch (Exception e) {
            throw createApplicationException("Error handling 'hello' request:", e);
        }
    }

    /**
     * Builds the session from three sources: the device type comes from the request URI, the
     * device name and secure flag from the servlet request, and the rest from the Hello payload.
     * Only SHARP_OSA_N2 and TOSHIBA_ECONN_N2 URIs are accepted. Any other type throws before
     * anything else is read.
     */
    DeviceSession createDeviceSession(Hello parameters) {
        DeviceSession.Builder builder = new DeviceSession.Builder();

        OsaDeviceType osaDeviceType = OsaUtil.getDeviceType(getServletRequest().getRequestURI());
        if (osaDeviceType != OsaDeviceType.SHARP_OSA_N2 && osaDeviceType != OsaDeviceType.TOSHIBA_ECONN_N2) {
            logger.error("Attempted to register an unsupported device type: {}", osaDeviceType);
            throw new ApplicationException("Unsupported device type");
        }
        builder.setOsaDeviceType(osaDeviceType);

        // With the check on, which is the default when the key is unset, the builder gets both
        // versions and decides compatibility. With it off, any device reporting OSA 5.0 or later
        // counts as compatible.
        if (configManager.getBoolean("ext-device.sharp-osa-n2.verify-device-compatibility", true)) {
            builder.setProductVersion(parameters.getDeviceInfo().getOsaversion(), parameters.getProductVersion());
        } else {
            builder.setProductCompatibility(OsaUtil.isDeviceOsa50orLater(parameters.getDeviceInfo().getOsaversion()));
        }

        String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
        builder.setSharpDeviceId(sharpDeviceId);

        // The optional "name" query parameter is trimmed. If it is missing or blank, the device
        // UUID becomes the system device name.
        String systemDeviceName = StringUtils.trimToNull(getServletRequest().getParameter("name"));
        if (systemDeviceName == null) {
            logger.debug("Device name not provided.  Using device id: {}, params: {}", sharpDeviceId, getServletRequest().getParameterMap());
            systemDeviceName = sharpDeviceId;
        }
        builder.setPapercutDeviceName(systemDeviceName);

        // Only the first advertised web service URI is used. An empty list throws
        // IndexOutOfBoundsException, and hello wraps that.
        String wsUri = parameters.getMfpWebServices()
                .getWebService().get(0).getValue();

        String deviceIP = getDeviceIp();
        String endpointAddress = (getServletRequest().isSecure() ? "https://" : "http://") +
                deviceIP +
                wsUri;

        builder.setDeviceIP(deviceIP);
        builder.setPapercutHostName(getPapercutHostname());
        builder.setEndpointAddress(endpointAddress);

        // Whether native card-reader authentication is available is decided from the Hello
        // payload, and is stored for later credential handling.
        builder.setIsNativeCardReaderAuthenticationEnabled(OsaUtil.isNativeCardAuthAvailable(parameters));

        builder.setCredentials(parameters.getCredentials());
        builder.setGeneric(parameters.getGeneric());
        builder.setLimits(parameters.getXmlDocLimits());
        builder.setAcl(parameters.getXmlDocAcl());

        builder.setSecure(getServletRequest().isSecure());

        return builder.build();
    }

    /**
     * A session whose PaperCut device ID is valid gets its configured awake interval from the
     * manager. Any other session falls back to the option's default number of minutes.
     */
    Duration offlineTimeoutInterval(DeviceSession deviceSession) {
        Duration awakeTimeoutInMinutes;
        if (Device.isValidDeviceId(deviceSession.getPapercutDeviceId())) {
            awakeTimeoutInMinutes = sharpOsaN2Manager.getOfflineAwakeInterval(deviceSession);
        } else {
            awakeTimeoutInMinutes = Duration.ofMinutes(SharpOsaN2ConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES.getIntegerDefault());
        }
        return awakeTimeoutInMinutes;
    }

    /**
     * Uses the Host header the device sent and falls back to this machine's IP address when it is
     * blank. A trailing port is removed either way.
     */
    private String getPapercutHostname() {
        // Remove the port from the hostname.
        String papercutHostname = getServletRequest().getHeader("Host");
        if (StringUtils.isBlank(papercutHostname)) {
            papercutHostname = NetworkUtils.getIpAddress();
            logger.error("Hello request did not pass our hostname. Using: {}", papercutHostname);
        }
        logger.debug("papercutHostname='{}'", papercutHostname);
        if (StringUtils.isNotBlank(papercutHostname)) {
            Pattern ipWithPortPattern = Pattern.compile("^(.*?):\\d+$");
            Matcher ipMatcher = ipWithPortPattern.matcher(papercutHostname);
            if (ipMatcher.find()) {
                papercutHostname = ipMatcher.group(1);
                logger.debug("Trimmed paperCutHostname: '{}'", papercutHostname);
            }
        }
        return papercutHostname;
    }

    private String getDeviceIp() {
        return getRemoteAddress();
    }

    /**
     * Returns an empty string on any failure, for example when no message context is available.
     * This lets the log lines and ThreadNameGuard call it outside a live request without throwing.
     */
    protected String getRemoteAddress() {
        try {
            HttpServletRequest req = getServletRequest();
            return WebUtils.getRemoteIP(req, configManager);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Answers the device's authentication call with an access-control document. The session must
     * already exist; an unknown UUID throws. The print, PC-Fax and web-setting feature changes are
     * applied to the ACL obtained from the session, which is then returned as the response.
     */
    public AuthenticateResponse authenticate(Authenticate parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            String accountId = parameters.getUserInfo().getAccountId();
            logger.debug("SOAP Method: authenticate(accountId={}) called. Remote Address: {}", accountId,
                    getRemoteAddress());

            String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
            DeviceSession deviceSession = sharpOsaN2Manager
                    .getDeviceSession(sharpDeviceId)
                    .orElseThrow(() -> new ApplicationException(String.format("Invalid vendor device id %s", sharpDeviceId)));

            // The print-job account skips the check below. Every other account is rejected when
            // the device's native user authentication setting is "Y".
            if (!SHARP_PRINT_JOB_ACCOUNT.equals(accountId)) {
                // Reject users when native user authentication is enabled for the device
                if ("Y".equals(extDeviceAPI.getDeviceConfig(deviceSession.getPapercutDeviceId(),
                        ConfigUtil.getDeviceConfigKey(deviceSession.getPapercutDeviceId(),
                                SharpOsaN2ConfigOption.SECURITY_NATIVE_USER_AUTHENTICATION, extDeviceAPI)))) {
                    throw new ApplicationException("User authentication failed.");
                }
            }

            // Enable print features
            OsaAclUtil.enablePrintFeatures(deviceSession.getAcl());
            // Enable PCFax features
            OsaAclUtil.enablePCFaxFeatures(deviceSession.getAcl());
            // Disable Web Setting
            OsaUtil.disableWebSettingFeatures(deviceSession.getAcl());
            // Whatever account the device sent, the returned ACL names the device print-session
            // account.
            deviceSession.getAcl().getUserInfo().setAccountId(DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID);

            AuthenticateResponse response = new AuthenticateResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocAcl(deviceSession.getAcl());
            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authenticate' request: ", e);
        }
    }

    /**
     * Receives device notifications. A valid event for a registered device is dispatched, and a
     * valid event for an unknown device is only logged. Both cases still get a normal response
     * built from the event. An invalid event gets an empty EventResponse.
     */
    public EventResponse event(Event event) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            if (OsaUtil.isValidEvent(event)) {
                String sharpDeviceId = event.getEventData().getDeviceInfo().getUuid();
                Optional<DeviceSession> deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId);

                if (deviceSession.isPresent()) {
                    dispatchEvent(deviceSession.get(), event);
                } else {
                    logger.error("Ignoring SOAP event for invalid device ID: {} ", sharpDeviceId);
                }

                return OsaUtil.createEventResponse(event);
            } else {
                logger.error("Ignoring invalid SOAP event");
                return new EventResponse();
            }
        } catch (Exception e) {
            throw createApplicationException("Error handling 'event' request: ", e);
        }
    }

    /**
     * Chooses a handler from the runtime type of the event details. A details type not listed here
     * is ignored. The precondition checks throw IllegalArgumentException, which event turns into
     * an ApplicationException.
     */
    private void dispatchEvent(DeviceSession deviceSession, Event event) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkArgument(OsaUtil.isValidEvent(event));

        if (event.getEventData().getDetails() instanceof DETAILSONUSERLOGOUTTYPE) {
            handleUserLogout(deviceSession,
                    event.getEventData().getUserInfo().getAccountId(),
                    (DETAILSONUSERLOGOUTTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSYSTEMERRORTYPE) {
            handleSystemError(deviceSession,
                    (DETAILSONSYSTEMERRORTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSCANCOMPLETEDTYPE) {
            handleScanCompleted(deviceSession,
                    (DETAILSONSCANCOMPLETEDTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONJOBCOMPLETEDTYPE) {
            DETAILSONJOBCOMPLETEDTYPE details = (DETAILSONJOBCOMPLETEDTYPE) event.getEventData().getDetails();
            handleJobResult(deviceSession, details.getJobResults());
        } else if (event.getEventData().getDetails() instanceof DETAILSONMODEEXITEDTYPE) {
            handleModeExit(deviceSession, event.getEventData().getUserInfo().getAccountId());
        }
    }

    /**
     * Logs the user out only when the device is enabled and its logged-in user has the same
     * account ID (compared case-sensitively) and no app redirect URL. Otherwise the event is only
     * logged.
     */
    private void handleUserLogout(DeviceSession deviceSession, String userAccountId, DETAILSONUSERLOGOUTTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        if (deviceSession.isEnabled()) {
            deviceSession.getLoggedInUserSession()
                    .filter(session -> userAccountId.equals(session.getSharpUserAccountId())
                            && session.hasNoAppRedirectUrl())
                    .ifPresent(userSession -> {
                        // The logout event is posted before the manager ends the session, while
                        // the session still gives the authenticated username.
                        eventBus.post(new UserLogoutEvent(
                                deviceSession.getPapercutDeviceId(),
                                userSession.getAuthenticatedUsername()));
                        sharpOsaN2Manager.logout(deviceSession);
                    });
        }

        logger.debug("Logout device Id: {}, user account ID: {}", deviceSession.getSharpDeviceId(), userAccountId);
    }

    /**
     * The on scan complete event happens when a scan is over, not necessarily complete.
     * The result type Job Complete handles completed jobs.
     *
     * @param deviceSession the device session
     * @param details       the scan complete details
     */
    private void handleScanCompleted(DeviceSession deviceSession, DETAILSONSCANCOMPLETEDTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        final String jobId = OsaUtil.getJobId(details.getMfpJobId());
        final EMFPJOBTYPE jobType = OsaUtil.getJobType(details.getMfpJobId());
        final int pageCount = details.getPageCount().intValue();

        logger.debug("Complete {} of {} pages for job with ID: {}", jobType, pageCount, jobId);

        // Only scan jobs produce an event. Copy or other job types are just logged.
        if (jobType == EMFPJOBTYPE.SCAN) {
            eventBus.post(new OsaScanCompletedEvent(deviceSession.getSharpDeviceId(), jobId, pageCount));
        }
    }

    /**
     * Handles status of job after dispatch.
     *
     * @param deviceSession device session
     * @param jobResults    job results
     */
    private void handleJobResult(DeviceSession deviceSession, JOBRESULTSBASETYPE jobResults) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(jobResults);

        final String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());
        final EMFPJOBTYPE jobType = OsaUtil.getJobType(jobResults.getMfpJobId());
        // A missing job mode is logged as an empty string, not "null".
        final String jobMode = jobResults.getJobMode() == null ? "" : jobResults.getJobMode().getSysName();
        final Map<String, Double> pageCountMultipliers = sharpOsaN2Manager.getPageCountMultipliers(deviceSession);
        final DeviceJobResult jobResult = DeviceJobResult.convertDeviceJobResults(jobResults, pageCountMultipliers);

        logger.debug("Job completed event {}/{} job ID: {}, status {}", jobType, jobMode, jobId, jobResult.getDeviceJobState());

        // Only completed results that carry job details go further. Results for jobs still in
        // progress or without details are only logged.
        if (jobResult.isCompleted() && jobResult.getJobDetails() != null) {
            final boolean isCommittedTransaction = commitEscrowTransaction(deviceSession, jobId, jobResult);
            // A scan-completed event is posted only when the escrow step returned false, which
            // happens only for a tracked integrated scan job, and only when the result is a scan
            // result and the session also marks the ID as an integrated scan job. An untracked job
            // makes commitEscrowTransaction return true, so no event is posted.
            if (!isCommittedTransaction && jobResults instanceof JOBRESULTSSCANTYPE
                    && deviceSession.isIntegratedScanJob(jobId)) {
                OsaScanJobCompletedEvent scanEvent = getOsaScanJobCompletedEvent(deviceSession, jobResult.getDeviceJobState(), (JOBRESULTSSCANTYPE) jobResults);
                eventBus.post(scanEvent);
            }
        }
    }

    /**
     * Returns false only for a tracked integrated scan job. The caller then posts the scan event.
     * For any other tracked job it settles the escrow for the reported entry and returns true. A
     * job the session does not track also returns true, so nothing further happens.
     */
    private boolean commitEscrowTransaction(DeviceSession deviceSession, String jobId, DeviceJobResult jobResult) {
        return deviceSession.getTrackedJob(jobId).map(Pair::get1).map((Job job) -> {
            // The result is recorded on the job before the integrated-scan check, so integrated
            // scan jobs are updated too.
            job.updateJobEntry(jobResult);
            if (job.isIntegratedScanJob()) {
                // handled by the caller.
                return false;
            }

            // The entry is picked by the result's entry order. A chargeable entry completes its
            // escrow transaction, and any other entry cancels it.
            final JobEntry jobEntry = job.getJobEntryByEntryOrder(jobResult.getEntryOrder());
            if (jobEntry.isChargeable()) {
                escrowTransactionHandler.completeEscrowTransaction(job, jobEntry);
            } else {
                escrowTransactionHandler.cancelEscrowTransaction(job, jobEntry);
            }
            return true;
        }).orElse(true);
    }

    private OsaScanJobCompletedEvent getOsaScanJobCompletedEvent(DeviceSession deviceSession, DeviceJobState status, JOBRESULTSSCANTYPE jobResults) {
        final String deviceId = deviceSession.getSharpDeviceId();
        final String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());

        final OsaScanJobCompletedEvent scanJobCompletedEvent;
        // A page count is read from the paper-out resources only for a FINISHED job. Any other
        // state gives an event without a count.
        if (status == DeviceJobState.FINISHED) {
            int pageCount = OsaUtil.getScanJobPagesCount(jobResults.getResources().getPaperOut());
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status, pageCount);
        } else {
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status);
        }
        return scanJobCompletedEvent;
    }

    /**
     * Posts a mode-exited event only when the logged-in user has the event's account ID
     * (case-sensitive) and has an integrated scan job ID. Otherwise nothing happens.
     */
    private void handleModeExit(DeviceSession deviceSession, String accountId) {
        deviceSession.getLoggedInUserSession()
                .filter(dus -> accountId.equals(dus.getSharpUserAccountId()))
                .flatMap(DeviceUserSession::getIntegratedScanJobId)
                .ifPresent(scanId -> eventBus.post(new OsaModeExitedEvent(
                        deviceSession.getSharpDeviceId(), scanId)));
    }

    /**
     * Only FATAL errors change the device status. Warnings and other severities are dropped.
     */
    private void handleSystemError(DeviceSession deviceSession, DETAILSONSYSTEMERRORTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        // Descriptions are joined with single spaces, so two fatal errors "A" and "B" give "A B".
        // With no fatal errors the message is empty and the status is left as it is.
        final String msg = details.getErrorList()
                .getError().stream()
                .filter(error -> error.getSeverity() == EOSAERRORSEVERITYTYPE.FATAL)
                .map(ERRORTYPE::getDescription)
                .collect(Collectors.joining(" "));

        if (!msg.isEmpty()) {
            logger.error("Device reported error: {}", msg);
            sharpOsaN2Manager.updateDeviceStatus(deviceSession,
                    Messages.getString(this.getClass(), "sharp-osa-n2.device-status.device-error-2", new String[]{msg}));
        }
    }

    /**
     * Wraps the request in OsaAuthorizeRequest and leaves the limits to OsaUtil, passing in the
     * manager, device API, escrow handler and both job monitors. The device's generic block is
     * echoed back.
     */
    public AuthorizeResponse authorize(Authorize parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);
            logger.debug("SOAP Method: authorize called. request: {},  SOAP URL: {}", request, getRemoteAddress());
            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(request, sharpOsaN2Manager, extDeviceAPI, escrowTransactionHandler, integratedSanJobMonitor, nativeJobMonitor);
            AuthorizeResponse response = new AuthorizeResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);
            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorize' request:", e);
        }
    }

    /**
     * Does the same work as authorize, and differs only in the request and response types.
     */
    public AuthorizeExResponse authorizeEx(AuthorizeEx parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);
            logger.debug("SOAP Method: authorizeEx called. request: {},  SOAP URL: {}", request, getRemoteAddress());
            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(request, sharpOsaN2Manager, extDeviceAPI, escrowTransactionHandler, integratedSanJobMonitor, nativeJobMonitor);
            AuthorizeExResponse response = new AuthorizeExResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);
            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorizeEx' request:", e);
        }
    }

    /**
     * Returns user details only for the user currently logged in on the named device. Missing
     * device or user info, or a blank account or device ID, throws before any lookup.
     */
    public GetUserInfoResponse getUserInfo(GetUserInfo parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            if (parameters == null
                    || parameters.getArg() == null
                    || parameters.getArg().getDeviceInfo() == null
                    || parameters.getArg().getUserInfo() == null) {
                throw new ApplicationException("GetUserInfo missing device or user info");
            }

            String sharpUserAccountId = parameters.getArg().getUserInfo().getAccountId();
            if (StringUtils.isBlank(sharpUserAccountId)) {
                throw new ApplicationException("GetUserInfo missing valid account ID");
            }

            String sharpDeviceId = parameters.getArg().getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                throw new ApplicationException("GetUserInfo missing valid device ID");
            }

            // Unlike the logout and mode-exit handlers, this compares the account ID without
            // regard to case.
            DeviceUserSession deviceUserSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .flatMap(DeviceSession::getLoggedInUserSession)
                    .filter(us -> sharpUserAccountId.equalsIgnoreCase(us.getSharpUserAccountId()))
                    .orElse(null);

            if (deviceUserSession == null) {
                logger.debug("Ignoring getUserInfo parameters for device without logged in user. Device ID: {}, " +
                        "account ID: {}", sharpDeviceId, sharpUserAccountId);
                // When no matching user is logged in, the method returns null instead of throwing.
                return null;
            }

            BasicUserDetails userDetails = sharpOsaN2Manager.getUserDetails(deviceUserSession.getAuthenticatedUsername());
            return OsaUtil.createGetUserInfoResponse(parameters, deviceUserSession.getAuthenticatedUsername(),
                    userDetails);
        } catch (Exception e) {
            throw createApplicationException("Error handling 'getUserInfo' parameters:", e);
        }
    }

    /**
     * This and the other unsupported operations only log the call. They return null, so the device
     * gets no response payload.
     */
    @Override
    public CancelJobResponse cancelJob(CancelJob parameters) {
        logger.debug("SOAP Method: cancelJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public CloseJobResponse closeJob(CloseJob parameters) {
        logger.debug("SOAP Method: closeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public CreateJobResponse createJob(CreateJob parameters) {
        logger.debug("SOAP Method: createJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public EnableDeviceResponse enableDevice(EnableDevice parameters) {
        logger.debug("SOAP Method: enableDevice called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public ExecuteJobResponse executeJob(ExecuteJob parameters) {
        logger.debug("SOAP Method: executeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public GetJobResultsResponse getJobResults(GetJobResults parameters) {
        logger.debug("SOAP Method: getJobResults called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public GetJobSettableElementsResponse getJobSettableElements(GetJobSettableElements parameters) {
        logger.debug("SOAP Method: getJobSettableElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * Echoes the generic block back as a keep-alive reply. There is no catch here, so a failure,
     * for example null parameters, goes out unwrapped.
     */
    public AliveResponse alive(Alive parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: Alive called. SOAP URL: {}", getRemoteAddress());
            AliveResponse r = new AliveResponse();
            r.setGeneric(parameters.getGeneric());
            return r;
        }
    }

    /**
     * Handles a card swipe from the device's own reader. The card number is taken from the first
     * metadata element and Base64-decoded as UTF-8. When the device is registered and card login
     * is allowed, the login screen is pushed to the device. Otherwise a SOAP fault is returned.
     */
    public NotifyUserCredentialsResponse notifyUserCredentials(NotifyUserCredentials credentials) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method:  notifyUserCredentials called from SOAP URL: {}, processing the swipe " +
                    "card event", getRemoteAddress());

            String deviceId = OsaUtil.getSharpDeviceId(credentials.getDeviceInfo());

            String nodeValue = null;
            try {
                // Expects the metadata's first element to hold a text node. A missing element, a
                // missing child or a blank value all end up in the catch block.
                nodeValue = ((Element) credentials.getUserInfo().getMetadata().getAny().get(0)).getFirstChild()
                        .getNodeValue();
                if (StringUtils.isBlank(nodeValue)) {
                    throw new IllegalArgumentException("Blank node value in user info");
                }
            } catch (Exception e) {
                // This call always throws an ApplicationException. A swipe without usable
                // identification never reaches the decoding step.
                handleInvalidIdentificationInformation();
            }

            // The identification information holds the Base64 encoded card number
            String cardNumber;
            try {
                if (StringUtils.isNotBlank(nodeValue)) {
                    cardNumber = new String(Base64.getDecoder().decode(nodeValue), StandardCharsets.UTF_8);
                } else {
                    throw new IllegalArgumentException("Blank node value in user info");
                }
            } catch (Exception e) {
                logger.debug("Received notifyUserCredentials but couldn't decode the identification information");
                throw new ApplicationException("Couldn't decode the identification information", e);
            }

            // An unknown device UUID counts the same as a refused login: returnOK is false.
            boolean returnOK = sharpOsaN2Manager.getDeviceSession(deviceId)
                    .map(session -> handleCredentials(session, cardNumber)).orElse(false);

            return dismissNativeDevicePopup(credentials, returnOK);
        }
    }

    /**
     * Logs and then throws in every case. It is used only as the failure path for missing
     * identification.
     */
    private void handleInvalidIdentificationInformation() {
        logger.debug("Received notifyUserCredentials but don't have valid identification information");
        throw new ApplicationException("Invalid identification information");
    }

    /**
     * Returns false without side effects when the device does not allow card login. Otherwise it
     * opens the device's login page with the card number attached and locks the card reader.
     */
    private boolean handleCredentials(DeviceSession deviceSession, String cardNumber) {
        if (!extDeviceAPI.getAuthenticationOptions(deviceSession.getPapercutDeviceId()).isAllowLoginByCard()) {
            return false;
        }

        boolean isSecure = getServletRequest().isSecure();

        // The port follows the scheme of the incoming request: the SSL port for secure calls and
        // the plain port for the rest.
        int accessPointPort = isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort();
        String accessPointUrl = UrlUtil.createURL(isSecure, deviceSession.getPapercutHostname(), accessPointPort,
                String.format("/device-web/sharp-osa-n2/%d/login", deviceSession.getPapercutDeviceId()));
        // The card number is added as the "cardnumber" query parameter on the path
        // "/device-web/sharp-osa-n2/<device id>/login". The log line below prints the URL without
        // it.
        String url = UriComponentsBuilder.fromUriString(accessPointUrl)
                .queryParam("cardnumber", cardNumber)
                .build()
                .toUriString();

        logger.debug("URL for card authentication request is: {}", accessPointUrl);
        soapOutbound.showUrlScreen(url, deviceSession);
        // The reader is locked only after the screen request has been sent. If showUrlScreen
        // throws, the lock is not set.
        deviceSession.setCardReaderLocked(true);
        return true;
    }

    /**
     * With returnOK true, it returns a normal response that echoes the generic block. With
     * returnOK false, it throws an empty SOAP 1.1 fault.
     */
    private NotifyUserCredentialsResponse dismissNativeDevicePopup(NotifyUserCredentials credentials, boolean returnOK) {
        NotifyUserCredentialsResponse resp = new NotifyUserCredentialsResponse();
        logger.debug("Finished processing the notifyUserCredentials from SOAP URL: {}, Return OK response? {}", getRemoteAddress(), returnOK);

        if (returnOK) {
            resp.setGeneric(credentials.getGeneric());
        } else {
            // SOAPFaultException is unchecked, so the catch below does not stop it and it leaves
            // the method. Only a SOAPException from building the fault is swallowed, and then a
            // response without a generic block is returned.
            try {
                // The fault makes the device show its card error message
                throw new SOAPFaultException(SOAPFactory.newInstance("SOAP 1.1 Protocol").createFault());
            } catch (SOAPException ignored) {

            }
        }
        return resp;
    }

    public SetDeviceContextResponse setDeviceContext(SetDeviceContext parameters) {
        logger.debug("SOAP Method: setDeviceContext called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public GetJobStatusResponse getJobStatus(GetJobStatus parameters) {
        logger.debug("SOAP Method: getJobStatus called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    public GetTotalCountersResponse getTotalCounters(GetTotalCounters parameters) {
        logger.debug("SOAP Method: getTotalCounters called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public SetJobElementsResponse setJobElements(SetJobElements parameters) {
        logger.debug("SOAP Method: setJobElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public ShowScreenResponse showScreen(ShowScreen parameters) {
        logger.debug("SOAP Method: showScreen called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public SubscribeResponse subscribe(Subscribe parameters) {
        logger.debug("SOAP Method: subscribe called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    public GetLoginUserResponse getLoginUser(GetLoginUser parameters) {
        logger.debug("SOAP Method: getLoginUser called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public GetDeviceSettingsResponse getDeviceSettings(GetDeviceSettings parameters) {
        logger.debug("SOAP Method: getDeviceSettings called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    @Override
    public NotifyReadEndResponse notifyReadEnd(NotifyReadEnd parameters) {
        logger.debug("SOAP Method: notifyReadEnd called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * Logs at error level with the cause's stack trace, and returns the exception for the caller
     * to throw. For example, the prefix "Error handling 'hello' request:" and the cause "boom"
     * give "Error handling 'hello' request: boom". A cause without a message adds "null".
     */
    private ApplicationException createApplicationException(String errorPrefix, Exception cause) {
        final String msg = errorPrefix.trim() + " " + cause.getMessage();
        ApplicationException result = new ApplicationException(msg, cause);
        logger.error(result.getMessage(), cause);
        return result;
    }

    /**
     * An inner class rather than a static one, because it calls the outer getRemoteAddress. Used
     * in try-with-resources, so the original thread name comes back even when the operation
     * throws.
     */
    private class ThreadNameGuard implements Closeable {
        private final String origName;

        public ThreadNameGuard() {
            this.origName = Thread.currentThread().getName();
            final String tempName = String.format("sharp-osa-n2-soap %s %s", getRemoteAddress(), origName);
            Thread.currentThread().setName(tempName);
        }

        @Override
        public void close() {
            Thread.currentThread().setName(origName);
        }
    }
}
