/*
 * Builds URL strings, resource paths and controller redirect targets, and decides whether two URL
 * strings point at the same place. The path helpers strip one leading slash before joining so the
 * delimiter is not doubled. Controller URLs have the device ID token substituted. equivalentUrls
 * compares the strings textually first, then by protocol, port and path, and finally by the
 * resolved addresses of both hosts, which can trigger DNS lookups.
 */
package com.brarorex.device.web.sharposa.util;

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
     * Placeholder in page mapping paths that getControllerUrl replaces with the numeric device ID.
     */
    static final String DEVICE_ID_TOKEN = "{deviceId}";
    private static final Logger logger = LoggerFactory.getLogger(UrlUtil.class);
    private static final String URL_PATH_DELIMITER = "/"; //NOPMD

    private UrlUtil() {
        // To protect util class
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

    /*
       This method creates a URL string
     */
    static String createURL(String protocol, String host, String file) {
        // MalformedURLException, for example from an unknown protocol, is rethrown as an unchecked
        // IllegalArgumentException that keeps the cause.
        try {
            final URL url = new URL(protocol, host, file);
            return url.toString();
        } catch (final MalformedURLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /*
       This method creates a URL string
     */
    static String createURL(String protocol, String host, int port, String file) {
        try {
            // A port of -1 makes the URL use the protocol's default port and omit the port from
            // the string.
            final URL url = new URL(protocol, host, port, file);
            return url.toString();
        } catch (final MalformedURLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Removes exactly one leading slash, so "//a" becomes "/a". Null or blank input is returned
     * unchanged.
     */
    public static String trimLeadingPathDelimiter(@Nullable final String path) {
        if (StringUtils.isNotBlank(path) && path.startsWith(URL_PATH_DELIMITER)) {
            return path.substring(URL_PATH_DELIMITER.length());
        }
        return path;
    }

    public static String getResourcePath(@Nullable final String subPath) {
        return getResourcePath("sharp", subPath);
    }

    public static String getLeResourcePath(@Nullable final String subPath) {
        return getResourcePath("sharp-osa-le", subPath);
    }

    /**
     * The sub-path is trimmed before its leading slash is removed. For example, ("sharp", "
     * /css/a.css ") gives "sharp/css/a.css", and a blank sub-path gives just "sharp".
     */
    public static String getResourcePath(final String resourcePath, @Nullable final String subPath) {
        final StringBuilder path = new StringBuilder(resourcePath);
        if (StringUtils.isNotBlank(subPath)) {
            path.append(URL_PATH_DELIMITER);
            path.append(trimLeadingPathDelimiter(subPath.trim()));
        }
        return path.toString();
    }

    public static String getControllerRedirect(final String pageMappingPath, final long deviceId) {
        // For example, "/device/{deviceId}/home" with ID 42 becomes "redirect:device/42/home".
        return String.format("redirect:%s", trimLeadingPathDelimiter(getControllerUrl(pageMappingPath, deviceId)));
    }

    public static String getControllerUrl(final String pageMappingPath, final long deviceId) {
        String controllerUrl = pageMappingPath;
        if (StringUtils.isNotBlank(pageMappingPath)) {
            // Match the device id token case-insensitively
            final String pattern = "(?i)" + Pattern.quote(DEVICE_ID_TOKEN);
            controllerUrl = controllerUrl.replaceAll(pattern, String.valueOf(deviceId));
        }
        return controllerUrl;
    }

    public static boolean equivalentUrls(@Nullable final String urlStr1, @Nullable final String urlStr2) {
        // Also true when both strings are null.
        if (StringUtils.equalsIgnoreCase(urlStr1, urlStr2)) {
            return true;
        }
        if (urlStr1 == null || urlStr2 == null) {
            return false;
        }

        final URL url1;
        try {
            url1 = new URL(urlStr1);
        } catch (final MalformedURLException ex) {
            logger.debug("Attempt to compare bad URL '{}'", urlStr1, ex);
            return false;
        }
        final URL url2;
        try {
            url2 = new URL(urlStr2);
        } catch (final MalformedURLException ex) {
            logger.debug("Attempt to compare bad URL '{}'", urlStr2, ex);
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(url1.getProtocol(), url2.getProtocol())
                || url1.getPort() != url2.getPort()
                || !StringUtils.equalsIgnoreCase(url1.getPath(), url2.getPath())) {
            return false;
        }

        // Both hosts are resolved, which may block on DNS. The URLs count as equivalent if any
        // address is shared, and an unresolvable host gives false.
        try {
            final Set<String> addressList = Arrays.stream(InetAddress.getAllByName(url1.getHost()))
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toSet());
            return Arrays.stream(InetAddress.getAllByName(url2.getHost()))
                    .map(InetAddress::getHostAddress)
                    .anyMatch(addressList::contains);
        } catch (final UnknownHostException ex) {
            logger.debug("Failed to compare addresses of hosts '{}' and '{}'", url1.getHost(), url2.getHost(), ex);
            return false;
        }
    }
}
