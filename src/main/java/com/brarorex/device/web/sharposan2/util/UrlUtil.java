package com.brarorex.device.web.sharposan2.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UrlUtil {

  /**
   * Token in a controller mapping path that is replaced with the device ID
   */
  static final String DEVICE_ID_TOKEN = "{deviceId}";

  private static final Logger logger = LoggerFactory.getLogger(UrlUtil.class);

  private static final String URL_PATH_DELIMITER = "/";

  private UrlUtil() {
  }

  static String getHttpProtocol(boolean isSecure) {

    return isSecure ? "https" : "http";
  }

  public static String createURL(boolean isSecure, String host, String file) {

    return createURL(getHttpProtocol(isSecure), host, file);
  }

  public static String createURL(boolean isSecure, String host, int port, String file) {

    return createURL(getHttpProtocol(isSecure), host, port, file);
  }

  static String createURL(String protocol, String host, String file) {

    try {
      URL url = new URL(protocol, host, file);
      return url.toString();

    } catch (MalformedURLException ex) {
      // An unknown protocol is rethrown unchecked so callers need no checked exception handling.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  static String createURL(String protocol, String host, int port, String file) {

    try {
      URL url = new URL(protocol, host, port, file);
      return url.toString();

    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  /**
   * Remove the leading delimiter from a URL path, if one is present
   *
   * @param path a URL path
   * @return the provided path without the leading delimiter
   */
  public static String trimLeadingPathDelimiter(@Nullable final String path) {

    // Only one delimiter is removed, so "//a" becomes "/a". Null and blank paths are returned
    // unchanged.
    if (StringUtils.isNotBlank(path) && path.startsWith(URL_PATH_DELIMITER)) {
      return path.substring(URL_PATH_DELIMITER.length());
    }

    return path;
  }

  /**
   * Get the path for referencing a sub-page or an asset. The resource location is specific to the
   * type of integration being used in the project
   *
   * @param subPath additional directories and paths
   * @return resource root with an optional sub-path appended
   */
  public static String getResourcePath(@Nullable final String subPath) {

    // Example: " /css/a.css " gives "sharp/css/a.css"; a null or blank subPath gives "sharp".
    final StringBuilder path = new StringBuilder("sharp");

    if (StringUtils.isNotBlank(subPath)) {
      path.append(URL_PATH_DELIMITER);
      path.append(trimLeadingPathDelimiter(subPath.trim()));
    }

    return path.toString();
  }

  /**
   * Get the URL redirect for a particular controller method path
   *
   * @param pageMappingPath The request mapping URL strings mapped to the desired page resource
   * @param deviceId the papercut device id
   * @return A redirect string that can be returned by a controller method
   */
  public static String getControllerRedirect(final String pageMappingPath, final long deviceId) {
    // Example: "/device/{deviceId}/home" with ID 42 gives "redirect:device/42/home", a redirect
    // relative to the current path.
    return String.format("redirect:%s",
        trimLeadingPathDelimiter(getControllerUrl(pageMappingPath, deviceId)));
  }

  /**
   * Get the URL for a particular controller method path
   *
   * @param pageMappingPath The request mapping URL strings mapped to the desired page resource
   * @param deviceId the papercut device id
   * @return URL for page, with the device ID substituted into the path
   */
  public static String getControllerUrl(final String pageMappingPath, final long deviceId) {

    if (StringUtils.isNotBlank(pageMappingPath)) {
      // Substitute the device ID into the path, if needed. Use a case-insensitive regex, just in
      // case.
      final String pattern = "(?i)" + Pattern.quote(DEVICE_ID_TOKEN);
      // Pattern.quote makes the braces literal, and "(?i)" also matches forms like "{DEVICEID}".
      // Every occurrence is replaced. The replacement holds only digits and an optional minus
      // sign, so no "$" escaping is needed.
      return pageMappingPath.replaceAll(pattern, String.valueOf(deviceId));
    }

    return pageMappingPath;
  }


  /**
   * Return <code>true</code> if the two given URLs are equivalent, counting even different
   * representations of the host (e.g. "localhost" vs 127.0.0.1) as equivalent.
   *
   * @param urlStr1 the first URL to compare
   * @param urlStr2 the second URL to compare
   * @return <code>true</code> if the two URLs are equivalent
   */
  public static boolean equivalentUrls(@Nullable final String urlStr1,
      @Nullable final String urlStr2) {

    // Two nulls count as equivalent here; a single null does not.
    if (StringUtils.equalsIgnoreCase(urlStr1, urlStr2)) {
      return true; // Case insensitive since a host name is part of the URL.

    } else if (urlStr1 == null || urlStr2 == null) {
      return false;
    }

    // First: Try to parse each of the URL strings.
    URL url1;
    try {
      url1 = new URL(urlStr1);
    } catch (MalformedURLException ex) {
      logger.debug("Attempt to compare bad URL '{}'", urlStr1, ex);
      return false;
    }

    URL url2;
    try {
      url2 = new URL(urlStr2);
    } catch (MalformedURLException ex) {
      logger.debug("Attempt to compare bad URL '{}'", urlStr2, ex);
      return false;
    }

    // At this point, the Host parts still might not match, so we check to see whether the
    // protocol, port, and path parts are equivalently matching, where the path is compared as a
    // case insensitive parameter. Other parts, such as the user info, are not considered.
    if (!StringUtils.equalsIgnoreCase(url1.getProtocol(), url2.getProtocol())
        || (url1.getPort() != url2.getPort())
        || !StringUtils.equalsIgnoreCase(url1.getPath(), url2.getPath())) {
      return false;
    }

    // The final check comes with determining matching addresses between the hosts, which could
    // match in hex and dotted-decimal form, or by arbitrary DNS resolution. One homogeneous
    // format, IP addresses are used here:
    try {
      // First, get all of the addresses from the first host:
      InetAddress[] inetAddresses1 = InetAddress.getAllByName(url1.getHost());
      Set<String> addressList =
          Arrays.stream(inetAddresses1).map(InetAddress::getHostAddress).collect(Collectors.toSet());

      // Second, make sure that we get at least one matching address from the second host:
      InetAddress[] inetAddresses2 = InetAddress.getAllByName(url2.getHost());
      // Sharing a single resolved address is enough for the hosts to match.
      return Arrays.stream(inetAddresses2)
          .map(InetAddress::getHostAddress)
          .anyMatch(addressList::contains);

    } catch (UnknownHostException ex) {
      logger
          .debug("Failed to compare addresses of hosts '{}' and '{}'", url1.getHost(),
              url2.getHost(), ex);

      // A host that cannot be resolved makes the URLs non-equivalent rather than raising an error.
      return false;
    }
  }

}
