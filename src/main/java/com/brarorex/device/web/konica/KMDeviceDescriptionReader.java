/*
 * Fetches a device's description document over HTTP or HTTPS and parses it into a dom4j root
 * element. getDeviceDescription builds the "/OpenAPI/DeviceDescription/" URL, opens it through
 * getInputStream with the given timeout, and passes the stream to
 * readDeviceDescriptionFromInputStream. Parse and connection failures become a SetupException
 * carrying a localized message. An HTTPS endpoint that reports not found is retried once over
 * HTTP.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.io.IOUtils;

import com.brarorex.device.web.konica.openapi2.CustomizationConstants;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A class that connects to a Konica Minolta device and reads the device description.
 *
 */
public class KMDeviceDescriptionReader {

    private static final Logger logger =
            LoggerFactory.getLogger(KMDeviceDescriptionReader.class);

    /**
     * Get the device description element from a given hostname. If the endpoint is not found using https, the
     * request is retried using http.
     *
     * @param deviceHostName hostname of type String
     * @param timeout timeout duration of type long
     * @param timeUnit {@link java.util.concurrent.TimeUnit} of <code>timeout</code>
     * @param protocol the protocol to connect with, e.g. https
     * @return {@link org.dom4j.Element} the root element of the device description
     * @throws SetupException if the connection to the device cannot be made or any exception occurs
     */
    public static Element getDeviceDescription(
            final String deviceHostName, final long timeout,
            final TimeUnit timeUnit, final String protocol) throws SetupException {

        // Declared outside the try so that the finally block closes whatever stream was opened. On
        // success the whole document has already been parsed before the stream is closed.
        InputStream input = null;
        try {
            logger.debug("Fetch device description from: {}", deviceHostName);
            input = getInputStream(new URL(protocol, deviceHostName, "/OpenAPI/DeviceDescription/"), timeout,
                    timeUnit);
            return readDeviceDescriptionFromInputStream(input);
        } catch (DocumentException e) {
            logger.error("Failed to read device description from '{}': {}", deviceHostName, String.valueOf(e));
            throw new SetupException(Messages.getString(CustomizationConstants.MESSAGES_CLASS, Locale.getDefault(),
                    "device-description-error", deviceHostName), e);
        } catch (IOException e) {
            // HttpURLConnection reports an HTTP 404 from getInputStream as FileNotFoundException.
            // The retry passes "http", so this branch cannot fire again and the recursion stops
            // after one attempt.
            if(protocol.equals("https") && (e instanceof FileNotFoundException)) {
                logger.debug("Endpoint not found using https. Using http in case of older model");
                return getDeviceDescription(deviceHostName, timeout, timeUnit, "http" );
            }
            logger.error("Failed to read device description from '{}': {}", deviceHostName, String.valueOf(e));
            throw new SetupException(Messages
                    .getString(CustomizationConstants.MESSAGES_CLASS, Locale.getDefault(), "status-connection-error",
                            deviceHostName, String.valueOf(80)), e);
        } catch (SAXException e) {
            logger.error("Failed to read device description from '{}': {}", deviceHostName, String.valueOf(e));
            throw new SetupException(Messages
                    .getString(CustomizationConstants.MESSAGES_CLASS, Locale.getDefault(), "status-connection-error",
                            deviceHostName, String.valueOf(80)), e);
        } finally {
            IOUtils.closeQuietly(input);
        }

    }

    public static Element readDeviceDescriptionFromInputStream(InputStream input) throws DocumentException, SAXException {
        SAXReader saxReader = new SAXReader(); //create SAXReader
        // A document with a DOCTYPE declaration is rejected with an exception, and external
        // general and parameter entities are switched off. setFeature itself throws SAXException
        // if the parser does not support a feature.
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = saxReader.read(input);
        return doc.getRootElement();
    }


    static InputStream getInputStream(final URL url, final long timeout,
            final TimeUnit timeUnit) throws IOException {

        logger.debug("Read data from URL: {}, timeout: {} {}", url, timeout,
                timeUnit.toString().toLowerCase());
        URLConnection conn = url.openConnection();

        // The same value is used for both the connect timeout and the read timeout, so 10 seconds
        // becomes 10000 ms for each. A value of 0 means URLConnection waits without limit.
        final int timeoutMillis =
                (int) TimeUnit.MILLISECONDS.convert(timeout, timeUnit);

        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);

        // Device certificates and hostnames are not validated.
        try {
            WsClientSslConfig
                    .configureNoTrustAndHostnameChecks(conn);
        } catch (Exception ex) {
            // Continue with the connection, the error is only logged.
            logger.error("Error configuring Konica minolta device SSL connection for no trust and hostname checks", ex);
        }

        // The request is made here, and a missing endpoint surfaces as the FileNotFoundException
        // that drives the HTTPS-to-HTTP retry.
        return conn.getInputStream();
    }
}
