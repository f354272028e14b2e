/*
 * Implements the device-facing SOAP endpoint for the OSA protocol. Each handled operation renames
 * the worker thread, reads the device and user identifiers from the SOAP payload, and looks up the
 * matching DeviceSession held by SharpOsaN2Manager. It then acts on that session or forwards work
 * to the manager, the escrow handler, the job monitors, the outbound SOAP layer or the EventBus. A
 * device must first call hello, which builds and registers its session; authenticate, event,
 * authorize, getUserInfo and notifyUserCredentials then find that session by its device id and
 * fail or do nothing when it is absent. Failures in most handlers are logged and rethrown as
 * ApplicationException; many protocol operations are not handled and answer null.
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
import com.brarorex.device.web.sharposan2.session.JobEntry;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
 * 
 * This class:
 * - translates SOAP inbound requests
 * - conducts any required business logic
 * - invokes the soap outbound layer
 * - returns the SOAP response to the device
 *
 */
@Service
@WebService(endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap")
public class OsaSoapInbound implements MFPCoreWSSoap {
    /**
     * Shared by every handler in this class and by ThreadNameGuard, so log lines carry the renamed
     * thread.
     */
    private static final Logger logger = LoggerFactory.getLogger(OsaSoapInbound.class);
    /**
     * Account id that authenticate exempts from the native-user-authentication rejection; all
     * other account ids are refused when that device option is "Y".
     */
    private static final String SHARP_PRINT_JOB_ACCOUNT = "blankuser";

    private final SharpOsaN2Manager sharpOsaN2Manager;
    private final ServerConfig serverConfig;
    /**
     * Used only by handleCredentials, to push the card-login URL screen back to the device.
     */
    private final OsaSoapOutbound soapOutbound;
    private final ExtDeviceAPI extDeviceAPI;
    private final ConfigManager configManager;
    private final EventBus eventBus;
    private final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler;
    /**
     * Both job monitors are never used directly here; they are only passed through to
     * OsaUtil.getAuthorizeLimits by authorize and authorizeEx.
     */
    private final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor;
    private final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor;

    /**
     * Set by the container through setWsContext rather than the constructor, so it is null until
     * injection finishes; getServletRequest and everything built on it depend on it.
     */
    private WebServiceContext wsContext;

    /**
     * Spring constructor injection; each dependency is stored as-is, with no null checks.
     */
    @Autowired
    public OsaSoapInbound(final SharpOsaN2Manager sharpOsaN2Manager,
            final ServerConfig serverConfig,
            final OsaSoapOutbound soapOutbound,
            final EventBus eventBus,
            final ExtDeviceAPI extDeviceAPI,
            final ConfigManager configManager,
            final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
            final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor,
            final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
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

    /**
     * JAX-WS resource injection point; the injected context answers getMessageContext for the
     * request currently being served on the calling thread.
     */
    @Resource
    public void setWsContext(WebServiceContext wsContext) {
        this.wsContext = wsContext;
    }

    /**
     * The system property set here is JVM-wide, so it affects SOAP fault building for every
     * endpoint in the process, not only this one.
     */
    @PostConstruct
    private synchronized void init() {
        // Keep stack trace capture enabled for SOAP faults
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    /**
     * Reads the servlet request from the current message context; callers assume it is non-null,
     * so calling this outside a SOAP request fails with an exception.
     */
    private HttpServletRequest getServletRequest() {
        return (HttpServletRequest) wsContext.getMessageContext().get("jakarta.xml.ws.servlet.request");
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#hello(jp.sc.schemas.mfp.osa_1_1.Hello)
     */
    @Override
    public HelloResponse hello(final Hello parameters) {
        // The guard renames the thread for the whole request and restores the name on exit,
        // including when an exception is thrown.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: hello called. SOAP URL: {}", getRemoteAddress());

            // Log OSA API version
            String deviceOSAVersion = parameters.getDeviceInfo().getOsaversion();
            // The "0.0" default feeds only the log line and the 5.1 check below;
            // createDeviceSession still reads the raw, possibly blank, version from the
            // parameters.
            if (StringUtils.isBlank(deviceOSAVersion)) {
                logger.debug("No API version in deviceInfo. Assuming pre version 5");
                deviceOSAVersion = "0.0";
            }
            logger.debug("deviceOSAVersion='{}'", deviceOSAVersion);

            // Only a warning: devices older than 5.1 are still registered.
            if (!OsaUtil.isDeviceOsa51orLater(deviceOSAVersion)) {
                logger.warn("Device attempted to register with an API version earlier than 5.1, {}", deviceOSAVersion);
            }

            // Throws ApplicationException for unsupported device types, which the outer catch
            // wraps into another ApplicationException with the hello prefix.
            DeviceSession deviceSession = createDeviceSession(parameters);
            // An incompatible device is only logged here; registration below still proceeds. A
            // blank minimum product version means no firmware level would make it compatible,
            // while a non-blank one means an upgrade would.
            if (!deviceSession.isCompatibleProductVersion()) {
                if (StringUtils.isBlank(deviceSession.getMinProductVersion())) {
                    logger.error(
                            "Device attempted to register an incompatible device with API version {} and product version {}",
                            parameters.getDeviceInfo().getOsaversion(),
                            parameters.getProductVersion());
                } else {
                    logger.error(
                            "Device attempted to register a compatible device with API version {} and product version {} that requires a firmware upgrade",
                            parameters.getDeviceInfo().getOsaversion(),
                            parameters.getProductVersion());
                }
            }
            logger.debug("Type: {}, API ver: {}, Firmware ver: {}, endPoint: {}, requestUri: {}",
                    deviceSession.getOSADeviceType(),
                    deviceOSAVersion,
                    parameters.getProductVersion(),
                    deviceSession.getEndpointAddress(),
                    getServletRequest().getRequestURI());

            // Handle device registration
            try {
                // Makes the caller's address visible to code run by handleDeviceRegistration
                // through ThreadDetails; it must be set before that call.
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", getRemoteAddress());
                sharpOsaN2Manager.handleDeviceRegistration(deviceSession);
            } finally {
                // Clears every ThreadDetails value, not just RPC_REMOTE_ADDRESS, so the pooled
                // thread carries nothing into its next request, even when registration throws.
                ThreadDetails.clearAll();
            }

            logger.debug("Session: {}", deviceSession);

            // The Duration is truncated to whole minutes and cast to int; for example, a 90-second
            // interval is sent as 1.
            return OsaUtil.createHelloResponse(parameters, (int) offlineTimeoutInterval(deviceSession).toMinutes());
        } catch (Exception e) {
            // Wraps every failure, including the ApplicationExceptions thrown above, so the device
            // receives a fault whose message starts with this prefix.
            throw createApplicationException("Error handling 'hello' request:", e);
        }
    }

    /**
     * Builds the session purely from the Hello payload and the current HTTP request, so it must
     * run on the request thread while wsContext is valid.
     */
    DeviceSession createDeviceSession(final Hello parameters) {
        DeviceSession.Builder builder = new DeviceSession.Builder();
        // The device type depends on both the request URI and whether an "sfp" query parameter is
        // present; any value, even an empty one, counts as present.
        boolean isSFPFlagPresent = getServletRequest().getParameter("sfp") != null;
        final OsaDeviceType osaDeviceType = OsaUtil.getDeviceType(getServletRequest().getRequestURI(), isSFPFlagPresent);
        // Only these three OSA types are accepted; any other type derived from the URI aborts
        // registration before the builder is filled in.
        if (osaDeviceType != OsaDeviceType.SHARP_OSA_N2
                && osaDeviceType != OsaDeviceType.SHARP_OSA_N2_SFP
                && osaDeviceType != OsaDeviceType.TOSHIBA_ECONN_N2) {
            logger.error("Attempted to register an unsupported device type: {}", osaDeviceType);
            throw new ApplicationException("Unsupported device type");
        }
        builder.setOsaDeviceType(osaDeviceType);
        // The check is on by default. When enabled, the builder is given both the API version and
        // the firmware version; when disabled, compatibility depends only on whether the API
        // version is 5.0 or later.
        if (configManager.getBoolean("ext-device.sharp-osa-n2.verify-device-compatibility", true)) {
            builder.setProductVersion(parameters.getDeviceInfo().getOsaversion(),
                    parameters.getProductVersion());
        } else {
            // if compatibility check disabled, set compatibility behaviour according to API Ver
            builder.setProductCompatibility(OsaUtil.isDeviceOsa50orLater(parameters.getDeviceInfo().getOsaversion()));
        }
        // This id is the key that later authenticate, event and notifyUserCredentials calls use to
        // find the session again.
        String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
        builder.setSharpDeviceId(sharpDeviceId);

        // A blank or missing "name" parameter becomes null through trimToNull, which triggers the
        // fallback to the device id.
        String systemDeviceName = StringUtils.trimToNull(getServletRequest().getParameter("name"));
        if (systemDeviceName == null) {
            logger.debug("Device name not provided.  Using device id: {}, params: {}",
                    sharpDeviceId, getServletRequest().getParameterMap());
            systemDeviceName = sharpDeviceId;
        }
        builder.setPapercutDeviceName(systemDeviceName);

        // Build the URL the device should submit all future SOAP requests to
        // Example mfp web service:  https://host:port/osa5/WSINT10HLY-93fe8dbb-4d57-3194-0000-5c5a342731de/pfwcore
        String wsUri = parameters.getMfpWebServices().getWebService().getFirst().getValue();
        // The device address is the request's remote address, so a proxy in between changes what
        // is stored unless WebUtils resolves the original client.
        String deviceIP = getDeviceIp();
        String endpointAddress = (getServletRequest().isSecure()? "https://" : "http://") + deviceIP + wsUri;
        builder.setDeviceIP(deviceIP);
        builder.setPapercutHostName(getPapercutHostname());
        builder.setEndpointAddress(endpointAddress);
        // Decides from the Hello payload whether native card-reader login is available on this
        // device.
        builder.setIsNativeCardReaderAuthenticationEnabled(OsaUtil.isNativeCardAuthAvailable(parameters));
        builder.setCredentials(parameters.getCredentials());
        builder.setGeneric(parameters.getGeneric());
        builder.setLimits(parameters.getXmlDocLimits());
        builder.setAcl(parameters.getXmlDocAcl());
        builder.setSecure(getServletRequest().isSecure());

        return builder.build();
    }

    /**
     * Returns the configured interval only for sessions that already hold a valid device id, which
     * registration is expected to assign; otherwise the option's default is used.
     */
    Duration offlineTimeoutInterval(final DeviceSession deviceSession) {
        Duration awakeTimeoutInMinutes;
        if(Device.isValidDeviceId(deviceSession.getPapercutDeviceId())){
            awakeTimeoutInMinutes = sharpOsaN2Manager.getOfflineAwakeInterval(deviceSession);
        }
        else {
            awakeTimeoutInMinutes = Duration.ofMinutes(SharpOsaN2ConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES.getIntegerDefault());
        }
        return awakeTimeoutInMinutes;
    }

    /**
     * Returns the Host header without its port, falling back to this server's own IP when the
     * header is blank.
     */
    private String getPapercutHostname() {
        // The Host header is the name the device used to reach this server, so later URLs built
        // from it are reachable from the device.
        String papercutHostname = getServletRequest().getHeader("Host");
        if (StringUtils.isBlank(papercutHostname)) {
            papercutHostname = NetworkUtils.getIpAddress();
            logger.error("Hello request did not pass our hostname. Using: {}", papercutHostname);
        }
        logger.debug("papercutHostname='{}'", papercutHostname);

        // Check to see if a port has been appended to the IP/hostname.  Remove the :port.
        if (StringUtils.isNotBlank(papercutHostname)) {
            // Captures everything before a trailing ":digits". For example, "host:9192" gives
            // "host", and "[::1]:9191" gives "[::1]", because the lazy group stops at the last
            // colon that is followed only by digits.
            Pattern ipWithPortPattern = Pattern.compile("^(.*?):\\d+$");
            Matcher ipMatcher = ipWithPortPattern.matcher(papercutHostname);
            // Without a trailing port the value is returned unchanged.
            if (ipMatcher.find()) {
                papercutHostname = ipMatcher.group(1);
                logger.debug("Trimmed paperCutHostname: '{}'", papercutHostname);
            }
        }
        return papercutHostname;
    }

    private String getDeviceIp() {
        // The device is addressed at the remote address of its request
        return getRemoteAddress();
    }

    /**
     * Returns an empty string instead of throwing, so it can be called from logging and from
     * ThreadNameGuard even when no servlet request is available.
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
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#authenticate(jp.sc.schemas.mfp.osa_1_1.Authenticate)
     */
    @Override
    public AuthenticateResponse authenticate(final Authenticate parameters) {
        // The device calls this for the print session account. The response grants print and
        // PC-fax and withholds web settings, using the ACL held by the device session.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            String accountId = parameters.getUserInfo().getAccountId();
            logger.debug("SOAP Method: authenticate(accountId={}) called. Remote Address: {}", accountId, getRemoteAddress());

            String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
            // The session must already exist from hello; an unknown id becomes an
            // ApplicationException that the catch below wraps.
            DeviceSession deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId).orElseThrow(
                    () -> new ApplicationException(String.format("Invalid vendor device id %s", sharpDeviceId)));

            // The device-config key is resolved per device by ConfigUtil before the lookup, and
            // only the exact value "Y" triggers the rejection.
            if (!(SHARP_PRINT_JOB_ACCOUNT.equals(accountId))
                    && "Y".equals(extDeviceAPI.getDeviceConfig(
                            deviceSession.getPapercutDeviceId(),
                            ConfigUtil.getDeviceConfigKey(
                                    deviceSession.getPapercutDeviceId(),
                                    SharpOsaN2ConfigOption.SECURITY_NATIVE_USER_AUTHENTICATION,
                                    extDeviceAPI)))) {
                // reject direct logins when native user authentication is enabled
                throw new ApplicationException("User authentication failed.");
            }

            // enable print and PC-fax features, disable web setting features
            OsaAclUtil.enablePrintFeatures(deviceSession.getAcl());
            // The ACL object returned by the session is changed in place, and that same object is
            // what the response carries.
            OsaAclUtil.enablePCFaxFeatures(deviceSession.getAcl());
            OsaUtil.disableWebSettingFeatures(deviceSession.getAcl());
            // Replaces the account id in the ACL with the constant the session uses for device
            // print sessions, whatever account id the request named.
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
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#event(jp.sc.schemas.mfp.osa_1_1.Event)
     */
    @Override
    public EventResponse event(final Event event) {
        // Events with an unknown device id or an invalid shape are logged and acknowledged rather
        // than faulted; only exceptions thrown while dispatching reach the catch.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            // The validity check comes first because the lines below read the device info from the
            // event data without null checks.
            if (OsaUtil.isValidEvent(event)) {
                String sharpDeviceId = event.getEventData().getDeviceInfo().getUuid();
                Optional<DeviceSession> deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId);
                if (deviceSession.isPresent()) {
                    dispatchEvent(deviceSession.get(), event);
                } else {
                    logger.error("Ignoring SOAP event for invalid device ID: {} ", sharpDeviceId);
                }
                // Sent for both known and unknown devices, so the device gets a normal
                // acknowledgement even when the event is ignored.
                return OsaUtil.createEventResponse(event);
            }

            logger.error("Ignoring invalid SOAP event");
            // An empty response with no fields set answers an event that failed validation.
            return new EventResponse();
        } catch (Exception e) {
            throw createApplicationException("Error handling 'event' request: ", e);
        }
    }

    /**
     * Picks a handler by the runtime type of the event details; details of any other type are
     * ignored without logging.
     */
    private void dispatchEvent(final DeviceSession deviceSession, final Event event) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkArgument(OsaUtil.isValidEvent(event));

        // Logout and mode-exit both read the account id from the event's user info, so a missing
        // user info there fails with an exception that event wraps.
        if (event.getEventData().getDetails() instanceof DETAILSONUSERLOGOUTTYPE) {
            handleUserLogout(deviceSession,
                    event.getEventData().getUserInfo().getAccountId(),
                    (DETAILSONUSERLOGOUTTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSYSTEMERRORTYPE) {
            handleSystemError(deviceSession, (DETAILSONSYSTEMERRORTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSCANCOMPLETEDTYPE) {
            handleScanCompleted(deviceSession, (DETAILSONSCANCOMPLETEDTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONJOBCOMPLETEDTYPE) {
            DETAILSONJOBCOMPLETEDTYPE details = (DETAILSONJOBCOMPLETEDTYPE) event.getEventData().getDetails();
            handleJobResult(deviceSession, details.getJobResults());
        } else if (event.getEventData().getDetails() instanceof DETAILSONMODEEXITEDTYPE) {
            handleModeExit(deviceSession, event.getEventData().getUserInfo().getAccountId());
        }
    }

    /**
     * Logs out only when the device is enabled and the logged-in user matches; in every case the
     * logout is logged.
     */
    private void handleUserLogout(final DeviceSession deviceSession, final String userAccountId, final DETAILSONUSERLOGOUTTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        if (deviceSession.isEnabled()) {
            // The account id comparison is exact and case-sensitive, unlike the case-insensitive
            // match in getUserInfo. Sessions that have an app redirect URL are skipped, so those
            // users stay logged in.
            deviceSession.getLoggedInUserSession()
                    .filter(session -> userAccountId.equals(session.getSharpUserAccountId())
                            && session.hasNoAppRedirectUrl())
                    .ifPresent(userSession -> {
                        // The logout event is posted before the manager clears the session, so it
                        // still has the authenticated username from the user session captured
                        // here.
                        eventBus.post(new UserLogoutEvent(
                                deviceSession.getPapercutDeviceId(),
                                userSession.getAuthenticatedUsername()));
                        sharpOsaN2Manager.logout(deviceSession);
                    });
        }
        logger.debug("Logout device Id: {}, user account ID: {}", deviceSession.getSharpDeviceId(), userAccountId);
    }

    /**
     * Only scan jobs produce an event here; completions of other job types are just logged.
     */
    private void handleScanCompleted(final DeviceSession deviceSession, final DETAILSONSCANCOMPLETEDTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        String jobId = OsaUtil.getJobId(details.getMfpJobId());
        EMFPJOBTYPE jobType = OsaUtil.getJobType(details.getMfpJobId());
        // intValue truncates a page count too large for an int.
        int pageCount = details.getPageCount().intValue();
        logger.debug("Complete {} of {} pages for job with ID: {}", jobType, pageCount, jobId);

        if (jobType == EMFPJOBTYPE.SCAN) {
            eventBus.post(new OsaScanCompletedEvent(deviceSession.getSharpDeviceId(), jobId, pageCount));
        }
    }

    /**
     * Turns a job-completed event into either an escrow commit or cancel, or, for integrated
     * scans, a scan-job-completed event.
     */
    private void handleJobResult(final DeviceSession deviceSession, final JOBRESULTSBASETYPE jobResults) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(jobResults);

        String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());
        EMFPJOBTYPE jobType = OsaUtil.getJobType(jobResults.getMfpJobId());
        // A missing job mode becomes "" and is used only in the debug log.
        String jobMode = jobResults.getJobMode() == null ? "" : jobResults.getJobMode().getSysName();
        // The multipliers are applied while converting the device results, so page counts in
        // DeviceJobResult already include them.
        Map<String, Double> pageCountMultipliers = sharpOsaN2Manager.getPageCountMultipliers(deviceSession);
        DeviceJobResult jobResult = DeviceJobResult.convertDeviceJobResults(jobResults, pageCountMultipliers);
        logger.debug("Job completed event {}/{} job ID: {}, status {}", jobType, jobMode, jobId, jobResult.getDeviceJobState());

        // Partial or detail-less results are ignored, so escrow is settled only once a job reports
        // completion with details.
        if (!jobResult.isCompleted() || jobResult.getJobDetails() == null) {
            return;
        }

        // commitEscrowTransaction also returns true for jobs the session does not track, so
        // untracked jobs stop here and post no scan event.
        boolean isCommittedTransaction = commitEscrowTransaction(deviceSession, jobId, jobResult);
        if (isCommittedTransaction) {
            return;
        }

        // Reached only for tracked integrated scan jobs, and posts only when the results are of
        // the scan type and the session also marks the job as an integrated scan.
        if (jobResults instanceof JOBRESULTSSCANTYPE && deviceSession.isIntegratedScanJob(jobId)) {
            eventBus.post(getOsaScanJobCompletedEvent(
                    deviceSession,
                    jobResult.getDeviceJobState(),
                    (JOBRESULTSSCANTYPE) jobResults));
        }
    }

    /**
     * Returns false only for a tracked integrated scan job. It returns true after settling escrow
     * for a tracked non-scan job, and also true for a job the session does not track.
     */
    private boolean commitEscrowTransaction(
            final DeviceSession deviceSession,
            final String jobId,
            final DeviceJobResult jobResult) {

        // getTrackedJob yields a Pair whose first element is the tracked job; the second element
        // is not used here.
        return deviceSession.getTrackedJob(jobId)
                .map(Pair::get1)
                .map(job -> {
                    job.updateJobEntry(jobResult);
                    // The job entry is updated before this check, so integrated scan jobs record
                    // the result even though they skip escrow.
                    if (job.isIntegratedScanJob()) {
                        return false;
                    }
                    // Finds the entry by the result's entry order; the entry decides whether the
                    // held amount is charged or released.
                    JobEntry jobEntry = job.getJobEntryByEntryOrder(jobResult.getEntryOrder());
                    if (jobEntry.isChargeable()) {
                        escrowTransactionHandler.completeEscrowTransaction(job, jobEntry);
                    } else {
                        escrowTransactionHandler.cancelEscrowTransaction(job, jobEntry);
                    }
                    return true;
                })
                .orElse(true);
    }

    /**
     * Only a FINISHED job carries a page count, taken from the paper-out resources; any other
     * state builds the event without pages.
     */
    private OsaScanJobCompletedEvent getOsaScanJobCompletedEvent(
            final DeviceSession deviceSession, final DeviceJobState status, final JOBRESULTSSCANTYPE jobResults) {

        final String deviceId = deviceSession.getSharpDeviceId();
        final String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());

        final OsaScanJobCompletedEvent scanJobCompletedEvent;
        if (status == DeviceJobState.FINISHED) {
            final int pageCount = OsaUtil.getScanJobPagesCount(jobResults.getResources().getPaperOut());
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status, pageCount);
        } else {
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status);
        }
        return scanJobCompletedEvent;
    }

    /**
     * Posts a mode-exited event only when the logged-in user matches the event's account id
     * exactly and has an integrated scan job id; otherwise it does nothing.
     */
    private void handleModeExit(final DeviceSession deviceSession, final String accountId) {
        deviceSession.getLoggedInUserSession()
                .filter(dus -> accountId.equals(dus.getSharpUserAccountId()))
                .flatMap(DeviceUserSession::getIntegratedScanJobId)
                .ifPresent(scanId -> eventBus.post(new OsaModeExitedEvent(deviceSession.getSharpDeviceId(), scanId)));
    }

    /**
     * Only FATAL errors update the device status; other severities are dropped without logging.
     */
    private void handleSystemError(final DeviceSession deviceSession, final DETAILSONSYSTEMERRORTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        // Descriptions are joined with single spaces. For example, FATAL "Jam" and FATAL "Cover
        // open" plus a WARNING become "Jam Cover open".
        String msg = details.getErrorList().getError().stream()
                .filter(error -> error.getSeverity() == EOSAERRORSEVERITYTYPE.FATAL)
                .map(ERRORTYPE::getDescription)
                .collect(Collectors.joining(" "));

        // An empty result means no fatal errors, so the current device status is left as it is.
        if (!msg.isEmpty()) {
            logger.error("Device reported error: {}", msg);
            sharpOsaN2Manager.updateDeviceStatus(
                    deviceSession,
                    Messages.getString(getClass(), "sharp-osa-n2.device-status.device-error-2", new String[]{msg}));
        }
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#authorize(jp.sc.schemas.mfp.osa_1_1.Authorize)
     */
    @Override
    public AuthorizeResponse authorize(final Authorize parameters) {
        // authorize and authorizeEx share this flow: OsaAuthorizeRequest wraps either request
        // type, so the limit calculation in OsaUtil is the same for both.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);
            logger.debug("SOAP Method: authorize called. request: {},  SOAP URL: {}", request, getRemoteAddress());

            // All decisions on what the job may do are made in OsaUtil with the manager, escrow
            // handler and monitors; this method only wraps the resulting limits.
            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(
                    request,
                    sharpOsaN2Manager,
                    extDeviceAPI,
                    escrowTransactionHandler,
                    integratedSanJobMonitor,
                    nativeJobMonitor);
            AuthorizeResponse response = new AuthorizeResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);

            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorize' request:", e);
        }
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#authorizeEx(jp.sc.schemas.mfp.osa_1_1.AuthorizeEx)
     */
    @Override
    public AuthorizeExResponse authorizeEx(final AuthorizeEx parameters) {
        // Same flow as authorize, differing only in the request and response types.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);
            logger.debug("SOAP Method: authorizeEx called. request: {},  SOAP URL: {}", request, getRemoteAddress());

            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(
                    request,
                    sharpOsaN2Manager,
                    extDeviceAPI,
                    escrowTransactionHandler,
                    integratedSanJobMonitor,
                    nativeJobMonitor);
            AuthorizeExResponse response = new AuthorizeExResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);

            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorizeEx' request:", e);
        }
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getUserInfo(jp.sc.schemas.mfp.osa_1_1.GetUserInfo)
     */
    @Override
    public GetUserInfoResponse getUserInfo(final GetUserInfo parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            // The null checks run before any field access, so a malformed request becomes an
            // ApplicationException rather than a NullPointerException; both are then wrapped by
            // the catch below.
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

            // Finds the device session and then its logged-in user, requiring the account id to
            // match ignoring case; any missing step gives null.
            DeviceUserSession deviceUserSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .flatMap(DeviceSession::getLoggedInUserSession)
                    .filter(us -> sharpUserAccountId.equalsIgnoreCase(us.getSharpUserAccountId()))
                    .orElse(null);
            // With no matching logged-in user the method answers null instead of raising a fault.
            if (deviceUserSession == null) {
                logger.debug("Ignoring getUserInfo parameters for device without logged in user. Device ID: {}, account ID: {}",
                        sharpDeviceId, sharpUserAccountId);
                return null;
            }

            // The username from the user session is passed on both to fetch the user details and
            // to build the response.
            BasicUserDetails userDetails = sharpOsaN2Manager.getUserDetails(deviceUserSession.getAuthenticatedUsername());
            return OsaUtil.createGetUserInfoResponse(parameters, deviceUserSession.getAuthenticatedUsername(), userDetails);
        } catch (Exception e) {
            throw createApplicationException("Error handling 'getUserInfo' parameters:", e);
        }
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#cancelJob(jp.sc.schemas.mfp.osa_1_1.CancelJob)
     */
    @Override
    public CancelJobResponse cancelJob(final CancelJob parameters) {
        // This and the other "not handled" operations below only log and return null, ignoring
        // their parameters.
        logger.debug("SOAP Method: cancelJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#closeJob(jp.sc.schemas.mfp.osa_1_1.CloseJob)
     */
    @Override
    public CloseJobResponse closeJob(final CloseJob parameters) {
        logger.debug("SOAP Method: closeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#createJob(jp.sc.schemas.mfp.osa_1_1.CreateJob)
     */
    @Override
    public CreateJobResponse createJob(final CreateJob parameters) {
        logger.debug("SOAP Method: createJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#enableDevice(jp.sc.schemas.mfp.osa_1_1.EnableDevice)
     */
    @Override
    public EnableDeviceResponse enableDevice(final EnableDevice parameters) {
        logger.debug("SOAP Method: enableDevice called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#executeJob(jp.sc.schemas.mfp.osa_1_1.ExecuteJob)
     */
    @Override
    public ExecuteJobResponse executeJob(final ExecuteJob parameters) {
        logger.debug("SOAP Method: executeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getJobResults(jp.sc.schemas.mfp.osa_1_1.GetJobResults)
     */
    @Override
    public GetJobResultsResponse getJobResults(final GetJobResults parameters) {
        logger.debug("SOAP Method: getJobResults called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getJobSettableElements(jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements)
     */
    @Override
    public GetJobSettableElementsResponse getJobSettableElements(final GetJobSettableElements parameters) {
        logger.debug("SOAP Method: getJobSettableElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#alive(jp.sc.schemas.mfp.osa_1_1.Alive)
     */
    @Override
    public AliveResponse alive(final Alive parameters) {
        // There is no catch here, so a missing parameters object surfaces as an unwrapped
        // exception instead of a prefixed ApplicationException.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: Alive called. SOAP URL: {}", getRemoteAddress());
            AliveResponse r = new AliveResponse();
            r.setGeneric(parameters.getGeneric());
            return r;
        }
    }

    /**
     * Card login method
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#notifyUserCredentials(jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentials)
     */
    @Override
    public NotifyUserCredentialsResponse notifyUserCredentials(final NotifyUserCredentials credentials) {
        // Exceptions here are not passed through createApplicationException: ApplicationExceptions
        // and the SOAP fault from dismissNativeDevicePopup reach the caller directly.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method:  notifyUserCredentials called from SOAP URL: {}, processing the swipe card event", getRemoteAddress());

            // Extract and decode highly sensitive card number
            String deviceId = OsaUtil.getSharpDeviceId(credentials.getDeviceInfo());

            // Stays null when the first step fails, but that case never reaches the decode step
            // because handleInvalidIdentificationInformation always throws.
            String nodeValue = null;
            try {
                // Expects the first metadata element of the user info to hold Base64 text in its
                // first child node; a missing list entry, a non-Element node or a missing child
                // all throw and are reported as invalid identification.
                Element userInfoAnyNode = (Element) credentials.getUserInfo().getMetadata().getAny().get(0); // might throw exception
                nodeValue = userInfoAnyNode.getFirstChild().getNodeValue(); // might throw exception
                if (StringUtils.isBlank(nodeValue)) {
                    throw new IllegalArgumentException("Blank node value in user info");
                }
            } catch (Exception e) {
                // Always throws ApplicationException, which ends the request here.
                handleInvalidIdentificationInformation();
            }

            String cardNumber;
            try {
                // Guards the decode step: a blank value is rejected before the decoder is called.
                if (!StringUtils.isNotBlank(nodeValue)) {
                    throw new IllegalArgumentException("Blank node value in user info");
                }

                // The decoded bytes are read as UTF-8; invalid Base64 becomes the "Couldn't
                // decode" ApplicationException below. The result is the card number used for
                // login.
                cardNumber = new String(Base64.getDecoder().decode(nodeValue), StandardCharsets.UTF_8);
            } catch (Exception e) {
                logger.debug("Received notifyUserCredentials but couldn't decode the identification information");
                throw new ApplicationException("Couldn't decode the identification information", e);
            }

            // Process request and show screen
            boolean returnOK = (sharpOsaN2Manager.getDeviceSession(deviceId).map(session -> handleCredentials(session, cardNumber))).orElse(false);

            // Dismiss popup on native device
            return dismissNativeDevicePopup(credentials, returnOK);
        }
    }

    /**
     * Exists only to throw; the caller relies on it never returning.
     */
    private void handleInvalidIdentificationInformation() {
        logger.debug("Received notifyUserCredentials but don't have valid identification information");
        throw new ApplicationException("Invalid identification information");
    }

    /**
     * Returns false when the device session forbids card login; otherwise it shows the login page
     * with the card number on the device, locks the card reader and returns true.
     */
    private boolean handleCredentials(final DeviceSession deviceSession, final String cardNumber) {
        // The option is read per device, so card login can be allowed on some devices and refused
        // on others.
        if (!extDeviceAPI.getAuthenticationOptions(deviceSession.getPapercutDeviceId()).isAllowLoginByCard()) {
            return false;
        }

        boolean isSecure = getServletRequest().isSecure();
        // The port is chosen to match the scheme of the incoming SOAP request, so the device is
        // sent to the same kind of connection it used.
        int accessPointPort = isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort();
        // The path embeds the numeric device id through %d, so with device id 1001 the path is
        // /device-web/sharp-osa-n2/1001/login.
        String accessPointUrl = UrlUtil.createURL(isSecure, deviceSession.getPapercutHostname(), accessPointPort,
                String.format("/device-web/sharp-osa-n2/%d/login", deviceSession.getPapercutDeviceId()));
        // The card number travels as the "cardnumber" query parameter of the login URL.
        String url = UriComponentsBuilder.fromUriString(accessPointUrl)
                .queryParam("cardnumber", cardNumber)
                .build()
                .toUriString();
        // Logs the URL without the query string, so the card number is kept out of the log.
        logger.debug("URL for card authentication request is: {}", accessPointUrl);
        soapOutbound.showUrlScreen(url, deviceSession);
        // Set only after the screen request to the device returns; if showUrlScreen throws, the
        // reader stays unlocked.
        deviceSession.setCardReaderLocked(true);
        return true;
    }

    /**
     * A true flag returns the request's generic block as a normal response. A false flag ends the
     * request with a SOAP fault instead, which the device treats as an error.
     */
    private NotifyUserCredentialsResponse dismissNativeDevicePopup(final NotifyUserCredentials credentials, final boolean returnOK) {
        NotifyUserCredentialsResponse resp = new NotifyUserCredentialsResponse();
        logger.debug("Finished processing the notifyUserCredentials from SOAP URL: {}, Return OK response? {}", getRemoteAddress(), returnOK);
        if (returnOK) {
            resp.setGeneric(credentials.getGeneric());
        } else {
            // The SOAPFaultException is not a SOAPException, so it is not caught here and leaves
            // the method; the catch only covers failures to create the fault.
            try {
                // Simulate SOAP error.
                throw new SOAPFaultException(SOAPFactory.newInstance("SOAP 1.1 Protocol").createFault());
            } catch (SOAPException ex) {
                // Fault could not be created; the empty response is returned
            }
        }
        return resp;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#setDeviceContext(jp.sc.schemas.mfp.osa_1_1.SetDeviceContext)
     */
    @Override
    public SetDeviceContextResponse setDeviceContext(final SetDeviceContext parameters) {
        logger.debug("SOAP Method: setDeviceContext called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getJobStatus(jp.sc.schemas.mfp.osa_1_1.GetJobStatus)
     */
    @Override
    public GetJobStatusResponse getJobStatus(final GetJobStatus parameters) {
        logger.debug("SOAP Method: getJobStatus called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getTotalCounters(jp.sc.schemas.mfp.osa_1_1.GetTotalCounters)
     */
    @Override
    public GetTotalCountersResponse getTotalCounters(final GetTotalCounters parameters) {
        logger.debug("SOAP Method: getTotalCounters called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#setJobElements(jp.sc.schemas.mfp.osa_1_1.SetJobElements)
     */
    @Override
    public SetJobElementsResponse setJobElements(final SetJobElements parameters) {
        logger.debug("SOAP Method: setJobElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#showScreen(jp.sc.schemas.mfp.osa_1_1.ShowScreen)
     */
    @Override
    public ShowScreenResponse showScreen(final ShowScreen parameters) {
        logger.debug("SOAP Method: showScreen called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#subscribe(jp.sc.schemas.mfp.osa_1_1.Subscribe)
     */
    @Override
    public SubscribeResponse subscribe(final Subscribe parameters) {
        logger.debug("SOAP Method: subscribe called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getLoginUser(jp.sc.schemas.mfp.osa_1_1.GetLoginUser)
     */
    @Override
    public GetLoginUserResponse getLoginUser(final GetLoginUser parameters) {
        logger.debug("SOAP Method: getLoginUser called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#getDeviceSettings(jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings)
     */
    @Override
    public GetDeviceSettingsResponse getDeviceSettings(final GetDeviceSettings parameters) {
        logger.debug("SOAP Method: getDeviceSettings called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * @see jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap#notifyReadEnd(jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd)
     */
    @Override
    public NotifyReadEndResponse notifyReadEnd(final NotifyReadEnd parameters) {
        logger.debug("SOAP Method: notifyReadEnd called (not handled). SOAP URL: {}", getRemoteAddress());
        return null;
    }

    /**
     * Builds the message as the trimmed prefix, one space, then the cause's message. For example,
     * "Error handling 'event' request: " with cause message "boom" gives "Error handling 'event'
     * request: boom"; a null cause message appears as "null". It logs with the cause before
     * returning the exception for the caller to throw.
     */
    private ApplicationException createApplicationException(final String errorPrefix, final Exception cause) {
        String msg = errorPrefix.trim() + " " + cause.getMessage();
        ApplicationException result = new ApplicationException(msg, cause);
        logger.error(result.getMessage(), cause);
        return result;
    }

    /**
     * A non-static inner class because the constructor needs getRemoteAddress from the enclosing
     * endpoint. It is used in try-with-resources so close always restores the name.
     */
    private class ThreadNameGuard implements Closeable {
        private final String origName;

        public ThreadNameGuard() {
            // The original name must be captured before renaming so close can put it back.
            origName = Thread.currentThread().getName();
            final String tempName = String.format("sharp-osa-n2-soap %s %s", getRemoteAddress(), origName);
            Thread.currentThread().setName(tempName);
        }

        /**
         * Declared without the IOException of Closeable, so try-with-resources blocks need no
         * extra catch.
         */
        @Override
        public void close() {
            Thread.currentThread().setName(origName);
        }
    }
}
