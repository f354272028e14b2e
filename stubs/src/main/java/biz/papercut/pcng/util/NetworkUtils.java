/*
 * Stands in for the host application server: its network helpers, with the members the program
 * calls. The server's own address is the one the host listens on (this machine, 127.0.0.1).
 */
package biz.papercut.pcng.util;

import com.brarorex.server.host.HostServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    private static final Pattern IPV4 =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+$");
    private static final Pattern WIN_RESERVED = Pattern.compile("^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$");
    private static final String WIN_INVALID_CHARS = "<>:\"/\\|?*";

    private NetworkUtils() {
    }

    /** The address of this server as devices reach it. */
    public static String getIpAddress() {
        return HostServer.ADDRESS;
    }

    public static TrustManager[] getTrustAllTrustManager() {
        return new TrustManager[] {TrustAllSSLSocketFactory.getTrustAllTrustManager()};
    }

    /**
     * Makes HTTPS connections opened through HttpsURLConnection accept any server certificate and
     * host name (printers carry self-signed certificates). The caller names itself for the log.
     */
    public static void setupHTTPSToIgnoreHostnameAndTrustErrors(String requester) {
        HttpsURLConnection.setDefaultSSLSocketFactory(TrustAllSSLSocketFactory.getDefault());
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        logger.debug("HTTPS host name and trust checks off (asked by {})", requester);
    }

    /** As setupHTTPSToIgnoreHostnameAndTrustErrors, logging a failure instead of throwing it. */
    public static void safelySetupHTTPSToIgnoreHostnameAndTrustErrors(String requester) {
        try {
            setupHTTPSToIgnoreHostnameAndTrustErrors(requester);
        } catch (RuntimeException e) {
            logger.error("Could not turn off HTTPS checks for {}", requester, e);
        }
    }

    public static void safelySetupHTTPSToIgnoreHostnameAndTrustErrors() {
        safelySetupHTTPSToIgnoreHostnameAndTrustErrors("default");
    }

    public static boolean isIpV4Address(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    public static boolean isIpV6Address(String text) {
        if (text == null || !text.contains(":") || !IPV6_CHARS.matcher(text).matches()) {
            return false;
        }
        try {
            // a literal of only hex digits, colons and dots is parsed without a name lookup
            return InetAddress.getByName(text).getAddress().length == 16;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Whether the name can be a file name on Windows. */
    public static boolean isValidFileNameWin(String name) {
        if (name == null || name.isEmpty() || name.endsWith(".") || name.endsWith(" ")) {
            return false;
        }
        if (WIN_RESERVED.matcher(name.toUpperCase(Locale.ROOT)).matches()) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < 32 || WIN_INVALID_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
