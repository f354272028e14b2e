/*
 * Builds a SOAP message whose body holds a LinkSwA element with a LinkageParameter for one device
 * and job. linkSwAMessageOf creates an empty message and removes its header. It fills the
 * parameter through linkageParameterOf, then marshals it into the body with the shared JAXB
 * context.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkSwA;
import com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkageParameter;
import com.fujifilm.fb._2021._04.aip.library.linkageservice.ObjectFactory;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.server.lang.scan.FileTypeEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;

@FujiFilm
@Component("FujiFilmLinkSwAMessageFactory")
public class LinkSwAMessageFactory {

    private static final ObjectFactory OBJECT_FACTORY = new ObjectFactory();

    /**
     * Built once when the class loads; a JAXBException there is wrapped in a RuntimeException, so
     * the class fails to initialise.
     */
    private static final JAXBContext context;

    static {
        try {
            context = JAXBContext.newInstance(LinkSwA.class);
        } catch (final JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    private void marshall(Object jaxbElement, Node node) throws JAXBException {
        // A new Marshaller is made on each call, since marshallers are not thread-safe while the
        // context is shared.
        Marshaller marshaller = context.createMarshaller();
        // The GlassFish JAXB implementation reads this property name to apply
        // DefaultNamespacePrefixMapper.
        marshaller.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new DefaultNamespacePrefixMapper());
        marshaller.marshal(jaxbElement, node);
    }

    public SOAPMessage linkSwAMessageOf(long deviceId, String jobId, FileTypeEnum fileType)
            throws SOAPException, JAXBException {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The message is sent with a body only.
        message.getSOAPHeader().detachNode();

        LinkSwA link = OBJECT_FACTORY.createLinkSwA();
        link.setParam(linkageParameterOf(deviceId, jobId, fileType));

        marshall(link, message.getSOAPBody());

        return message;
    }

    LinkageParameter linkageParameterOf(long deviceId, String jobId, FileTypeEnum fileType) {
        LinkageParameter param = OBJECT_FACTORY.createLinkageParameter();

        // Device 42 with job abc gives "42:abc", which encodes to NDI6YWJj.
        String userString = String.format("%d:%s", deviceId, jobId);
        param.setUserString(Base64.getEncoder().encodeToString(userString.getBytes(StandardCharsets.UTF_8)));
        // These fields get the literal text "null", while the FTP fields below are empty strings.
        param.setJobFlowID("null");
        param.setColorMode("null");
        param.setDuplex("null");
        param.setInputMediumSize("null");
        param.setOutputMediumSize("null");
        // Uses the enum's toString, so a null file type throws NullPointerException.
        param.setFileFormat(fileType.toString());
        param.setFtpUrl("");
        param.setFtpPhysicalPath("");
        param.setFolderName("null");
        param.setDocumentName("null");

        return param;
    }

}
