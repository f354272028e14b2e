/*
 * Builds one SOAP client for the MFP core web service, using a WSDL found next to the MFPCoreWS
 * class on the classpath and wrapped with a styled payload logger, then hands out a newly
 * configured port from that shared client on each getPort call. The client is created once, when
 * the instance is constructed, so getPort only asks it for a port and configures the port's
 * binding before returning it.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import jakarta.xml.ws.BindingProvider;

import java.net.URL;

import javax.xml.namespace.QName;

import jp.sc.schemas.mfp.osa_1_1.MFPCoreWS;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;

import org.springframework.stereotype.Service;

/**
 * This class is responsible for returning a ready-to-use instance of the {@link MFPCoreWSSoap} SOAP interface.
 * <p>
 * Note that a new port is requested from the service client on each call to this class's {@link #getPort()}
 * method.
 */
@Service
public class MFPCoreWebServicePortFactory
{
    private static final String PAYLOAD_SECURITY_LOGGER_STYLESHEET = "sharp-osa-n2-soap-payload-stylesheet.xsl";
    private static final String WSDL_FILENAME = "MFPCoreWS.wsdl";

    /**
     * This is built during field initialization, so a missing WSDL or a failing constructor
     * surfaces when the bean is created, not in getPort. The stylesheet is passed as a supplier
     * rather than as an already opened stream.
     */
    private final MFPCoreWS mfpCoreWebServiceClient =
            SOAPLogMessageHandler.attachStyledPayloadLogger(new MFPCoreWS(getWsdlUrl(),
                            new QName("urn:schemas-sc-jp:mfp:osa-1-1", "MFPCoreWS")),
                    () -> MFPCoreWebServicePortFactory.class.getResourceAsStream(PAYLOAD_SECURITY_LOGGER_STYLESHEET));

    private URL getWsdlUrl()
    {
        // This resolves relative to the MFPCoreWS class's package, not this class's, so the WSDL
        // must be packaged beside that class.
        return MFPCoreWS.class.getResource(WSDL_FILENAME);
    }

    public MFPCoreWSSoap getPort()
    {
        try
        {
            MFPCoreWSSoap webServicePort = this.mfpCoreWebServiceClient.getMFPCoreWSSoap();

            final BindingProvider bindingProvider = (BindingProvider) webServicePort;

            WsClientSslConfig.configureNoTrustAndHostnameChecks(bindingProvider);

            return webServicePort;
        }
        catch (Exception ex)
        {
            // Any failure while getting the port, casting it or configuring it is rethrown
            // wrapped, so callers see a single exception type.
            throw new ApplicationException("Failed to initialize web service port", ex);
        }
    }

}
