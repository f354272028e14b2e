/*
 * Outbound SOAP channel for browser-based device applications. It logs in to start a
 * SetupBrowserSession and sends change-screen requests that point an application at a URL. It also
 * builds callback URLs from the configured host and ports, and reads the server certificate chain
 * from the SSL keystore. Screen dimensions are set after construction through setScreenDimensions.
 * Timeout, status bar and debug flags are fixed in the constructor and only read back through
 * getters. The application-type overrides select the browser variants.
 */
package com.brarorex.device.web.konica.ioption;

import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeScreen;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeScreen;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.OpenAPILogger;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.SoapOutbound;
import com.brarorex.device.web.konica.service.KMBootService;
import com.brarorex.device.web.konica.service.KMCommonService;
import com.brarorex.server.lang.service.ServerConfig;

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
import javax.ws.rs.core.UriBuilder;
import javax.xml.ws.Holder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service for Outbound messages to Konica Device.
 */
public class SoapOutboundBrowser extends SoapOutbound {
	private static final Logger logger = LoggerFactory.getLogger(SoapOutboundBrowser.class);
	public static final Class<MessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

	static final String HTTP = "http";
	static final String HTTPS = "https";

    /**
     * Supplies the SSL keystore path and password that getCertificates loads.
     */
    private final ServerConfig serverConfig;

    /**
     * These three services are not used in this class directly; loginSetup hands them to each
     * SetupBrowserSession it creates.
     */
    private final KMCommonService kmCommonService;
    private final KMBootService kmBootService;
    private final ResourceTransformer resourceTransformer;

    /**
     * Mutable, unlike the other settings: both stay 0 until setScreenDimensions runs, so earlier
     * getter calls report 0.
     */
    private int _screenHeight;
	private int _screenWidth;

    private final long _timeout;
    private final boolean _statusBar;
    private final boolean _debugScreen;

    SoapOutboundBrowser(
        long deviceID,
        String deviceName,
        KMExtDeviceConfig config,
        String callbackHostName,
        int callbackPortPlain,
        int callbackPortSSL,
        Application authApp,
        Application pullPrintApp,
        Application scanApp,
        long timeout,
        boolean statusBar,
        boolean debugScreen,
        @Nonnull KMCommonService kmCommonService,
        @Nonnull KMBootService kmBootService,
        @Nonnull ResourceTransformer resourceTransformer,
        @Nonnull ServerConfig serverConfig,
        @Nonnull OpenAPILogger openAPILogger,
        @Nonnull KMDeviceManager deviceManager)
	{
		super(deviceID, deviceName, config, callbackHostName, callbackPortPlain, callbackPortSSL, authApp, pullPrintApp,
			scanApp, openAPILogger, deviceManager);
		
         _timeout = timeout;
         _statusBar = statusBar;
         _debugScreen = debugScreen;
         this.serverConfig = serverConfig;
         this.kmCommonService = kmCommonService;
         this.kmBootService = kmBootService;
         this.resourceTransformer = resourceTransformer;
	}

	void setScreenDimensions(int screenHeight, int screenWidth) {
	    _screenHeight = screenHeight;
	    _screenWidth = screenWidth;
    }

    @Override
    public SetupBrowserSession loginSetup(String username, String password, boolean deviceLockRequired, KMDeviceManager.StatusCallback statusCallback)
            throws SetupException {
        // login runs first, so a SetupException from it means no session is built; otherwise its
        // returned key seeds the new session.
        return new SetupBrowserSession(this, login(username, password, deviceLockRequired), statusCallback, kmCommonService, kmBootService, resourceTransformer);
    }

    /**
     * Change the URL on the requested application.  This method supports any application
     * where the URL change is required outside of an authenticated session.
     *
     * @param appNo the application number targeted by the URL change
     * @param url the URL the client will switch to
     * @throws SetupException when the URL change fails
     */
    protected void changeURL(short appNo, String url) throws SetupException {
		// Uses the auth application's function version and sends no session ID, which is how the
		// change can happen outside an authenticated session.
		changeUrl(getAuthVersion(), appNo, url, null);
	}

    /**
     * Scan variant: targets the scan application number with the scan function version and carries
     * the given session ID in the request.
     */
    public void changeScanBrowserUrl(String url, String sessionId) throws SetupException {
		changeUrl(getScanVersion(), getScanAppNo(), url, sessionId);
	}

    private void changeUrl(CmTypeFunctionVersion functionVersion, short appNo, String url, @Nullable String sessionId) throws SetupException {
		TypeAppReqExtChangeScreen requestBody = new TypeAppReqExtChangeScreen();
		requestBody.setFunctionVersion(functionVersion);
		ReqApplicationRegistration registration = new ReqApplicationRegistration();
		registration.setNo(appNo);
		registration.setID("PAPERCUT");
		requestBody.setApplicationRegistration(registration);
		CmTypeScreen screen = new CmTypeScreen();
		screen.setType((short) 101);
		requestBody.setScreen(screen);
		requestBody.setURL(url);
		// The session element is added only when an ID is given; changeURL passes null, so its
		// requests carry none.
		if (sessionId != null) {
			CmTypeSession session = new CmTypeSession();
			session.setID(sessionId);
			requestBody.setSession(session);
		}
		// The client call fills this holder, and the lambda returns its result field to
		// handleCall.
		final Holder<TypeAppResExtChangeScreen> responseBody = new Holder<>();
		handleCall("changeScreen", client -> {
			logger.debug(debugInfoPrefix() + "-- appNo={}/url={}", requestBody.getApplicationRegistration().getNo(), requestBody.getURL());
			client.appReqExtChangeScreen(
					getRequestHeader(getConfig()),
					requestBody,
					getResponseHeader(),
					responseBody
			);
			return responseBody.value.getResult();
		});
	}

	public URI getDeviceUrl(String pageName) {
		// Appends BROWSER_BASE_URL, the device ID and pageName as separate segments to the
		// callback base URL; for example, device 42 with page login ends in /42/login.
		return appendToUrl(getBaseUrl(), BROWSER_BASE_URL, getDeviceID(), pageName);
	}

    URI appendToUrl(URI baseUrl, String path) {
    	// The path is a template value that build encodes, slashes included, so a leading slash is
    	// stripped to avoid an encoded slash at the join.
    	return UriBuilder.fromUri(baseUrl).path("{path}").build(StringUtils.removeStart(path, "/"));
    }

	private URI appendToUrl(URI baseUrl, Object... values) {
		// Builds a template such as {arg0}/{arg1}/{arg2} for three values, then drops the trailing
		// slash. Each value fills one segment in order and is encoded by build.
		StringBuilder sb = new StringBuilder(50);
		for (int i=0; i<values.length; i++) {
			sb.append('{').append("arg").append(i).append('}').append('/');
		}
		return UriBuilder.fromUri(baseUrl).path(StringUtils.removeEnd(sb.toString(), "/")).build(values);
	}

	static URI getBaseUrl(String scheme, String host, int port) {
		return UriBuilder.fromPath("/").scheme(scheme).host(host).port(port).build();
	}

    URI getBaseUrl() {
		// the SSL port takes precedence, if present.
		int serverPortSSL = getCallbackPortSSL();
		int serverPortPlain = getCallbackPortPlain();
		// Any SSL port above 0 selects https on that port, otherwise http on the plain port. For
		// example, SSL 9192 with plain 9191 gives https on 9192, and SSL 0 gives http on 9191.
		boolean useHTTPS = serverPortSSL > 0;
		int serverPort = useHTTPS && serverPortSSL > 0 ? serverPortSSL : serverPortPlain;
		return getBaseUrl(useHTTPS ? HTTPS : HTTP, getCallbackHostName(), serverPort);
	}

    public Certificate[] getCertificates() {
		try {
			// Loads the default-type keystore from the configured file with the key password; the
			// stream is closed in finally even when load throws.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream in = null;
			try {
				in = new FileInputStream(serverConfig.getServerSslKeystore());
				ks.load(in, serverConfig.getServerSslKeyPassword().toCharArray());
			} finally {
				IOUtils.closeQuietly(in);
			}

			// Returns the chain of the first alias, in enumeration order, that is a key entry with
			// a non-null chain; other entries are skipped.
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					Certificate[] certs = ks.getCertificateChain(alias);
					if (certs != null) {
						return certs;
					}
				}
			}
		}
		catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Unable to locate trusted certificate", e);
		}
		// Reached when loading throws one of the caught exceptions or when no key entry has a
		// chain, so callers get an empty array, never null.
		return new X509Certificate[0];
	}

	public int get_screenHeight() {
		return _screenHeight;
	}

	public int get_screenWidth() {
		return _screenWidth;
	}

	public long get_timeout() {
		return _timeout;
	}

	public boolean is_statusBar() {
		return _statusBar;
	}

	public boolean is_debugScreen() {
		return _debugScreen;
	}

	/**
	 * Each override returns the browser variant of its application type.
	 */
	@Override
	protected short getAuthApplicationType() {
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
