/*
 * Drives the embedded web browser on a device through SOAP calls to the device's open API. It
 * tells a registered application slot which URL to load, and builds the callback URLs the device
 * should fetch from this server's host and ports. It also picks the server certificate chain to
 * present from the configured keystore. Logging in yields a SetupBrowserSession that shares this
 * object with the common, boot and resource-transforming services. Screen size is set through
 * setScreenDimensions after construction, so both getters return zero until then; the timeout,
 * status bar and debug flags are fixed at construction.
 */
package com.brarorex.device.web.konica.ioption;

import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeScreen;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeScreen;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.OpenApiPortFactory;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.service.KMBootService;
import com.brarorex.device.web.konica.service.KMCommonService;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.ws.rs.core.UriBuilder;
import jakarta.xml.ws.Holder;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KonicaSoapOutboundBrowser extends KonicaSoapOutbound {
    private static final Logger logger = LoggerFactory.getLogger(KonicaSoapOutboundBrowser.class);
    public static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    static final String HTTP = "http";
    static final String HTTPS = "https";
    private final ServerConfig serverConfig;
    private final KMCommonService kmCommonService;
    private final KMBootService kmBootService;
    private final ResourceTransformer resourceTransformer;
    /**
     * Not final and not set by the constructor; stays 0 until setScreenDimensions is called.
     */
    private int screenHeight;
    private int screenWidth;
    private final long timeout;
    private final boolean statusBar;
    private final boolean debugScreen;

    KonicaSoapOutboundBrowser(final long deviceID, final String deviceName, final KMExtDeviceConfig config,
                              final String callbackHostName, final int callbackPortPlain, final int callbackPortSSL,
                              final OpenApiPortFactory openApiPortFactory,
                              final Application authApp, final Application pullPrintApp, final Application scanApp,
                              final long timeout, final boolean statusBar, final boolean debugScreen,
                              @Nonnull final KMCommonService kmCommonService,
                              @Nonnull final KMBootService kmBootService,
                              @Nonnull final ResourceTransformer resourceTransformer,
                              @Nonnull
                              final ServerConfig serverConfig,
                              @Nonnull
                              final KMDeviceManager deviceManager, @Nonnull
                              final Element deviceDescription) {
        super(deviceID, deviceName, config, callbackHostName, callbackPortPlain, callbackPortSSL, openApiPortFactory,
                authApp, pullPrintApp, scanApp, deviceManager, deviceDescription);
        this.timeout = timeout;
        this.statusBar = statusBar;
        this.debugScreen = debugScreen;
        this.serverConfig = serverConfig;
        this.kmCommonService = kmCommonService;
        this.kmBootService = kmBootService;
        this.resourceTransformer = resourceTransformer;
    }

    void setScreenDimensions(int screenHeight, int screenWidth) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    /**
     * Logs in with the given credentials and wraps the result in a setup browser session.
     */
    @Override
    public SetupBrowserSession loginSetup(final String username, final String password,
                                          boolean deviceLockRequired,
                                          final KMDeviceManager.StatusCallback statusCallback) throws SetupException {
        // The login runs first, so if it throws SetupException no session object is created.
        return new SetupBrowserSession(this, login(username, password, deviceLockRequired),
                statusCallback, kmCommonService, kmBootService, resourceTransformer);
    }

    protected void changeURL(short appNo, String url) throws SetupException {
        // Uses the authentication function version and passes no session id, so the request
        // carries no session element.
        changeUrl(getAuthVersion(), appNo, url, null);
    }

    public void changeScanBrowserUrl(final String url, final String sessionId) throws SetupException {
        // Unlike changeURL, this uses the scan function version and scan application number, and
        // ties the change to the given browser session.
        changeUrl(getScanVersion(), getScanAppNo(), url, sessionId);
    }

    /**
     * Builds one change-screen request and sends it through handleCall; the lambda's returned
     * result is passed back to handleCall.
     */
    private void changeUrl(final CmTypeFunctionVersion functionVersion, final short appNo, final String url,
                           @Nullable final String sessionId) throws SetupException {
        final TypeAppReqExtChangeScreen requestBody = new TypeAppReqExtChangeScreen();
        requestBody.setFunctionVersion(functionVersion);

        final ReqApplicationRegistration registration = new ReqApplicationRegistration();
        registration.setNo(appNo);
        // The registration ID is a fixed string sent with every change-screen request.
        registration.setID("PAPERCUT");
        requestBody.setApplicationRegistration(registration);

        CmTypeScreen screen = new CmTypeScreen();
        screen.setType((short) 101);
        requestBody.setScreen(screen);

        requestBody.setURL(url);

        // A null sessionId leaves the session unset, so the device gets no session element.
        if (sessionId != null) {
            CmTypeSession session = new CmTypeSession();
            session.setID(sessionId);
            requestBody.setSession(session);
        }

        // The SOAP client fills this holder during the call, so its value is read only after
        // appReqExtChangeScreen returns.
        final Holder<TypeAppResExtChangeScreen> responseBody = new Holder<>();
        handleCall("changeScreen", client -> {
            logger.debug("{}-- appNo={}/url={}", new Object[]{debugInfoPrefix(),
                    requestBody.getApplicationRegistration().getNo(),
                    requestBody.getURL()});
            client.appReqExtChangeScreen(getRequestHeader(getConfig()), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    public URI getDeviceUrl(final String pageName) {
        return getDeviceUrl(pageName, true);
    }

    URI getDeviceUrl(final String pageName, final boolean useHttps) {
        return appendToUrl(getBaseUrl(useHttps), BROWSER_BASE_URL, getDeviceID(), pageName);
    }

    URI appendToUrl(final URI baseUrl, final String path) {
        UriBuilder uriBuilder = UriBuilder.fromUri(baseUrl);
        return uriBuilder.path(StringUtils.removeStart(path, "/")).build();
    }

    /**
     * Every value must be non-null, since toString is called on each; the values are also passed
     * to build to fill any "{name}" templates in the joined path.
     */
    private URI appendToUrl(final URI baseUrl, final Object... values) {
        StringBuilder sb = new StringBuilder(50);
        for (Object value : values) {
            // Each value is followed by a slash, e.g. ("x", 5, "p") gives "x/5/p/"; the trailing
            // slash is removed before appending.
            sb.append(value.toString()).append('/');
        }
        return UriBuilder.fromUri(baseUrl).path(StringUtils.removeEnd(sb.toString(), "/"))
                .build(values);
    }

    /**
     * Format the protocol, hostname and port into a URI
     *
     * @param scheme Protocol e.g. https or http
     * @param host   Hostname to use
     * @param port   Port to use
     * @return the base url.
     */
    static URI getBaseUrl(final String scheme, final String host, final int port) {
        return UriBuilder.fromPath("/").scheme(scheme).host(host).port(port).build();
    }

    URI getBaseUrl() {
        return getBaseUrl(true);
    }

    URI getBaseUrl(boolean useHTTPS) {
        int serverPortSSL = getCallbackPortSSL();
        int serverPortPlain = getCallbackPortPlain();
        int serverPort = useHTTPS && serverPortSSL > 0 ? serverPortSSL : serverPortPlain;

        return getBaseUrl(useHTTPS ? HTTPS : HTTP, getCallbackHostName(), serverPort);
    }

    /**
     * Loads the server keystore of the default type and returns the chain of the first key entry
     * whose alias matches the configured alias; an empty array is returned when loading fails or
     * no matching key entry has a chain.
     */
    public Certificate[] getCertificates() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = null;
            try {
                in = new FileInputStream(serverConfig.getServerSslKeystore());
                ks.load(in, serverConfig.getServerSslKeystorePassword().toCharArray());
            } finally {
                // Runs even when load throws, closing the stream; closeQuietly accepts the null
                // left when opening the file failed.
                IOUtils.closeQuietly(in);
            }
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    // The high-security setting chooses which configured alias must match; entries
                    // with any other alias are skipped.
                    if (getConfig().isUseHighSecurityPort()) {
                        if (alias.equals(serverConfig.getServerHighSecurityCertAlias())) {
                            Certificate[] certs = ks.getCertificateChain(alias);
                            if (certs != null) {
                                logger.debug("Using high security ({}) ssl port certificate chain: length={}", alias, certs.length);
                                return certs;
                            }
                        }
                    } else {
                        if (alias.equals(serverConfig.getServerCertAlias())) {
                            Certificate[] certs = ks.getCertificateChain(alias);
                            if (certs != null) {
                                logger.debug("Using standard ({}) ssl port certificate chain: length={}", alias, certs.length);
                                return certs;
                            }
                        }
                    }
                }
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            // Keystore, algorithm, certificate and I/O failures are logged here, and the method
            // falls through to return an empty chain.
            logger.error("Unable to locate trusted certificate", e);
        }
        logger.debug("No certificates found in keystore, using default certificate chain");
        // An empty array, never null, so callers can check the length.
        return new X509Certificate[0];
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isStatusBar() {
        return statusBar;
    }

    public boolean isDebugScreen() {
        return debugScreen;
    }

    @Override
    protected short getAuthApplicationType() {
        // The three application-type overrides register the browser variants of the
        // authentication, pull print and scan applications.
        return OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue();
    }

    @Override
    protected short getPullPrintApplicationType() {
        return OpenApiMessageSpec.ApplicationType.BROWSER_PULL_PRINT.getValue();
    }

    @Override
    protected short getScanApplicationType() {
        return OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue();
    }
}
