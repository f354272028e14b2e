/*
 * Builds the SOAP request that asks a device to execute a scan job template. The color mode is
 * first corrected for the file type. The injected JobFlowSheetMessageFactory then produces both a
 * JobTemplate and a job flow sheet SOAP envelope. The template goes into the request's header
 * section, and the re-prefixed envelope is embedded as raw template data. The assembled
 * ExecuteJobTemplate is marshalled into the body of a new SOAP message whose header has been
 * removed.
 */
package com.brarorex.device.web.fujixerox.scan;

import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.scan.jobtemplate.ExecuteJobTemplate;
import com.brarorex.device.web.scan.ScanJobSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.datatype.DatatypeConfigurationException;

import jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@FujiXerox
@Component
public class ExecuteJobTemplateMessageFactory
{
    /**
     * Prefix set on the embedded flow-sheet envelope before it is wrapped as raw data.
     */
    private static final String JOB_TEMPLATE_SOAP_PREFIX = "soapEnvJt";
    private final JobFlowSheetMessageFactory jobFlowSheetMessageFactory;
    /**
     * JAXBContext is thread-safe and costly to build, so one instance serves every call;
     * marshallers are not thread-safe and are created per call.
     */
    private static final JAXBContext context;

    static {
        try {
            context = JAXBContext.newInstance(
                    ExecuteJobTemplate.class,
                    JobTemplate.class);
        } catch (JAXBException e) {
            // A binding failure here makes class initialization fail, so this bean cannot be
            // created at all.
            throw new RuntimeException(e);
        }
    }

    @Autowired
    public ExecuteJobTemplateMessageFactory(final JobFlowSheetMessageFactory jobFlowSheetMessageFactory)
    {
        this.jobFlowSheetMessageFactory = jobFlowSheetMessageFactory;
    }

    public SOAPMessage executeJobTemplateOf(final long deviceId,
                                            final String scanJobId,
                                            final PaperSizeEnum maxPaperSize,
                                            final ScanJobSettings settings) throws SOAPException, JAXBException, DatatypeConfigurationException
    {
        Marshaller marshaller = context.createMarshaller();

        // The same corrected value feeds both the template and the flow sheet, so the two always
        // agree on color mode.
        final ColorModeEnum correctedColorMode = JobFlowSheetMessageFactory.getCorrectedColorMode(settings.getColorMode(), settings.getFileType());
        JobTemplate jobTemplate = jobFlowSheetMessageFactory.jobTemplateOf(correctedColorMode);
        SOAPEnvelope jobFlowSheet = jobFlowSheetMessageFactory.jobFlowSheetMessageOf(
                deviceId, scanJobId, jobTemplate, settings.getFileType(), maxPaperSize,
                settings.getPaperSize(), settings.getOrientation(), settings.getDuplexMode(),
                correctedColorMode, settings.getDpi(), settings.isForceScanPrompt()).getSOAPPart().getEnvelope();
        jobFlowSheet.setPrefix(JOB_TEMPLATE_SOAP_PREFIX);

        ExecuteJobTemplate executeJobTemplate = new ExecuteJobTemplate();
        ExecuteJobTemplate.JobTemplate executeJobTemplateJobTemplate = new ExecuteJobTemplate.JobTemplate();
        ExecuteJobTemplate.JobTemplate.JobTemplateHeader jobTemplateHeader = new ExecuteJobTemplate.JobTemplate.JobTemplateHeader();
        jobTemplateHeader.setJobTemplate(jobTemplate);
        executeJobTemplateJobTemplate.setJobTemplateHeader(jobTemplateHeader);
        ExecuteJobTemplate.JobTemplate.Template template = new ExecuteJobTemplate.JobTemplate.Template();
        ExecuteJobTemplate.JobTemplate.Template.RawData rawData = new ExecuteJobTemplate.JobTemplate.Template.RawData();
        // The whole flow-sheet envelope element, not just its body, is stored as the raw template
        // content.
        rawData.setAny(jobFlowSheet);
        template.setRawData(rawData);
        executeJobTemplateJobTemplate.setJobTemplate(template);

        executeJobTemplate.setJobTemplate(executeJobTemplateJobTemplate);

        final SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The outgoing request carries no SOAP header element; only the body is populated.
        message.getSOAPHeader().detachNode();
        // Marshalling into the body node appends the ExecuteJobTemplate element as a child of the
        // body.
        marshaller.marshal(executeJobTemplate, message.getSOAPBody());
        return message;
    }
}
