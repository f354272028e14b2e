/*
 * Builds the SOAP ExecuteJobTemplate request for a FujiFilm scan. The colour mode is first
 * corrected for the file type. JobFlowSheetMessageFactory then produces the job template and the
 * job flow sheet envelope. That envelope is embedded as raw data inside an ExecuteJobTemplate,
 * which is marshalled into the body of a new SOAP message with its header removed. Trailing Z time
 * zones are rewritten afterwards when the device is configured for it. The JAXBContext is built
 * once per class and shared, while each call creates its own marshaller.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.fujifilm.fb.JobTemplate;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.scan.jobtemplate.ExecuteJobTemplate;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.scan.ScanJobSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.scan.ColorModeEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@FujiFilm
@Component("FujiFilmExecuteJobTemplateMessageFactory")
public class ExecuteJobTemplateMessageFactory {
    private static final Logger logger = LoggerFactory.getLogger(ExecuteJobTemplateMessageFactory.class);

    /**
     * Prefix given to the embedded job flow sheet envelope, so it differs from the prefix of the outer
     * SOAP envelope.
     */
    private static final String JOB_TEMPLATE_SOAP_PREFIX = "soapEnvJt";

    private final JobFlowSheetMessageFactory jobFlowSheetMessageFactory;
    private final FujiFilmUtils fujiFilmUtils;
    /**
     * Holds both root classes so one context can marshal the wrapper and the embedded template;
     * JAXBContext is thread-safe and costly to create.
     */
    private static final JAXBContext context;
    static {
        try {
            context = JAXBContext.newInstance(ExecuteJobTemplate.class, JobTemplate.class);
        } catch (JAXBException e) {
            // A failure here surfaces as an ExceptionInInitializerError and leaves the class
            // unusable.
            throw new RuntimeException(e);
        }
    }

    @Autowired
    public ExecuteJobTemplateMessageFactory(final JobFlowSheetMessageFactory jobFlowSheetMessageFactory,
                                            final FujiFilmUtils fujiFilmUtils) {
        this.jobFlowSheetMessageFactory = jobFlowSheetMessageFactory;
        this.fujiFilmUtils = fujiFilmUtils;
    }

    public SOAPMessage executeJobTemplateOf(final long deviceId, final String scanJobId, final PaperSizeEnum maxPaperSize,
                                            final ScanJobSettings settings)
            throws SOAPException, JAXBException, DatatypeConfigurationException {
        // A fresh marshaller per call, since JAXB marshallers are not thread-safe.
        final Marshaller marshaller = context.createMarshaller();

        // The same corrected mode feeds both the template and the flow sheet so the two agree.
        final ColorModeEnum correctedColorMode = JobFlowSheetMessageFactory.getCorrectedColorMode(settings.getColorMode(),
                settings.getFileType());
        // This one template object is used twice, in the flow sheet and in the ExecuteJobTemplate
        // header.
        final JobTemplate jobTemplate = jobFlowSheetMessageFactory.jobTemplateOf(correctedColorMode);
        final SOAPEnvelope jobFlowSheet = jobFlowSheetMessageFactory.jobFlowSheetMessageOf(
                deviceId,
                scanJobId,
                jobTemplate,
                settings.getFileType(),
                maxPaperSize,
                settings.getPaperSize(),
                settings.getOrientation(),
                settings.getDuplexMode(),
                correctedColorMode,
                settings.getDpi(),
                settings.isForceScanPrompt()
        ).getSOAPPart().getEnvelope();

        // Renames the embedded envelope's prefix so it differs from the outer SOAP envelope's once
        // nested.
        jobFlowSheet.setPrefix(JOB_TEMPLATE_SOAP_PREFIX);

        final ExecuteJobTemplate executeJobTemplate = new ExecuteJobTemplate();

        final ExecuteJobTemplate.JobTemplate executeJobTemplateJobTemplate = new ExecuteJobTemplate.JobTemplate();
        final ExecuteJobTemplate.JobTemplate.JobTemplateHeader jobTemplateHeader =
                new ExecuteJobTemplate.JobTemplate.JobTemplateHeader();
        jobTemplateHeader.setJobTemplate(jobTemplate);
        executeJobTemplateJobTemplate.setJobTemplateHeader(jobTemplateHeader);

        final ExecuteJobTemplate.JobTemplate.Template template = new ExecuteJobTemplate.JobTemplate.Template();
        final ExecuteJobTemplate.JobTemplate.Template.RawData rawData = new ExecuteJobTemplate.JobTemplate.Template.RawData();
        // The whole flow sheet envelope element becomes arbitrary content and is marshalled as
        // nested XML.
        rawData.setAny(jobFlowSheet);
        template.setRawData(rawData);
        executeJobTemplateJobTemplate.setJobTemplate(template);

        executeJobTemplate.setJobTemplate(executeJobTemplateJobTemplate);

        final SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The default factory creates an empty header; detaching it leaves an envelope with only a
        // body.
        message.getSOAPHeader().detachNode();
        marshaller.marshal(executeJobTemplate, message.getSOAPBody());

        // Runs after marshalling because it edits the finished DOM, including the embedded flow
        // sheet.
        final boolean correctZuluTimeZone = fujiFilmUtils.getDeviceConfigBoolean(deviceId,
                FujiFilmConfigOption.FB_SCAN_FORCE_ZULU_TIME_CORRECTION);
        if (correctZuluTimeZone) {
            correctFujifilmZuluTime(message.getSOAPPart().getEnvelope(), "CreationDateTime");
            correctFujifilmZuluTime(message.getSOAPPart().getEnvelope(), "ModificationDateTime");
        }

        return message;
    }

    /**
     * Replaces trailing "Z" in the time values of the given elements with "+0:00".
     */
    private static void correctFujifilmZuluTime(SOAPEnvelope envelope, String elementName) {
        // Any failure, even an Error, is only logged, so the message is still returned, possibly
        // with only some values rewritten.
        try {
            logger.debug("Correcting zulu time in: {}", elementName);

            final String correctedTimeZone = "+0:00";
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Matching on local-name() finds the elements whatever their namespace prefix,
            // anywhere in the owner document.
            XPathExpression createdExpression = xPath.compile(String.format("//*[local-name()='%s']", elementName));
            NodeList nodeList = (NodeList) createdExpression.evaluate(envelope.getOwnerDocument(), XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // Only the first child node is examined, which is expected to be the text value.
                Node child = node.getFirstChild();
                if (child != null) {
                    String childNodeValue = child.getNodeValue();

                    if (childNodeValue != null && childNodeValue.endsWith("Z")) {
                        // Drops only the final character; for example, T10:15:00Z becomes
                        // T10:15:00+0:00, and values without a trailing Z are left alone.
                        childNodeValue = childNodeValue.substring(0, childNodeValue.length() - 1) + correctedTimeZone;
                        child.setNodeValue(childNodeValue);
                    }
                }
            }
        } catch (Throwable ex) {
            logger.error("Error when correcting zulu time in {}", elementName, ex);
        }
    }
}
