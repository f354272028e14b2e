/*
 * Creates one SOAP client for the MFP core OSA service when the bean is built and hands out ports
 * from it. The constructor loads the WSDL from the classpath, names the service and wraps the
 * client with a payload logger styled by an XSL resource. getPort then asks that shared client for
 * a port and configures it before returning it.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import jakarta.xml.ws.BindingProvider;

import java.net.URL;

import javax.xml.namespace.QName;

import jp.sc.schemas.mfp.osa_1_1.MFPCoreWS;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;

import org.springframework.stereotype.Service;

@Service
public class MFPCoreWebServicePortFactory {

    private static final String PAYLOAD_SECURITY_LOGGER_STYLESHEET =
            "sharp-osa-soap-payload-stylesheet.xsl";
    
    private static final String WSDL_FILENAME = "MFPCoreWS.wsdl"; 
    
    
    private final MFPCoreWS mfpCoreWebServiceClient;
    
    
    public MFPCoreWebServicePortFactory() {
        super();
        // Resolved relative to the MFPCoreWS class's package; Class.getResource returns null when
        // the file is not there.
        URL wsdlUrl = getWsdlUrl();
        QName qName = new QName("urn:schemas-sc-jp:mfp:osa-1-1", "MFPCoreWS");
        // The stylesheet is passed as a supplier, so its resource stream is opened only when the
        // logger calls it.
        this.mfpCoreWebServiceClient = SOAPLogMessageHandler.attachStyledPayloadLogger(
                new MFPCoreWS(wsdlUrl, qName), () -> 
                MFPCoreWebServicePortFactory.class.getResourceAsStream(
                        PAYLOAD_SECURITY_LOGGER_STYLESHEET));
    }
    
    private URL getWsdlUrl() {
        return MFPCoreWS.class.getResource(WSDL_FILENAME);
    }
    
    public MFPCoreWSSoap getPort() {
        try {
            // Create a client port
            MFPCoreWSSoap webServicePort = mfpCoreWebServiceClient.getMFPCoreWSSoap();
            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) webServicePort);
            return webServicePort;
        } catch (Exception ex) {
            // Any failure creating or configuring the port surfaces as an ApplicationException
            // that keeps the cause.
            throw new ApplicationException("Failed to initialize web service port", ex);
        }
    }
    
}
