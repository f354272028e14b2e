/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): the client service of the
 * OSA core web service. Its WSDL document lies beside it (MFPCoreWS.wsdl).
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;

import java.net.URL;

import javax.xml.namespace.QName;

public class MFPCoreWS extends Service {

    private static final QName PORT = new QName(MFPCoreWSSoap.NAMESPACE, "MFPCoreWSSoap");

    public MFPCoreWS(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "MFPCoreWSSoap")
    public MFPCoreWSSoap getMFPCoreWSSoap() {
        return super.getPort(PORT, MFPCoreWSSoap.class);
    }
}
