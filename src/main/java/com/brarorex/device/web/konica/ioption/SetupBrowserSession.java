/*
 * Configures a device's browser-mode applications (authentication, pull print and scan) over the
 * SOAP outbound channel, and pushes the web resources that the device's boot page needs.
 * setAuthApplicationDetails runs the main sequence. It builds the auth screens and detail and
 * registers the app's browser info. It may then install the server's X.509 certificates as
 * trusted, recording their device ids in certificatesInstalled, and finally PUTs each resource
 * into the device's WebDAV folder through uploadResources. Each upload builds a
 * digest-authenticated JAX-RS client, tries HTTP on port 80 first and retries over HTTPS on port
 * 443. deleteCertificate takes one of the recorded ids so callers can remove a certificate later.
 */
package com.brarorex.device.web.konica.ioption;

import biz.papercut.pcng.util.NetworkUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.TypeAppReqExtDeleteBrowserCertificate;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetBrowserCertificate;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteBrowserCertificate;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetBrowserCertificate;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeBrowserInfo;
import com.konicaminolta.service.extopenapi.TypePullFunction;
import com.konicaminolta.service.extopenapi.TypeStatusBarSetting;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapAttachmentHandler;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.SetupSession;
import com.brarorex.device.web.konica.service.KMBootService;
import com.brarorex.device.web.konica.service.KMCommonService;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.xml.ws.Holder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupBrowserSession extends SetupSession {

  private static final Logger logger = LoggerFactory.getLogger(SetupBrowserSession.class);
  private final KonicaSoapOutboundBrowser soapOutboundBrowser;
  /**
   * Device-assigned ids of certificates installed by setAuthApplicationDetails, in install order;
   * it is appended to and never cleared here, so repeated setups accumulate ids.
   */
  final List<Long> certificatesInstalled = Lists.newArrayList();
  private final KMCommonService kmCommonService;
  private final KMBootService kmBootService;
  private final ResourceTransformer resourceTransformer;

  SetupBrowserSession(final KonicaSoapOutboundBrowser soapOutboundBrowser,
      final String authKey,
      final KMDeviceManager.StatusCallback statusCallback,
      final KMCommonService kmCommonService,
      final KMBootService kmBootService,
      final ResourceTransformer resourceTransformer) {

    super(soapOutboundBrowser, authKey, statusCallback);
    this.soapOutboundBrowser = soapOutboundBrowser;
    this.kmCommonService = kmCommonService;
    this.kmBootService = kmBootService;
    this.resourceTransformer = resourceTransformer;
  }

  /**
   * Returns the screen set from buildAuthScreens, which here is always every PreAuthResult value.
   * A failed certificate install or resource upload ends the method with a SetupException, leaving
   * any earlier steps already applied on the device.
   */
  @Override
  protected Set<PreAuthResult> setAuthApplicationDetails(
      final Locale locale,
      final AuthenticationOptions options,
      final KMExtDeviceConfig config, final boolean adaptiveKeyboard) throws SetupException {

    final Set<PreAuthResult> screens = buildAuthScreens(locale, options, config, adaptiveKeyboard);

    buildMainAuthScreen(authDetail, options, locale, config.getAuthScreenTitle(),
        config.getWelcomeOverride1(), config.getWelcomeOverride2());

    // no login account maps on the device when counter limit or counter management is enabled
    if (authDetail.getAuthenticationFunction().getCounterLimit() == 1
        || authDetail.getAuthenticationFunction().getCounterManagement() == 1) {
      setUseAccountMap(false);
    }
    
    final short appNo = soapOutboundBrowser.getAuthAppNo();
    
    final String folderId = "PaperCutAuth";
    final String startPage = "boot.html";
    final String startURL = "file:///Browser/Application/PaperCutAuth/boot.html";
    // The primary URL is a local file on the device, so the device loads boot.html from its own
    // storage; that file is uploaded to the same folder further down.
    final TypeBrowserInfo browserInfo = getBrowserInfo(folderId, startURL);

    logger.debug("Setup authentication browser, appNo={}, URL={}", appNo, startURL);

    final CmTypeDetailSetting detail = new CmTypeDetailSetting();
    detail.setAuthentication(authDetail);
    detail.setBrowserInfo(browserInfo);

    // The app details are registered before certificates and resources are pushed, so a later
    // upload failure does not undo this registration.
    setApplicationDetails(appNo, detail);

    // browser certificate management needs setup API 3.7 or later
    if (isBrowserCertManagementSupported() && "https".equalsIgnoreCase(soapOutboundBrowser.getBaseUrl().getScheme())) {
      // Runs only when the setup version is at least 3.7 and the base URL scheme is https,
      // compared case-insensitively.
      logger.debug("{}Locating app server certificate(s) to install as trusted", soapOutboundBrowser.debugInfoPrefix());
      final List<Long> certificateIds = Lists.newArrayList();
      // Non-X.509 certificates are skipped; each X.509 one is installed separately, and a failure
      // on one throws before any ids from this loop are recorded.
      for (Certificate cert : soapOutboundBrowser.getCertificates()) {
        if (cert instanceof X509Certificate) {
          certificateIds.add(setBrowserCertificate((X509Certificate) cert));
        }
      }
      // remember what we've installed
      certificatesInstalled.addAll(certificateIds);
    }
    
    // The trailing slash matters because uploadResources joins this path and the file's base name
    // directly, so boot.html ends up as this folder followed by boot.html.
    final String path = String.format("DAV/Browser/Application/%s/", "PaperCutAuth");
    
    // browser required resources to upload to the device
    final String customLogoFilename = kmCommonService.getExtDeviceAPI().getDeviceConfig(
        soapOutboundBrowser.getDeviceID(),
        "ext-device.konica-minolta.browser.custom-logo-filename");
    final boolean useModernUi = kmCommonService.isUseModernUi(soapOutboundBrowser.getDeviceID());
    
    // The returned collection must be mutable, because the boot page URL is added to it just
    // below.
    final Collection<URI> resourcePaths = kmBootService.getRequiredResourcesForBootPageToUploadToDevice(
        soapOutboundBrowser.getBaseUrl(false),
        customLogoFilename,
        useModernUi);
    
    // The query string hands boot.html its runtime settings. The timeout is 10 with the debug
    // screen on and 0 otherwise, and openapi_version is formatted with Locale.ROOT, so major 3 and
    // minor 8 give 3.8.
    resourcePaths.add(UriBuilder.fromUri(
        soapOutboundBrowser.getDeviceUrl("boot.html", false))
        .queryParam("url", getStartUrl())
        .queryParam("host", soapOutboundBrowser.getBaseUrl())
        .queryParam("screenHeight", soapOutboundBrowser.getScreenHeight())
        .queryParam("screenWidth", soapOutboundBrowser.getScreenWidth())
        .queryParam("timeout", soapOutboundBrowser.isDebugScreen() ? "10" : "0")
        .queryParam("show_debug", Boolean.toString(soapOutboundBrowser.isDebugScreen()))
        .queryParam("openapi_version", 
            String.format(Locale.ROOT, "%d.%d", 
                soapOutboundBrowser.getVersionMajor(), soapOutboundBrowser.getVersionMinor()))
        .build());
    
    logger.debug("{} Resources for upload: {}", resourcePaths.size(), resourcePaths);
    
    // Each resource is uploaded on its own call, with a new client built inside uploadResources
    // for every attempt.
    for (URI resourceUrl : resourcePaths) {
      try {
        // Plain HTTP is tried first. Only a SetupException starts the HTTPS retry; a second
        // failure is logged and rethrown, and the remaining resources are not uploaded.
        uploadResources(locale, false, path, 
            "PaperCutAuth", 
            "PAPERCUT",
            resourceTransformer, resourceUrl.toString());
      } catch (SetupException e) {
        
        try {
          uploadResources(locale, true, path, 
              "PaperCutAuth", 
              "PAPERCUT", 
              resourceTransformer, resourceUrl.toString());
        } catch (SetupException ex) {
          logger.error("Failed to upload web resources to device '{}', WebDAV may not be enabled",
              soapOutboundBrowser.getDeviceName());
          throw ex;
        }
      }
    }
    
    return screens;
  }

  /**
   * True for setup version 3.7 or later; for example 3.6 gives false, 3.7 gives true and 4.0 gives
   * true through the major check.
   */
  private boolean isBrowserCertManagementSupported() {
    final CmTypeFunctionVersion setupVersion = soapOutboundBrowser.getSetupVersion();
    return (setupVersion.getMajor() > 3L) ||
        (setupVersion.getMajor() == 3L &&
          setupVersion.getMinor() >= 7L);
  }

  /**
   * Same comparison with a 3.8 threshold; setBrowserCertificate uses it to choose the certificate
   * type.
   */
  private boolean supportsReliableCertificateType() {
    final CmTypeFunctionVersion setupVersion = soapOutboundBrowser.getSetupVersion();
    return (setupVersion.getMajor() > 3L) ||
        (setupVersion.getMajor() == 3L &&
          setupVersion.getMinor() >= 8L);
  }

  /**
   * Always passes false for loginConfirmation, whatever the caller asks for; customMyPanel is
   * passed through unchanged.
   */
  @Override
  protected TypeAuthenticationFunction getAuthenticationFunction(final boolean loginConfirmation,
      boolean customMyPanel) {
    return super.getAuthenticationFunction(false, customMyPanel);
  }

  /**
   * The superclass build still runs with all arguments, but its result is replaced by the full
   * enum set.
   */
  @Override
  protected EnumSet<PreAuthResult> buildAuthScreens(final Locale locale,
      final AuthenticationOptions options,
      final KMExtDeviceConfig config, final boolean adaptiveKeyboard) {
    super.buildAuthScreens(locale, options, config, adaptiveKeyboard);

    // in browser mode all pre-auth results are possible
    return EnumSet.allOf(PreAuthResult.class);
  }

  /**
   * The pull function is taken from the inherited pullPrintDetail and changed in place, so the
   * relay-server authentication value of 2 stays on that shared detail.
   */
  @Override
  protected void setPullPrintApplicationDetails() throws SetupException {

    final short appNo = soapOutboundBrowser.getPullPrintAppNo();

    final TypePullFunction pullFunction = pullPrintDetail.getPullFunction();
    pullFunction.setWithRelayServerAuthentication((short) 2);

    final String startURL = soapOutboundBrowser.getDeviceUrl("print-release").toString();
    final TypeBrowserInfo browserInfo = getBrowserInfo("PaperCutPrint", startURL);

    logger.debug("Setup pullprint browser, appNo={}, URL={}", appNo, startURL);

    final CmTypeDetailSetting detail = new CmTypeDetailSetting();
    detail.setBrowserInfo(browserInfo);
    detail.setPullPrint(pullPrintDetail);

    setApplicationDetails(appNo, detail);
  }

  /**
   * The scan app uses the inherited scanDetail as it is, with only the browser info built here.
   */
  @Override
  protected void setScanApplicationDetails() throws SetupException {
    
    final short appNo = soapOutboundBrowser.getScanAppNo();
    
    final String startURL = soapOutboundBrowser.getDeviceUrl("scanActions").toString();
    final TypeBrowserInfo browserInfo = getBrowserInfo("PaperCutScan", startURL);

    logger.debug("Setup scan browser, appNo={}, URL={}", appNo, startURL);

    final CmTypeDetailSetting detail = new CmTypeDetailSetting();
    detail.setBrowserInfo(browserInfo);
    detail.setScan(scanDetail);

    setApplicationDetails(appNo, detail);
  }

  /**
   * The secondary URL is always null and cookies are always set to 1; the timeout and status-bar
   * flag come from the outbound settings, and the flag is converted by ApiUtils.deviceBoolean.
   */
  private TypeBrowserInfo getBrowserInfo(final String folderId,
      final String startURL) {

    final TypeBrowserInfo browserInfo = new TypeBrowserInfo();
    browserInfo.setFolderID(folderId);
    browserInfo.setPrimaryURL(startURL);
    browserInfo.setSecondaryURL(null);
    browserInfo.setTimeOut(soapOutboundBrowser.getTimeout());
    browserInfo.setCookie((short) 1);

    final TypeStatusBarSetting statusBarSetting = new TypeStatusBarSetting();
    statusBarSetting.setType(ApiUtils.deviceBoolean(soapOutboundBrowser.isStatusBar()));
    browserInfo.setStatusBarSetting(statusBarSetting);

    return browserInfo;
  }

  /**
   * Each entry in files may be an absolute URL, fetched from a server, or a classpath name. Every
   * file is PUT to the device under path plus its base name, and the first failure throws a
   * SetupException that stops the loop.
   */
  private void uploadResources(final Locale locale, final boolean ssl,
      final String path, final String username, final String password,
      final @Nullable ResourceTransformer transformer,
      final String... files) throws SetupException {
    
    final String scheme = ssl ? "https" : "http";
    final String hostname = soapOutboundBrowser.getHostname();
    // The port is fixed by the scheme (80 or 443), whatever port the device's other URLs use.
    final int port = ssl ? 443 : 80;
    final Client client = createHttpClient(ssl, username, password);
    
    // Both values are read once per call and passed to the transformer for every file.
    final String customLogoFilename = kmCommonService.getExtDeviceAPI().getDeviceConfig(
        soapOutboundBrowser.getDeviceID(), 
        "ext-device.konica-minolta.browser.custom-logo-filename");
    final boolean useModernUi = kmCommonService.isUseModernUi(soapOutboundBrowser.getDeviceID());

    logger.debug("Upload {} resource(s) to device: {} using '{}'", files.length, hostname, scheme);

    for (String fileName : files) {

      // Strings that do not parse as a URL come back null and are loaded from the classpath
      // relative to Constants.MESSAGES_CLASS.
      final URL url = getAsUrl(fileName);
      // For a URL only its path is used, so the query string is dropped; a URL whose path ends in
      // boot.html followed by ?url=... is stored as boot.html.
      String baseFileName = FilenameUtils.getName(url != null ? url.getPath() : fileName);

      InputStream inputStream = null;
      try {
        String mimeType;
        if (url == null) {
          // get a file or resource from the classpath
          inputStream = Constants.MESSAGES_CLASS.getResourceAsStream(fileName);
          mimeType = URLConnection.guessContentTypeFromName(fileName);
        } else {
          // get a URL from a server
          final URLConnection connection = url.openConnection();
          inputStream = connection.getInputStream();
          // The server's Content-Type wins, and the type guessed from the stream's leading bytes
          // is used only when that header is absent.
          mimeType = MoreObjects.firstNonNull(
              connection.getContentType(), URLConnection.guessContentTypeFromStream(inputStream));
        }

        // Only the classpath branch can give a null stream here; a failing URL connection throws
        // IOException instead.
        if (inputStream == null) {
          logger.error("Content upload unable to find a resource: {}", fileName);
          throw new SetupException(
              Messages.getString(KonicaSoapOutboundBrowser.MESSAGES_CLASS, locale,
                  "status-webdav-content-upload-error",
                  soapOutboundBrowser.getCallbackHostName()));
        }

        final String urlPath = path + baseFileName;
        
        final WebTarget webResource = client
            .target(soapOutboundBrowser.appendToUrl(KonicaSoapOutboundBrowser.getBaseUrl(scheme, hostname,
                port), urlPath));
        final Response.StatusType statusType = uploadResource(webResource, inputStream,
            fileName, mimeType, transformer, customLogoFilename, useModernUi);
        
        // Any non-2xx status fails the upload, with the code and reason added to the message, for
        // example HTTP: 404 Not Found.
        if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
          throw new SetupException(Messages.getString(KonicaSoapOutboundBrowser.MESSAGES_CLASS, locale,
              "status-webdav-content-upload-error", soapOutboundBrowser.getCallbackHostName(),
              String.format("HTTP: %d %s", statusType.getStatusCode(), statusType.getReasonPhrase())));
        }

      } catch (IOException | ProcessingException e) {
        // IO and client-processing errors are logged and wrapped as a localized SetupException,
        // which is what makes the caller retry over HTTPS.
        logger.error("Content upload unable to process resource: {}, error: {}",
            fileName, e.getMessage());
        throw new SetupException(
            Messages.getString(KonicaSoapOutboundBrowser.MESSAGES_CLASS, locale,
                "status-webdav-content-upload-error",
                soapOutboundBrowser.getCallbackHostName(), e.getLocalizedMessage()));
      } finally {
        // Runs for every file, on success and on failure; closeQuietly accepts the null stream
        // left when lookup failed.
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  /**
   * Both timeouts are 30000 ms. Every request carries a logging feature and digest authentication
   * with the given credentials, and an SSL context is attached only when ssl is true.
   */
  static Client createHttpClient(final boolean ssl, String username, String password)
      throws SetupException {
    final SSLContext ctx;
    if (ssl) {
      ctx = getSslContext();
    } else {
      ctx = null;
    }

    final Client client = getHttpClient(ctx, 30000,
        30000);
    client.register(new LoggingFeature());
    client.register(HttpAuthenticationFeature.digest(username, password));

    return client;
  }

  /**
   * Builds a TLS context from the trust managers returned by NetworkUtils and a new SecureRandom.
   * Any GeneralSecurityException is wrapped as a SetupException.
   */
  private static SSLContext getSslContext() throws SetupException {
    final SSLContext ctx;
    try {
      ctx = SSLContext.getInstance("TLS");
      ctx.init(null, NetworkUtils.getTrustAllTrustManager(), new SecureRandom());
      NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(SetupBrowserSession.class.getName());
    } catch (GeneralSecurityException ex) {
      throw new SetupException("Content upload failure", ex);
    }
    return ctx;
  }

  /**
   * Reads the whole stream into memory before the optional transformer runs, so the transformer
   * sees the full content. A null result throws IllegalStateException through Preconditions. The
   * PUT sends mimeType as the accepted response type and the body as application/octet-stream.
   */
  private Response.StatusType uploadResource(final WebTarget webResource,
      final InputStream inputStream, final String fileName, final String mimeType,
      final @Nullable ResourceTransformer transformer, final String customLogoFilename,
      final boolean useModernUi)
      throws IOException {
    byte[] data = IOUtils.toByteArray(inputStream);
    
    if (transformer != null) {
      
      data = transformer.apply(fileName, mimeType, data, customLogoFilename, useModernUi);
      
    }
    Preconditions.checkState(data != null, "Transformer %s returned no data", transformer);
    
    final Response response = webResource.request(new String[] { mimeType })
        .put(Entity.entity(data, "application/octet-stream"), 
            Response.class);
    logger.debug(response.toString());
    return response.getStatusInfo();
  }

  /**
   * Timeouts are given in milliseconds. The builder gets an SSL context only when one is passed,
   * and the hostname verifier accepts every host.
   */
  private static Client getHttpClient(
      final @Nullable SSLContext ctx, final int connectTimeout, final int readTimeout) {

    final ClientBuilder builder = ClientBuilder.newBuilder();
    if (ctx != null) {
      builder.sslContext(ctx);
    }
    return builder
        .hostnameVerifier((hostname, session) -> true)
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .build();
  }

  /**
   * Returns null rather than throwing, which is how uploadResources tells classpath names apart
   * from URLs.
   */
  @Nullable
  private URL getAsUrl(final String val) {
    try {
      return new URL(val);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * The device URL for init becomes the url query parameter of the uploaded boot.html.
   */
  private URI getStartUrl() {
    final URI startURL = soapOutboundBrowser.getDeviceUrl("init");

    logger.debug("Configure start URL: device={}, URL={}", soapOutboundBrowser.getDeviceID(), startURL);

    return startURL;
  }

  /**
   * Sends the delete request with the current setup version, operator and id as a BigInteger. The
   * lambda returns the response's result for handleCall to evaluate.
   */
  void deleteCertificate(final long certId) throws SetupException {

    final TypeAppReqExtDeleteBrowserCertificate requestBody = new TypeAppReqExtDeleteBrowserCertificate();
    requestBody.setFunctionVersion(soapOutboundBrowser.getSetupVersion());
    requestBody.setOperatorInfo(getOperator());
    requestBody.setCertificateID(BigInteger.valueOf(certId));

    final Holder<TypeAppResExtDeleteBrowserCertificate> responseBody = new Holder<>();
    soapOutboundBrowser.handleCall(
        "deleteBrowserCertificate", client -> {
      logger.debug("{}deleteBrowserCertificate: {}", soapOutboundBrowser.debugInfoPrefix(),
          certId);
      client.appReqExtDeleteBrowserCertificate(
          KonicaSoapOutboundBrowser.getRequestHeader(soapOutboundBrowser.getConfig()),
          requestBody,
          soapOutboundBrowser.getResponseHeader(),
          responseBody);
      return responseBody.value.getResult();
    });
  }

  /**
   * Installs one certificate and returns the id the device assigns. The certificate is encoded and
   * attached before any SOAP call, so an encoding failure throws without contacting the device.
   */
  private long setBrowserCertificate(final X509Certificate cert) throws SetupException {

    // Type 1 is the default; setup 3.8 or later switches to type 4, for example 3.7 sends 1 and
    // 3.8 sends 4.
    short certificateType = 1;
    if (supportsReliableCertificateType()) {
      certificateType = 4;
    }

    final TypeAppReqExtSetBrowserCertificate browserCert = new TypeAppReqExtSetBrowserCertificate();
    browserCert.setFunctionVersion(soapOutboundBrowser.getSetupVersion());
    browserCert.setOperatorInfo(getOperator());
    browserCert.setCertificateType(certificateType);
    browserCert.setFileName("PaperCut_BrowserCertificate");
    // A fresh 16-character password of letters and digits from a new SecureRandom is used for each
    // install.
    browserCert.setPassword(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom()));
    // The signed form is built from the current local time and this host's IP address, and the
    // attachment handler reuses it below.
    browserCert.setTheSignedForm(getSignedForm(LocalDateTime.now(),
        NetworkUtils.getIpAddress()));

    final KonicaSoapAttachmentHandler soapAttachmentHandler;
    try {
      soapAttachmentHandler = new KonicaSoapAttachmentHandler(
          cert.getEncoded(), /* data */
          browserCert.getFileName(), /* contentDescription */
          browserCert.getTheSignedForm(), /* signedForm */
          true, /* storeStream */
          "AppReqExtSetBrowserCertificate");
    } catch (CertificateEncodingException e) {
      throw new SetupException("Failed to set browser certificate", e);
    }

    final Holder<TypeAppResExtSetBrowserCertificate> responseBody = new Holder<>();

    soapOutboundBrowser.handleCall(
        "setBrowserCertificate", client -> {
      logger.debug("{}setBrowserCertificate: subject={}, issuer={}",
          soapOutboundBrowser.debugInfoPrefix(), cert.getSubjectDN(), cert.getIssuerDN());
      client.appReqExtSetBrowserCertificate(
          KonicaSoapOutbound.getRequestHeader(soapOutboundBrowser.getConfig()),
          browserCert,
          soapOutboundBrowser.getResponseHeader(),
          responseBody);
      logger.debug("{}Certificate ID: {}",
          soapOutboundBrowser.debugInfoPrefix(), 
          responseBody.value.getCertificateID());
      return responseBody.value.getResult();
    }, Collections.singletonList(soapAttachmentHandler));

    // The holder is filled inside the handleCall lambda, so this read relies on handleCall having
    // run the call and returned normally.
    return responseBody.value.getCertificateID().longValue();
  }

  /**
   * When kmCommonService gives no icon path, the superclass icon is used. Otherwise the path is
   * resolved against the server's base URL and read fully, and a read failure becomes a
   * SetupException naming the URI.
   */
  @Override
  protected byte[] getIcon(final String iconResource) throws SetupException {
    // if customIcon is not specified, use default fallback icon
    final String iconPath = kmCommonService.getIconPath();
    if (iconPath == null) {
      return super.getIcon(iconResource);
    }

    // the icon path is relative to the server's base URL
    final URI uri = soapOutboundBrowser.appendToUrl(soapOutboundBrowser.getBaseUrl(), iconPath);

    logger.debug("loading custom application icon: {}", uri);
    InputStream in = null;
    try {
      in = uri.toURL().openStream();
      return IOUtils.toByteArray(in);
    } catch (IOException e) {
      throw new SetupException("Failed to read custom icon: " + uri, e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

}
