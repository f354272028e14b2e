/*
 * Implements the device side of the copier's SOAP web-service interface: the copier calls these
 * operations, and each handled one resolves a device session and hands the work to the manager,
 * outbound client, escrow handler or event bus. `hello` registers a device by building a session
 * from the request URI, query parameters and device info. Later calls locate that session through
 * the vendor device id in the payload, so they only work after a successful `hello`. Events are
 * routed by detail type into handlers for logout, errors, scan completion, job results and mode
 * exit, and these post bus events or settle escrow transactions. Each handled call runs under a
 * temporary thread name carrying the caller's address.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.service.ConfigManager;
import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;
import biz.papercut.pcng.util.ThreadDetails;
import biz.papercut.pcng.util.tuple.Pair;
import biz.papercut.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.escrow.SharpOsaEscrowTransactionHandler;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceJobState;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposa.session.DeviceUserSession;
import com.brarorex.device.web.sharposa.session.JobEntry;
import com.brarorex.device.web.sharposa.util.ConfigUtil;
import com.brarorex.device.web.sharposa.util.UrlUtil;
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
 * The class is both a Spring bean and the web-service endpoint, so the runtime builds it once
 * through the constructor and serves every device call through this one instance; the only mutable
 * field is the injected context.
 */
@Service
@WebService(endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap")
public class OsaSoapInbound implements MFPCoreWSSoap {
    private static final Logger logger = LoggerFactory.getLogger(OsaSoapInbound.class);
    /**
     * In `authenticate`, the print-job account is the only account that skips the
     * native-user-authentication check.
     */
    private static final String SHARP_PRINT_JOB_ACCOUNT = "blankuser";

    private final SharpOsaManager sharpOsaManager;
    private final ServerConfig serverConfig;
    private final OsaSoapOutbound soapOutbound;
    private final ExtDeviceAPI extDeviceAPI;
    private final ConfigManager configManager;
    private final EventBus eventBus;
    private final SharpOsaEscrowTransactionHandler escrowTransactionHandler;
    private final SharpOsaAuthorizedIntegratedScanJobMonitor integratedSanJobMonitor;
    private final SharpOsaAuthorizedNativeJobMonitor nativeJobMonitor;

    /**
     * Set through the resource setter rather than the constructor; `getServletRequest`, and so
     * every per-request lookup, reads the current call's message context from it.
     */
    private WebServiceContext wsContext;

    @Autowired
    public OsaSoapInbound(SharpOsaManager sharpOsaManager, ServerConfig serverConfig, OsaSoapOutbound soapOutbound, EventBus eventBus, ExtDeviceAPI extDeviceAPI,
                          ConfigManager configManager, SharpOsaEscrowTransactionHandler escrowTransactionHandler,
                          SharpOsaAuthorizedIntegratedScanJobMonitor integratedSanJobMonitor, SharpOsaAuthorizedNativeJobMonitor nativeJobMonitor) {
        this.sharpOsaManager = sharpOsaManager;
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
     * Called by the web-service runtime with the injected context; until it runs, any request
     * lookup would fail, and `getRemoteAddress` would fall back to an empty string.
     */
    @Resource
    public void setWsContext(WebServiceContext wsContext) {
        this.wsContext = wsContext;
    }

    @PostConstruct
    private synchronized void init() {
        // This is a JVM-wide system property, so it affects every fault built by the JAX-WS
        // runtime in the process. Setting it to "false" leaves stack-trace capture on for those
        // faults.
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    private HttpServletRequest getServletRequest() {
        // The servlet request is looked up under the standard JAX-WS servlet-request key of the
        // current call's message context, so it is only meaningful while a SOAP operation is
        // executing.
        return (HttpServletRequest) wsContext.getMessageContext().get("jakarta.xml.ws.servlet.request");
    }

    @Override
    public HelloResponse hello(Hello parameters) {
        // The guard renames the thread for the whole call, and try-with-resources restores the
        // original name on every exit path. That includes the path where the catch below rethrows.
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: hello called. SOAP URL: {}", getRemoteAddress());

            // LE devices are recognised from the request URI alone; the SFP flag is passed as
            // false because it does not matter for this test.
            final boolean isOsaLeRequest = (OsaUtil.getDeviceType(getServletRequest().getRequestURI(), false) == OsaDeviceType.SHARP_OSA_LE);

            // we expect device to pass version in deviceInfo
            String deviceOSAVersion = parameters.getDeviceInfo().getOsaversion();
            // check to ensure the API version is valid
            if (StringUtils.isBlank(deviceOSAVersion)) {
                // no version passed, so assume the lowest one
                if (isOsaLeRequest) {
                    logger.debug("No API version in deviceInfo. Assuming version LE 2.0");
                    deviceOSAVersion = "LE 2.0"; // this is a very low assumption
                } else {
                    logger.debug("No API version in deviceInfo. Assuming pre version 5");
                    deviceOSAVersion = "0.0"; // this is a very low assumption
                }
                // The fallback version is written back into the request so that
                // `createDeviceSession` and the response builder see it too. For example, an LE
                // device without a version goes on to the LE compatibility check with "LE 2.0".
                parameters.getDeviceInfo().setOsaversion(deviceOSAVersion);
            }
            logger.debug("deviceOSAVersion='{}'", deviceOSAVersion);

            // Only a warning: a non-LE device below 5.1 still goes on to session creation, which
            // applies its own compatibility rules.
            if(!isOsaLeRequest && !OsaUtil.isDeviceOsa51orLater(deviceOSAVersion)) {
                logger.warn("Device attempted to register with an API version earlier than 5.1, {}",deviceOSAVersion);
            }

            DeviceSession deviceSession = createDeviceSession(parameters);
            // An incompatible product version is only logged here; the session is still registered
            // below. The log message depends on whether the session knows a minimum product
            // version.
            if (!deviceSession.isCompatibleProductVersion()) {
                // log firmware incompatible status
                if (StringUtils.isBlank(deviceSession.getMinProductVersion())) {
                    logger.error("Device attempted to register an incompatible device with API version {} and product version {}",
                            parameters.getDeviceInfo().getOsaversion(),
                            parameters.getProductVersion());
                } else {
                    logger.error("Device attempted to register a compatible device with API version {} and product version {} that requires a firmware upgrade",
                            parameters.getDeviceInfo().getOsaversion(),
                            parameters.getProductVersion());
                }
            }

            logger.debug("Type: {}, API ver: {}, Firmware ver: {}, endPoint: {}, requestUri: {}",
                    deviceSession.getOSADeviceType(), deviceOSAVersion,
                    parameters.getProductVersion(), deviceSession.getEndpointAddress(),
                    getServletRequest().getRequestURI());

            try {
                // The remote address is exposed through thread details only for the length of
                // registration. It is cleared in the finally block so that the pooled thread does
                // not carry it into later requests.
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", getRemoteAddress());
                sharpOsaManager.handleDeviceRegistration(deviceSession);
            } finally {
                ThreadDetails.clearAll();
            }

            logger.debug("Session: {}", deviceSession);
            // The offline interval is a Duration, and the response takes whole minutes, so any
            // seconds are dropped; a 90-second interval would be reported as 1.
            return OsaUtil.createHelloResponse(parameters, (int) offlineTimeoutInterval(deviceSession).toMinutes());
        } catch (Exception e) {
            // Any failure, including the unsupported-type and firmware errors from
            // `createDeviceSession`, reaches the device as a single application exception with a
            // "hello" prefix.
            throw createApplicationException("Error handling 'hello' request:", e);
        }
    }

    /**
     * Builds the immutable session description from three sources: the request URI and query
     * parameters (device type, sfp flag, name), the request connection (remote IP, Host header,
     * TLS), and the device info in the payload.
     */
    DeviceSession createDeviceSession(Hello parameters) {
        DeviceSession.Builder builder = new DeviceSession.Builder();

        // The "sfp" parameter is checked only for presence; "?sfp" with no value counts the same
        // as "?sfp=1".
        boolean isSFPFlagPresent = getServletRequest().getParameter("sfp") != null;
        final OsaDeviceType osaDeviceType = OsaUtil.getDeviceType(getServletRequest().getRequestURI(), isSFPFlagPresent);
        // Only these four device types can register; any other type derived from the URI is
        // rejected before anything is read from the payload.
        if (osaDeviceType != OsaDeviceType.SHARP_OSA_N2 &&
            osaDeviceType != OsaDeviceType.SHARP_OSA_N2_SFP &&
            osaDeviceType != OsaDeviceType.TOSHIBA_ECONN_N2 &&
            osaDeviceType != OsaDeviceType.SHARP_OSA_LE) {
            logger.error("Attempted to register an unsupported device type: {}",osaDeviceType);
            throw new ApplicationException("Unsupported device type");
        }
        builder.setOsaDeviceType(osaDeviceType);

        // make sure the version of this device is compatible
        if(osaDeviceType == OsaDeviceType.SHARP_OSA_LE) {
            String osaVersion = parameters.getDeviceInfo().getOsaversion();
            // The first flag says whether the version is an LE version at all, and the second says
            // whether it meets the LE minimum. Each failure gets its own exception message.
            Pair<Boolean, Boolean> compatibility = OsaUtil.isOsaLeVersionCompatible(osaVersion);
            if (!compatibility.get0()) {
                logger.warn("Device is not an OSA LE device: {}", osaVersion);
                throw new ApplicationException("Device is not an OSA LE device");
            }
            if(!compatibility.get1()) {
                logger.warn("Device OSA version {} is not compatible. Minimum required version is {}",osaVersion,"LE 2.0");
                throw new ApplicationException("Device requires a firmware upgrade");
            }
            builder.setIsOsaLe(true);
            builder.setProductCompatibility(true);
        } else {
            final boolean checkDeviceSupport = configManager.getBoolean("ext-device.sharp-osa-n2.verify-device-compatibility", true);
            // The check is on unless the config key is set to false. When it is on, the builder
            // derives compatibility from the OSA and product versions; when it is off, only the
            // OSA version must be 5.0 or later.
            if (checkDeviceSupport) {
                // Set product version
                builder.setProductVersion(parameters.getDeviceInfo().getOsaversion(), parameters.getProductVersion());
            } else {
                // Do not care about product compatibility - still verify version is 5.0 or later
                builder.setProductCompatibility(OsaUtil.isDeviceOsa50orLater(parameters.getDeviceInfo().getOsaversion()));
            }
        }

        // This id is the key later operations use to find the session, so it must match what
        // `authenticate`, `event` and `notifyUserCredentials` derive from their own device info.
        final String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
        builder.setSharpDeviceId(sharpDeviceId);

        // A blank or whitespace-only "name" parameter is treated as missing, and the vendor device
        // id becomes the display name.
        String systemDeviceName = StringUtils.trimToNull(getServletRequest().getParameter("name"));
        if (systemDeviceName == null) {
            logger.debug("Device name not provided.  Using device id: {}, params: {}", sharpDeviceId, getServletRequest().getParameterMap());
            systemDeviceName = sharpDeviceId;
        }

        builder.setPapercutDeviceName(systemDeviceName);

        // Only the first advertised web-service path is used to build the endpoint for outbound
        // calls.
        final String wsUri = parameters.getMfpWebServices().getWebService().getFirst().getValue();

        final String deviceIP = getDeviceIp();
        // The scheme follows whether this hello request arrived over TLS, and the host is the
        // caller's address. If that address cannot be read, it is empty and the endpoint has no
        // host part.
        final String endpointAddress = (getServletRequest().isSecure() ? "https://" : "http://") + deviceIP + wsUri;
        builder.setDeviceIP(deviceIP);
        // The server name the device used to reach us, minus any port, is stored so that later
        // URLs, such as the card-login page, point back to the same host.
        builder.setPapercutHostName(getPapercutHostname());

        builder.setEndpointAddress(endpointAddress);

        builder.setIsNativeCardReaderAuthenticationEnabled(OsaUtil.isNativeCardAuthAvailable(parameters));

        builder.setCredentials(parameters.getCredentials());
        builder.setGeneric(parameters.getGeneric());
        builder.setLimits(parameters.getXmlDocLimits());
        builder.setAcl(parameters.getXmlDocAcl());

        builder.setSecure(getServletRequest().isSecure());

        return builder.build();
    }

    /**
     * A registered device with a valid server-side id gets its configured awake interval. A
     * session that has no valid id yet falls back to the option's default minutes.
     */
    Duration offlineTimeoutInterval(DeviceSession deviceSession) {
        final Duration awakeTimeoutInMinutes;

        if (Device.isValidDeviceId(deviceSession.getPapercutDeviceId())) {
            awakeTimeoutInMinutes = sharpOsaManager.getOfflineAwakeInterval(deviceSession);
        } else {
            awakeTimeoutInMinutes = Duration.ofMinutes(SharpOsaConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES.getIntegerDefault());
        }

        return awakeTimeoutInMinutes;
    }

    private String getPapercutHostname() {
        String papercutHostname = getServletRequest().getHeader("Host");
        // A missing Host header falls back to the server's own IP address; the error log records
        // which value was used.
        if (StringUtils.isBlank(papercutHostname)) {
            papercutHostname = NetworkUtils.getIpAddress();
            logger.error("Hello request did not pass our hostname. Using: {}", papercutHostname);
        }

        logger.debug("papercutHostname='{}'", papercutHostname);

        if (StringUtils.isNotBlank(papercutHostname)) {
            // Host header has port - just get hostname
            Pattern ipWithPortPattern = Pattern.compile("^(.*?):\\d+$");
            // The lazy group with the anchored ":digits" suffix strips only a trailing port. For
            // example, "printsrv:9191" becomes "printsrv", and a name without a port is left
            // unchanged.
            Matcher ipMatcher = ipWithPortPattern.matcher(papercutHostname);
            if (ipMatcher.find()) {
                papercutHostname = ipMatcher.group(1);
                logger.debug("Trimmed paperCutHostname: '{}'", papercutHostname);
            }
        }
        return papercutHostname;
    }

    private String getDeviceIp() {
        // Device IP address is the request remote address
        return getRemoteAddress();
    }

    /**
     * Used for logging, thread names and the device IP. Any failure, such as a missing request in
     * the context, yields an empty string, so these callers never throw because of it.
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
     * Authenticates the device's own print session rather than a person. It only returns the
     * session's ACL, after adjusting it for printing.
     */
    @Override
    public AuthenticateResponse authenticate(Authenticate parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {

            String accountId = parameters.getUserInfo().getAccountId();
            logger.debug("SOAP Method: authenticate(accountId={}) called. Remote Address: {}", accountId, getRemoteAddress());

            final String sharpDeviceId = OsaUtil.getSharpDeviceId(parameters.getDeviceInfo());
            DeviceSession deviceSession = sharpOsaManager.getDeviceSession(sharpDeviceId).orElseThrow(
                () -> new ApplicationException(String.format("Invalid vendor device id %s", sharpDeviceId)));

            // Any account other than the print-job account is refused when the device's
            // native-user-authentication setting is exactly "Y"; any other value, including an
            // absent one, lets it through.
            if (!SHARP_PRINT_JOB_ACCOUNT.equals(accountId)) {
                // Other accounts are rejected when native user authentication is enabled
                if ("Y".equals(extDeviceAPI.getDeviceConfig(deviceSession.getPapercutDeviceId(),
                        ConfigUtil.getDeviceConfigKey(deviceSession.getPapercutDeviceId(),
                                SharpOsaConfigOption.SECURITY_NATIVE_USER_AUTHENTICATION, extDeviceAPI)))) {
                    throw new ApplicationException("User authentication failed.");
                }
            }

            // These calls change the ACL object held by the stored session, not a copy made for
            // this response. Every later `authenticate` therefore returns the same adjusted ACL.
            OsaAclUtil.enablePrintFeatures(deviceSession.getAcl());
            OsaAclUtil.enablePCFaxFeatures(deviceSession.getAcl());
            OsaUtil.disableWebSettingFeatures(deviceSession.getAcl());

            // The account id is replaced with the fixed print-session id before the ACL is sent
            // back.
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
     * Events that fail validation get an empty response. Valid events for unknown devices are
     * logged and still answered normally, so the device receives no error in either case.
     */
    @Override
    public EventResponse event(Event event) {

        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            if (OsaUtil.isValidEvent(event)) {

                final String sharpDeviceId = event.getEventData().getDeviceInfo().getUuid();
                // The device is looked up by the event's uuid directly, not through
                // `OsaUtil.getSharpDeviceId`.
                final Optional<DeviceSession> deviceSession = sharpOsaManager.getDeviceSession(sharpDeviceId);
                if (deviceSession.isPresent()) {
                    dispatchEvent(deviceSession.get(), event);
                } else {
                    logger.error("Ignoring SOAP event for invalid device ID: {} ", sharpDeviceId);
                }
                // The response is built from the event, whether or not a handler ran.
                return OsaUtil.createEventResponse(event);
            }

            logger.error("Ignoring invalid SOAP event");
            return new EventResponse();
        } catch (Exception e) {
            throw createApplicationException("Error handling 'event' request: ", e);
        }
    }

    /**
     * Chooses a handler by the runtime type of the event details. Detail types not listed here are
     * ignored without a log entry.
     */
    private void dispatchEvent(DeviceSession deviceSession, Event event) {
        // A failed precondition throws IllegalArgumentException, which `event` wraps and rethrows
        // as an application exception.
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkArgument(OsaUtil.isValidEvent(event));

        if (event.getEventData().getDetails() instanceof DETAILSONUSERLOGOUTTYPE) {
            handleUserLogout(deviceSession, event.getEventData().getUserInfo().getAccountId(), (DETAILSONUSERLOGOUTTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSYSTEMERRORTYPE) {
            handleSystemError(deviceSession, (DETAILSONSYSTEMERRORTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONSCANCOMPLETEDTYPE) {
             handleScanCompleted(deviceSession, (DETAILSONSCANCOMPLETEDTYPE) event.getEventData().getDetails());
        } else if (event.getEventData().getDetails() instanceof DETAILSONJOBCOMPLETEDTYPE details) {
             handleJobResult(deviceSession, details.getJobResults());
        } else if (event.getEventData().getDetails() instanceof DETAILSONMODEEXITEDTYPE) {
            handleModeExit(deviceSession, event.getEventData().getUserInfo().getAccountId());
        }
    }

    /**
     * Ends the server-side user session only when the device reports a logout for the account that
     * is logged in.
     */
    private void handleUserLogout(DeviceSession deviceSession, String userAccountId, DETAILSONUSERLOGOUTTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        // Disabled sessions skip the logout but still reach the debug log below.
        if (deviceSession.isEnabled()) {
            deviceSession.getLoggedInUserSession()
                    .filter(session -> userAccountId.equals(session.getSharpUserAccountId()) &&
                            // ignore sessions that have an app redirect URL
                            session.hasNoAppRedirectUrl())
                    .ifPresent(userSession -> {
                        // The logout event is built from the user session captured before
                        // `sharpOsaManager.logout` runs, so listeners receive the authenticated
                        // username of the session being ended.
                        eventBus.post(new UserLogoutEvent(deviceSession.getPapercutDeviceId(), userSession.getAuthenticatedUsername()));

                        sharpOsaManager.logout(deviceSession);
                        sharpOsaManager.updateDeviceStatus(deviceSession,
                                Messages.getString(this.getClass(), "sharp-osa.device-status.awaiting-login"));
                    });
        }

        logger.debug("Logout device Id: {}, user account ID: {}", deviceSession.getSharpDeviceId(), userAccountId);
    }

    /**
     * Reports per-scan page counts; the job id and job type both come from the device's composite
     * job id.
     */
    private void handleScanCompleted(DeviceSession deviceSession, DETAILSONSCANCOMPLETEDTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        final String jobId = OsaUtil.getJobId(details.getMfpJobId());
        final EMFPJOBTYPE jobType = OsaUtil.getJobType(details.getMfpJobId());
        int pageCount = details.getPageCount().intValue();

        logger.debug("Complete {} of {} pages for job with ID: {}", jobType, pageCount, jobId);

        // Only scan-type jobs are forwarded. Other job types are logged and dropped.
        if (jobType == EMFPJOBTYPE.SCAN) {
            eventBus.post(new OsaScanCompletedEvent(deviceSession.getSharpDeviceId(), jobId, pageCount));
        }
    }

    /**
     * Handles the completion of a device job: it updates any tracked job, settles its escrow, and
     * for integrated scans notifies listeners of the outcome.
     */
    private void handleJobResult(DeviceSession deviceSession, JOBRESULTSBASETYPE jobResults) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(jobResults);

        final String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());
        final EMFPJOBTYPE jobType = OsaUtil.getJobType(jobResults.getMfpJobId());
        // A missing job mode is logged as an empty string instead of failing.
        final String jobMode = jobResults.getJobMode() == null ? "" : jobResults.getJobMode().getSysName();
        final Map<String, Double> pageCountMultipliers = sharpOsaManager.getPageCountMultipliers(deviceSession);
        // The device page counts are converted using this device's page-count multipliers, so any
        // charging that follows works on the converted values.
        DeviceJobResult jobResult = DeviceJobResult.convertDeviceJobResults(jobResults, pageCountMultipliers);

        logger.debug("Job completed event {}/{} job ID: {}, status {}", jobType, jobMode, jobId, jobResult.getDeviceJobState());

        // Jobs that are not completed, or have no details, are ignored here, with no escrow change
        // and no event.
        if (jobResult.isCompleted() && jobResult.getJobDetails() != null) {
            boolean isCommittedTransaction = commitEscrowTransaction(deviceSession, jobId, jobResult);

            // `commitEscrowTransaction` returns false only for a tracked integrated scan job. The
            // scan event is therefore posted only in that case, and only when the session also
            // records the id as an integrated scan and the results are scan results.
            if (!isCommittedTransaction &&
                    jobResults instanceof JOBRESULTSSCANTYPE &&
                    deviceSession.isIntegratedScanJob(jobId)) {
                // Post the scan completion event only for the scan jobs opened in our micro app
                eventBus.post(getOsaScanJobCompletedEvent(deviceSession, jobResult.getDeviceJobState(), (JOBRESULTSSCANTYPE)jobResults));
            }
        }
    }

    /**
     * Returns true when the job is untracked or when its escrow was settled, and false for a
     * tracked integrated scan job. The result tells `handleJobResult` whether the scan-completion
     * path should still run.
     */
    private boolean commitEscrowTransaction(DeviceSession deviceSession, String jobId, DeviceJobResult jobResult) {
        // The tracked entry is a pair whose second element is the job; an untracked id falls
        // through to `orElse(true)`.
        return deviceSession.getTrackedJob(jobId).map(Pair::get1)
                .map(job -> {
                    job.updateJobEntry(jobResult);

                    // Don't complete escrow transaction for integrated scan jobs
                    if (job.isIntegratedScanJob()) {
                        // The job entry is updated first, so integrated scan jobs still record
                        // their results even though their escrow is not settled here.
                        return false;
                    }

                    JobEntry jobEntry = job.getJobEntryByEntryOrder(jobResult.getEntryOrder());
                    // The entry matching the result's entry order is charged if it is chargeable,
                    // and its escrow is cancelled otherwise, so every tracked non-scan entry ends
                    // up settled one way or the other.
                    if (jobEntry.isChargeable()) {
                        escrowTransactionHandler.completeEscrowTransaction(job, jobEntry);
                    } else {
                        escrowTransactionHandler.cancelEscrowTransaction(job, jobEntry);
                    }

                    return true;
                }).orElse(true);
    }

    /**
     * Builds the scan-outcome event. A page count is included only for a finished scan, and it is
     * counted from the paper-out resources.
     */
    private OsaScanJobCompletedEvent getOsaScanJobCompletedEvent(DeviceSession deviceSession, DeviceJobState status, JOBRESULTSSCANTYPE jobResults) {
        String deviceId = deviceSession.getSharpDeviceId();
        String jobId = OsaUtil.getJobId(jobResults.getMfpJobId());

        OsaScanJobCompletedEvent scanJobCompletedEvent;
        // Any state other than FINISHED produces an event that carries only the status.
        if (status == DeviceJobState.FINISHED) {
            int pageCount = OsaUtil.getScanJobPagesCount(jobResults.getResources().getPaperOut());
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status, pageCount);
        } else {
            scanJobCompletedEvent = new OsaScanJobCompletedEvent(deviceId, jobId, status);
        }
        return scanJobCompletedEvent;
    }

    /**
     * When the logged-in user whose account matches the event leaves the device mode, and that
     * user has an integrated scan open, the exit is announced for that scan id. In every other
     * case nothing happens.
     */
    private void handleModeExit(DeviceSession deviceSession, String accountId) {
        deviceSession.getLoggedInUserSession()
                .filter(dus -> accountId.equals(dus.getSharpUserAccountId()))
                .flatMap(DeviceUserSession::getIntegratedScanJobId)
                .ifPresent(scanId -> {
                    eventBus.post(
                            new OsaModeExitedEvent(deviceSession.getSharpDeviceId(), scanId));
                });
    }

    /**
     * Surfaces fatal device errors in the device status. Errors of lower severity are dropped.
     */
    private void handleSystemError(DeviceSession deviceSession, DETAILSONSYSTEMERRORTYPE details) {
        Preconditions.checkArgument(DeviceSessionUtil.isValid(deviceSession));
        Preconditions.checkNotNull(details);

        // The descriptions of FATAL errors are joined with single spaces; two fatal errors "A" and
        // "B" give "A B".
        String msg = details.getErrorList().getError().stream()
                .filter(error -> error.getSeverity() == EOSAERRORSEVERITYTYPE.FATAL)
                .map(ERRORTYPE::getDescription)
                .collect(Collectors.joining(" "));

        // If no error is fatal, the message is empty and the device status is left unchanged.
        if (!msg.isEmpty()) {
            logger.error("Device reported error: {}", msg);
            sharpOsaManager.updateDeviceStatus(deviceSession,
                    Messages.getString(this.getClass(), "sharp-osa.device-status.device-error-2", msg));
        }
    }

    /**
     * Wraps the request and delegates the whole limit decision to `OsaUtil.getAuthorizeLimits`,
     * together with the escrow handler and both job monitors; the response only adds the echoed
     * generic section.
     */
    @Override
    public AuthorizeResponse authorize(Authorize parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            final OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);

            logger.debug("SOAP Method: authorize called. request: {},  SOAP URL: {}", request, getRemoteAddress());

            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(request, sharpOsaManager, extDeviceAPI,
                    escrowTransactionHandler, integratedSanJobMonitor, nativeJobMonitor);

            AuthorizeResponse response = new AuthorizeResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);

            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorize' request:", e);
        }
    }

    /**
     * Same flow as `authorize`; only the request and response types differ.
     */
    @Override
    public AuthorizeExResponse authorizeEx(AuthorizeEx parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            final OsaAuthorizeRequest request = new OsaAuthorizeRequest(parameters);

            logger.debug("SOAP Method: authorizeEx called. request: {},  SOAP URL: {}", request, getRemoteAddress());

            LIMITSDOCTYPE limits = OsaUtil.getAuthorizeLimits(request, sharpOsaManager, extDeviceAPI,
                    escrowTransactionHandler, integratedSanJobMonitor, nativeJobMonitor);

            AuthorizeExResponse response = new AuthorizeExResponse();
            response.setGeneric(parameters.getGeneric());
            response.setXmlDocLimits(limits);

            return response;
        } catch (Exception e) {
            throw createApplicationException("Error handling 'authorizeEx' request:", e);
        }
    }

    /**
     * Returns user details only for the user logged in on the named device. Any missing part of
     * the request is rejected as an error before the lookup.
     */
    @Override
    public GetUserInfoResponse getUserInfo(GetUserInfo parameters) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            // Validate the parameters
            if ((parameters == null) ||
                    (parameters.getArg() == null) ||
                    (parameters.getArg().getDeviceInfo() == null) ||
                    (parameters.getArg().getUserInfo() == null)) {
                throw new ApplicationException("GetUserInfo missing device or user info");
            }
            // A blank account id or device id is an error, unlike a non-matching one below, which
            // is ignored.
            String sharpUserAccountId = parameters.getArg().getUserInfo().getAccountId();
            if (StringUtils.isBlank(sharpUserAccountId)) {
                throw new ApplicationException("GetUserInfo missing valid account ID");
            }
            String sharpDeviceId = parameters.getArg().getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                throw new ApplicationException("GetUserInfo missing valid device ID");
            }

            // Verify the request references a valid logged-in user
            DeviceUserSession deviceUserSession = sharpOsaManager.getDeviceSession(sharpDeviceId)
                    .flatMap(DeviceSession::getLoggedInUserSession)
                    .filter(us -> sharpUserAccountId.equalsIgnoreCase(us.getSharpUserAccountId()))
                    .orElse(null);
            // Account ids are compared without regard to case here. When there is no session, no
            // logged-in user, or no match, the method returns null instead of failing.
            if (deviceUserSession == null) {
                // Device ID or user account ID not found. Ignore GetUserInfo parameters.
                logger.debug("Ignoring getUserInfo parameters for device without logged in user. Device ID: {}, account ID: {}", sharpDeviceId, sharpUserAccountId);
                return null;
            }

            // The details are looked up by the server-side authenticated username, not by the
            // device account id.
            BasicUserDetails userDetails = sharpOsaManager.getUserDetails(deviceUserSession.getAuthenticatedUsername());

            return OsaUtil.createGetUserInfoResponse(parameters, deviceUserSession.getAuthenticatedUsername(), userDetails);

        } catch (Exception e) {
            throw createApplicationException("Error handling 'getUserInfo' parameters:", e);
        }
    }

    /**
     * Logs the call and answers with a null response. Like the other operations that return null
     * below, it has no thread-name guard and no exception wrapping.
     */
    @Override
    public CancelJobResponse cancelJob(CancelJob request) {
        logger.debug("SOAP Method: cancelJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public CloseJobResponse closeJob(CloseJob request) {
        logger.debug("SOAP Method: closeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public CreateJobResponse createJob(CreateJob request) {
        logger.debug("SOAP Method: createJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public EnableDeviceResponse enableDevice(EnableDevice request) {
        logger.debug("SOAP Method: enableDevice called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public ExecuteJobResponse executeJob(ExecuteJob request) {
        logger.debug("SOAP Method: executeJob called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetJobResultsResponse getJobResults(GetJobResults request) {
        logger.debug("SOAP Method: getJobResults called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetJobSettableElementsResponse getJobSettableElements(GetJobSettableElements request) {
        logger.debug("SOAP Method: getJobSettableElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    /**
     * Echoes the request's generic section. There is no catch block, so errors propagate to the
     * runtime unwrapped.
     */
    @Override
    public AliveResponse alive(Alive request) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method: Alive called. SOAP URL: {}", getRemoteAddress());
            AliveResponse response = new AliveResponse();
            response.setGeneric(request.getGeneric());
            return response;
        }
    }

    /**
     * Handles a card swipe on the device. It decodes the card number, opens the login page for it
     * on the device screen, and tells the device whether to keep or cancel its own popup.
     */
    @Override
    public NotifyUserCredentialsResponse notifyUserCredentials(NotifyUserCredentials credentials) {
        try (ThreadNameGuard ignored = new ThreadNameGuard()) {
            logger.debug("SOAP Method:  notifyUserCredentials called from SOAP URL: {}, processing the swipe card event", getRemoteAddress());

            // The device id is derived before the card data is checked, but it is only used after
            // the card number has been decoded.
            final String deviceId = OsaUtil.getSharpDeviceId(credentials.getDeviceInfo());

            // The card data is the text of the first metadata element
            String nodeValue = null;
            try {
                // The card data is expected as Base64 text in the first child of the first
                // metadata element. A missing element, a missing child or a wrong node type all
                // land in the catch block.
                Element elem = (Element) credentials.getUserInfo().getMetadata().getAny().getFirst();
                nodeValue = elem.getFirstChild().getNodeValue();
                if (StringUtils.isBlank(nodeValue)) {
                    throw new IllegalArgumentException("Blank node value in user info");
                }
            } catch (Exception e) {
                // This helper always throws, so the code below is reached only with a non-blank
                // node value.
                handleInvalidIdentificationInformation();
            }

            final String cardNumber;
            try {
                // If the value is not valid Base64, the decoder throws, and the error is reported
                // as a decoding failure. The decoded bytes are read as UTF-8.
                if (StringUtils.isNotBlank(nodeValue)) {
                    cardNumber = new String(Base64.getDecoder().decode(nodeValue), StandardCharsets.UTF_8);
                } else {
                    throw new IllegalArgumentException("Blank node value in user info");
                }
            } catch (Exception e) {
                // could be base64 encoding error or character encoding issue
                logger.debug("Received notifyUserCredentials but couldn't decode the identification information");
                throw new ApplicationException("Couldn't decode the identification information", e);
            }

            // An unknown device id yields false, which turns the response into a SOAP fault.
            boolean returnOK = sharpOsaManager.getDeviceSession(deviceId)
                    .map(session -> handleCredentials(session, cardNumber))
                    .orElse(false);

            // A true result returns a normal response; a false result raises a fault so that the
            // device dismisses its own popup.
            return dismissNativeDevicePopup(credentials, returnOK);
        }
    }

    private void handleInvalidIdentificationInformation() {
        logger.debug("Received notifyUserCredentials but don't have valid identification information");
        throw new ApplicationException("Invalid identification information");
    }

    /**
     * Returns true when the swipe was consumed or is being ignored on purpose, and false only when
     * card login is not allowed on this device.
     */
    private boolean handleCredentials(DeviceSession deviceSession, String cardNumber) {
        // Swipes during an active user session return true without opening a new login page.
        if (deviceSession.hasLoggedInUserSession()) {
            logger.debug("Ignoring swipe event as a user is already logged in on device {}", deviceSession.getPapercutDeviceId());
            return true;
        }

        // If device isn't allowed to use card, don't do the following
        if (!extDeviceAPI.getAuthenticationOptions(deviceSession.getPapercutDeviceId()).isAllowLoginByCard()) {
            // Returning false here leads `dismissNativeDevicePopup` to send a fault.
            return false;
        }

        final boolean isSecure = getServletRequest().isSecure();
        // The login URL uses the server's SSL or plain port, matching the scheme of this swipe
        // request.
        final int accessPointPort = isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort();

        // The server device id is formatted with %d, so the path has the form prefix +
        // "/1001/login" for device 1001.
        String loginPageUriTemplate = deviceSession.getAbsoluteUriPrefix() + "/%d/login";
        String accessPointUrl = UrlUtil.createURL(isSecure, deviceSession.getPapercutHostname(), accessPointPort, String.format(loginPageUriTemplate, deviceSession.getPapercutDeviceId()));
        // The card number is added as the "cardnumber" query parameter. The log line below prints
        // the URL without it.
        String url = UriComponentsBuilder.fromUriString(accessPointUrl).queryParam("cardnumber", cardNumber).build().toUriString();

        logger.debug("URL for card authentication request is: {}", accessPointUrl);
        soapOutbound.showUrlScreen(url, deviceSession);

        // The card reader is locked once the login screen has been sent.
        deviceSession.setCardReaderLocked(true);

        return true;
    }

    /**
     * Builds the response to a swipe. On success it echoes the generic section; on failure it
     * throws a SOAP fault instead of returning.
     */
    private NotifyUserCredentialsResponse dismissNativeDevicePopup(NotifyUserCredentials credentials, boolean returnOK) {
        NotifyUserCredentialsResponse resp = new NotifyUserCredentialsResponse();
        logger.debug("Finished processing the notifyUserCredentials from SOAP URL: {}, Return OK response? {}", getRemoteAddress(), returnOK);
        if (returnOK) {
            resp.setGeneric(credentials.getGeneric());
        } else {
            // throw a SOAP fault so the native device cancels the popup
            try {
                // SOAPFaultException is unchecked, so it is not caught by the catch clause, which
                // only handles SOAPException from building the factory or the fault. The fault
                // reaches the device.
                throw new SOAPFaultException(SOAPFactory.newInstance("SOAP 1.1 Protocol").createFault());
            } catch (SOAPException ignored) {}
        }
        // This return is reached with an empty response only if building the fault itself fails.
        return resp;
    }

    @Override
    public SetDeviceContextResponse setDeviceContext(SetDeviceContext request) {
        logger.debug("SOAP Method: setDeviceContext called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetJobStatusResponse getJobStatus(GetJobStatus request) {
        logger.debug("SOAP Method: getJobStatus called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetTotalCountersResponse getTotalCounters(GetTotalCounters request) {
        logger.debug("SOAP Method: getTotalCounters called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public SetJobElementsResponse setJobElements(SetJobElements request) {
        logger.debug("SOAP Method: setJobElements called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public ShowScreenResponse showScreen(ShowScreen request) {
        logger.debug("SOAP Method: showScreen called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public SubscribeResponse subscribe(Subscribe request) {
        logger.debug("SOAP Method: subscribe called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetLoginUserResponse getLoginUser(GetLoginUser request) {
        logger.debug("SOAP Method: getLoginUser called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public GetDeviceSettingsResponse getDeviceSettings(GetDeviceSettings request) {
        logger.debug("SOAP Method: getDeviceSettings called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    @Override
    public NotifyReadEndResponse notifyReadEnd(NotifyReadEnd request) {
        logger.debug("SOAP Method: notifyReadEnd called (not handled). SOAP URL: {}", getRemoteAddress());
        return null; // not implemented
    }

    /**
     * Joins the trimmed prefix and the cause message with one space and logs the result at error
     * level. For example, "Error handling 'hello' request:" with cause "Unsupported device type"
     * gives "Error handling 'hello' request: Unsupported device type". A cause with no message
     * ends in "null".
     */
    private ApplicationException createApplicationException(String errorPrefix, Exception cause) {
        final String msg = errorPrefix.trim() + " " + cause.getMessage();
        ApplicationException result = new ApplicationException(msg, cause);
        logger.error(result.getMessage(), cause);

        return result;
    }

    /**
     * Renames the current thread for the length of one SOAP call, so log lines carry the caller's
     * address. Closing the guard restores the name captured when it was created.
     */
    private class ThreadNameGuard implements Closeable {
        /**
         * The original name is captured before the constructor renames the thread; `close` depends
         * on that order.
         */
        private final String origName = Thread.currentThread().getName();

        public ThreadNameGuard() {
            // The new name keeps the original name as a suffix. If the address cannot be read, the
            // part between the spaces is empty.
            String tempName = String.format("sharp-osa-soap %s %s", getRemoteAddress(), origName);
            Thread.currentThread().setName(tempName);
        }

        @Override
        public void close() {
            // Restores the saved name even if the thread was renamed again during the call.
            Thread.currentThread().setName(origName);
        }
    }
}
