/*
 * Wraps HTTPS calls to one Ricoh device addressed by IP. The constructor checks the password and
 * derives GET and POST clients from one OkHttp client. The request helpers fill the device IP into
 * URL templates and attach auth headers, and RequestBuilder sends the request and passes the
 * response to a ResponseConsumer. validateAndGetSystemInfo is the only code that stores a parsed
 * DeviceInfo, so it must run before getDeviceInfo returns anything. The static retry helpers
 * repeat an IOOperation with a fixed five-second pause, and treat a null result or an IOException
 * as a failed try.
 */
package com.brarorex.device.web.ricoh.installer;

import biz.papercut.pcng.util.TrustAllSSLSocketFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClient {
  private static final Logger logger = LoggerFactory.getLogger(DeviceClient.class);

  /**
   * Callback that turns an open Response into a result; it runs before the response is closed, so
   * it must read the body itself.
   */
  public interface ResponseConsumer<T> {
    T accept(Response t) throws IOException;
  }

  /**
   * Reports a non-2xx status as false after logging the method and code. Boolean.FALSE is
   * non-null, so inside executeWithRetries a failed status ends the loop instead of causing a
   * retry.
   */
  public static final ResponseConsumer<Boolean> REQUEST_IS_SUCCESSFUL = response -> {
    if (response.isSuccessful()) {
      return true;
    }
    logger.debug("{} request failed with status code: {}", response.request().method(), response.code());
    return false;
  };

  /**
   * Five tries with five-second waits give at most four pauses, about 20 seconds of sleeping on
   * top of request time.
   */
  private static final int DEFAULT_MAX_TRIES = 5;
  private static final Duration DEFAULT_RETRY_WAIT = Duration.ofSeconds(5);

  @FunctionalInterface
  public interface IOOperation<T> {
    T get() throws IOException;
  }

  /**
   * Makes a single attempt: with maxTries 1 the wait branch never runs, so a failure returns null
   * at once.
   */
  public static <T> T execute(final IOOperation<T> operation, final String operationName) {
    return executeWithRetries(operation, operationName, 1);
  }

  public static <T> T executeWithRetries(final IOOperation<T> operation, final String operationName) {
    return executeWithRetries(operation, operationName, DEFAULT_MAX_TRIES);
  }

  /**
   * Runs the operation up to maxTries times and returns its first non-null result. A null result
   * and an IOException both count as a failed try, while an SSLHandshakeException is wrapped in
   * RuntimeException and stops the loop at once. After the last try it logs and returns null, so
   * callers must handle null; with maxTries 0 or less nothing runs and null comes back.
   */
  public static <T> T executeWithRetries(final IOOperation<T> operation, final String operationName,
      final int maxTries) {

    for (int i = 0; i < maxTries; i++) {
      try {
        T result = operation.get();
        if (result != null) {
          return result;
        }
      } catch (SSLHandshakeException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        logger.debug("IOException during operation '{}'. Retrying...", operationName, e);
      }
      // Skipping the sleep after the final try means that maxTries 5 waits four times, not five.
      if (i < maxTries - 1) {
        logger.debug("Failed to {}. Retrying in 5 seconds...", operationName);
        sleep(DEFAULT_RETRY_WAIT);
      }
    }
    logger.error("Failed to {} after {} tries.", operationName, maxTries);
    return null;
  }

  /**
   * Fixed basic-auth value used only by RequestBuilder.withDefaultCreds; it does not depend on the
   * constructor's user and password.
   */
  private static final String DEFAULT_CREDENTIAL = Credentials.basic("admin", "ricoh");
  private final String deviceIP;

  private final String userName;
  private final String password;
  private final String credential;

  private final OkHttpClient httpClient;
  private final OkHttpClient httpPostClient;
  private final OkHttpClient httpGetClient;

  /**
   * Set only by validateAndGetSystemInfo. It is null until that method runs, and it keeps the last
   * fetched value even when that method then throws over the generation.
   */
  private DeviceInfo deviceInfo;

  public DeviceClient(final String deviceIP, String userName,
      String password, OkHttpClient httpClient) {

    // Rejects a blank password before any client is built, so no DeviceClient exists without one.
    if (StringUtils.isBlank(password)) {
      throw new DeviceValidationException.EmptyPasswordException();
    }

    this.deviceIP = deviceIP;
    this.userName = userName;
    this.password = password;
    // Basic-auth header value computed once; createHeaders and withDeviceCreds both reuse it.
    this.credential = Credentials.basic(userName, password);

    // All three client fields derive from this one, so they share the SSL socket factory and
    // hostname verifier set here.
    this.httpClient = httpClient.newBuilder()
        .sslSocketFactory(TrustAllSSLSocketFactory.getDefault(), TrustAllSSLSocketFactory.getTrustAllTrustManager())
        .hostnameVerifier((hostname, session) -> true)
        .build();
    // POST requests get a 120-second read timeout and retry on connection failure; GET and HEAD
    // use httpClient unchanged.
    this.httpPostClient = this.httpClient
        .newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();
    this.httpGetClient = this.httpClient;
  }

  public DeviceClient(String deviceIP, String userName, String password) {
    this(deviceIP, userName, password, new OkHttpClient());
  }

  /**
   * Restores the interrupt flag after an interrupted sleep so callers can still observe it; the
   * retry loops carry on regardless.
   */
  private static void sleep(Duration timeout) {
    try {
      Thread.sleep(timeout);
    } catch (InterruptedException e) {
      logger.debug("Thread sleep error", e);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns a fresh mutable map on each call; Content-Type is included even for GET and HEAD
   * requests built from it.
   */
  public Map<String, String> createHeadersMap() {
    final Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", credential);
    headers.put("X-Apk-Request", "enable");
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    return headers;
  }

  public Headers createHeaders() {
    return Headers.of(createHeadersMap());
  }

  /**
   * Tries each system-info URL in turn for up to five rounds and returns true on the first usable
   * response, otherwise it throws, so it never returns false. An unparseable or unrecognized
   * display kind drops that URL, an auth failure or a G2 device aborts at once, and a plain
   * IOException keeps the URL for the next round. If any URL reported an unknown generation it
   * throws UnknownDeviceGenerationException at the end, otherwise IOException.
   */
  public boolean validateAndGetSystemInfo(boolean ignoreGenerationValidation) throws IOException {
    boolean unknownDeviceGeneration = false;
    final List<String> paths = new ArrayList<>(List.of(
        "https://%s/rws/sop/atom/component/system",
        "https://%s:51443/atom/component/system"));
    final int maxTries = DEFAULT_MAX_TRIES;
    for (int i = 0; i < maxTries; i++) {
      // Iterates over a copy because the catch below removes entries from paths, which would
      // otherwise break this iteration.
      for (final String path : new ArrayList<>(paths)) {
        try {
          // Stored before validation, so getDeviceInfo returns this value even when the checks
          // below throw.
          this.deviceInfo = obtainDeviceInfo(path);

          // A null result moves on to the next URL without dropping this one.
          if (deviceInfo == null) {
            continue;
          }

          // With ignoreGenerationValidation true, any non-null info is accepted, including G2.
          if (!ignoreGenerationValidation) {
            final String displayKind = deviceInfo.displayKind();
            if (StringUtils.isBlank(displayKind)) {
              throw new DeviceValidationException.UnknownDeviceGenerationException();
            }
            final DeviceInfo.DeviceGeneration gen = deviceInfo.getGeneration();
            if (gen == null) {
              throw new DeviceValidationException.UnknownDeviceGenerationException();
            }
            if (gen == DeviceInfo.DeviceGeneration.G2) {
              throw new DeviceValidationException.UnsupportedDeviceGenerationException();
            }
          }
          return true;
        } catch (DeviceValidationException.UnknownDeviceGenerationException e) {
          unknownDeviceGeneration = true;
          paths.remove(path);
        } catch (SSLHandshakeException e) {
          logger.error("SSL Handshake failed", e);
          throw e;
        } catch (IOException e) {
          logger.debug("IOException during operation 'get system info from {}'. Retrying...", path, e);
        }
      }
      // Example: if both URLs return unparseable XML in round one, paths is empty and the loop
      // ends without waiting through the remaining four rounds.
      if (paths.isEmpty()) {
        break;
      }
      if (i < maxTries - 1) {
        logger.debug("Failed to get system info across all active paths. Retrying in 5 seconds...");
        sleep(DEFAULT_RETRY_WAIT);
      }
    }
    if (unknownDeviceGeneration) {
      throw new DeviceValidationException.UnknownDeviceGenerationException();
    }
    throw new IOException("Failed to obtain device info across all paths");
  }

  /**
   * Sends a HEAD request to the device root up to 24 times; 23 five-second waits add up to 115
   * seconds of sleeping before it gives up.
   */
  public boolean checkDeviceReachable() {
    final int maxAttempts = 24;
    // Try to connect to the device root URL with HEAD
    // request to see if it's reachable
    final Boolean result = executeWithRetries(
        () -> headRequest("https://%s/")
            .execute(Response::isSuccessful),
        "check reachability of device " + deviceIP, maxAttempts);
    // The boxed isSuccessful value is never null, so any HTTP answer ends the retries and only
    // thrown IOExceptions are retried; null after every try failed and a non-2xx status both yield
    // false.
    return result != null && result;
  }

  // ────────────────────────────────────────────────────────────────────────
  // Request Builders
  // ────────────────────────────────────────────────────────────────────────

  public RequestBuilder postRequest(String targetUrl, RequestBody requestBody) {
    // targetUrl is a format template with one %s that becomes deviceIP; POSTs go through
    // httpPostClient for its longer read timeout.
    final Request.Builder request = new Request.Builder()
        .url(String.format(targetUrl, deviceIP))
        .post(requestBody)
        .headers(createHeaders());
    return new RequestBuilder(httpPostClient, request);
  }

  public RequestBuilder getRequest(String targetUrl) {
    final Request.Builder request = new Request.Builder()
        .url(String.format(targetUrl, deviceIP))
        .headers(createHeaders());
    return new RequestBuilder(httpGetClient, request);
  }

  /**
   * HEAD shares the GET client and the same default headers, so it also carries Authorization.
   */
  public RequestBuilder headRequest(String targetUrl) {
    final Request.Builder request = new Request.Builder()
        .url(String.format(targetUrl, deviceIP))
        .head()
        .headers(createHeaders());
    return new RequestBuilder(httpGetClient, request);
  }

  /**
   * Posts a home-screen icon request with its own X-SOP-Authorization header, built from the user
   * name and the RicohHeaderEncrypt output, instead of createHeaders. Every exception is caught
   * and logged, and a non-2xx status only logs a warning, so callers get no sign of failure.
   */
  public void addIcon() {
    try {

      String encryptedPassword = RicohHeaderEncrypt.encryptData(password);
      String auth = userName + ":" + encryptedPassword;

      RequestBody formBody = new FormBody.Builder()
          .add("add-icon-package", "com.brarorex.embedded.mf.ricoh")
          .add("duplicate-permission", "false")
          .build();

      String url = String.format("https://%s/rws/sop/serverservice/homescreenicon", deviceIP);

      Request request = new Request.Builder()
          .url(url)
          .post(formBody)
          .header("Content-Type", "application/x-www-form-urlencoded")
          .header("X-SOP-Authorization", auth)
          .build();

      // Uses httpClient, not httpPostClient, so this POST keeps the base read timeout;
      // try-with-resources closes the response.
      try (Response response = httpClient.newCall(request).execute()) {
        if (response.isSuccessful()) {
          logger.debug("Successfully added icon to device: {}", deviceIP);
        } else {
          logger.warn("Failed to add icon to device: {}. Status code: {}", deviceIP, response.code());
        }
      }
    } catch (Exception e) {
      logger.error("Error adding icon to device: {}", deviceIP, e);
    }
  }

  public String getDeviceIP() {
    return deviceIP;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  // ────────────────────────────────────────────────────────────────────────
  // Device Info
  // ────────────────────────────────────────────────────────────────────────

  DeviceInfo obtainDeviceInfo(String url) throws IOException {
    // Makes one GET with no retry of its own; validateAndGetSystemInfo supplies the retries.
    // withDeviceCreds replaces Authorization, while addHeader appends, so X-Apk-Request is sent in
    // addition to the value already set by createHeaders.
    return getRequest(url)
        .withDeviceCreds()
        .addHeader(
            "X-Apk-Request",
            "enable")
        .execute(response -> {
          // Checked before isSuccessful, so 401 and 403 raise the unchecked
          // AuthenticationFailedException, which the caller does not retry, while other error
          // codes become an IOException that is retried.
          if (response.code() == 401 || response.code() == 403) {
            throw new DeviceValidationException.AuthenticationFailedException();
          }
          if (!response.isSuccessful()) {
            throw new IOException("Failed to get device system info: " + response.code());
          }
          if (response.body() == null) {
            throw new IOException("Response body is null");
          }
          final String xml = response.body().string();
          // Any parse error is logged with the raw XML and reported as an unknown generation,
          // which makes the caller drop this URL.
          try {
            return XmlParse.parseDeviceInfo(xml);
          } catch (Exception e) {
            logger.warn("Failed to parse device system info: {}", xml, e);
            throw new DeviceValidationException.UnknownDeviceGenerationException();
          }
        });
  }

  // ────────────────────────────────────────────────────────────────────────
  // Classes
  // ────────────────────────────────────────────────────────────────────────

  public class RequestBuilder {
    /**
     * Inner class, so withDeviceCreds can read the enclosing credential. Every method mutates this
     * one Request.Builder and returns the same instance, so calls accumulate.
     */
    private final OkHttpClient client;
    private final Request.Builder requestBuilder;

    private RequestBuilder(OkHttpClient client, Request.Builder requestBuilder) {
      this.client = client;
      this.requestBuilder = requestBuilder;
    }

    public RequestBuilder apply(java.util.function.Consumer<RequestBuilder> consumer) {
      consumer.accept(this);
      return this;
    }

    /**
     * Unlike the Consumer overload, returns whatever the operator returns, which may be a
     * different builder.
     */
    public RequestBuilder apply(final UnaryOperator<RequestBuilder> unaryOperator) {
      return unaryOperator.apply(this);
    }

    /**
     * Private helper that lets each header method run a side effect and stay chainable.
     */
    private RequestBuilder apply(final Runnable block) {
      block.run();
      return this;
    }

    public RequestBuilder withDefaultCreds() {
      return setHeader("Authorization", DEFAULT_CREDENTIAL);
    }

    public RequestBuilder withDeviceCreds() {
      return setHeader("Authorization", credential);
    }

    /**
     * Appends a value even if the header already exists; setHeader replaces all existing values.
     */
    public RequestBuilder addHeader(String key, String value) {
      return apply(() -> requestBuilder.addHeader(key, value));
    }

    public RequestBuilder setHeader(String key, String value) {
      return apply(() -> requestBuilder.header(key, value));
    }

    public RequestBuilder clearHeader(String key) {
      return apply(() -> requestBuilder.removeHeader(key));
    }

    /**
     * Removes every header, including the Authorization and Content-Type set by the request
     * helpers.
     */
    public RequestBuilder clearHeaders() {
      return apply(() -> requestBuilder.headers(Headers.of()));
    }

    /**
     * Returns an open Response; the public overload is the one that closes it.
     */
    private Response execute() throws IOException {
      final Request request = requestBuilder.build();
      return client.newCall(request).execute();
    }

    /**
     * The response is closed as soon as the consumer returns, so the body must be read inside the
     * consumer.
     */
    public <T> T execute(ResponseConsumer<T> responseConsumer) throws IOException {
      try (final Response response = execute()) {
        return responseConsumer.accept(response);
      }
    }
  }
}
