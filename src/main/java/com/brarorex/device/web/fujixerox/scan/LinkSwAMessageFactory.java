/*
 * Builds the SOAP request for a LinkSwA linkage call, tying a device and scan job to a file
 * format. linkSwAMessageOf creates an empty message and drops its header. It fills a
 * LinkageParameter via linkageParameterOf and marshals the LinkSwA element directly into the SOAP
 * body. One JAXBContext is shared across all calls.
 */
package com.brarorex.device.web.fujixerox.scan;

import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.server.lang.scan.FileTypeEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jp.co.fujixerox._2007._12.aip.library.linkageservice.LinkSwA;
import jp.co.fujixerox._2007._12.aip.library.linkageservice.LinkageParameter;
import jp.co.fujixerox._2007._12.aip.library.linkageservice.ObjectFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;

@FujiXerox
@Component
public class LinkSwAMessageFactory {

    private static final ObjectFactory OBJECT_FACTORY = new ObjectFactory();
    /**
     * JAXBContext is thread-safe and built once. If building it fails, the RuntimeException makes
     * loading this class fail.
     */
    private static final JAXBContext context;

    static {
        try {
            context = JAXBContext.newInstance(LinkSwA.class);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    private void marshall(Object jaxbElement, Node node) throws JAXBException {
        // A new Marshaller is made on each call because marshallers are not thread-safe.
        Marshaller marshaller = context.createMarshaller();
        // This property is specific to the GlassFish JAXB runtime; it lets the mapper choose the
        // namespace prefixes written.
        marshaller.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new DefaultNamespacePrefixMapper());
        marshaller.marshal(jaxbElement, node);
    }

    public SOAPMessage linkSwAMessageOf(long deviceId, String jobId, FileTypeEnum fileType) throws SOAPException, JAXBException {
        final SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The envelope is sent with a body only.
        message.getSOAPHeader().detachNode();
        LinkSwA link = OBJECT_FACTORY.createLinkSwA();
        link.setParam(linkageParameterOf(deviceId, jobId, fileType));
        marshall(link, message.getSOAPBody());
        return message;
    }

    LinkageParameter linkageParameterOf(long deviceId, String jobId, FileTypeEnum fileType) {
        final LinkageParameter param = OBJECT_FACTORY.createLinkageParameter();
        // For example, deviceId 42 and jobId "abc" give "42:abc", which the next line encodes as
        // "NDI6YWJj".
        final String userString = String.format("%d:%s", deviceId, jobId);
        param.setUserString(Base64.getEncoder().encodeToString(userString.getBytes(StandardCharsets.UTF_8)));
        param.setJobFlowID("null");
        param.setColorMode("null");
        param.setDuplex("null");
        param.setInputMediumSize("null");
        param.setOutputMediumSize("null");
        // The format string comes from the enum's toString, so renaming constants or overriding
        // toString changes what is sent.
        param.setFileFormat(fileType.toString());
        param.setFtpUrl("");
        param.setFtpPhysicalPath("");
        param.setFolderName("null");
        param.setDocumentName("null");

        return param;
    }
}
