/*
 * Builds a SOAP request that carries a job flow sheet envelope inside an ExecuteJobTemplate body.
 * The corrected color mode is computed once and passed to both the job template lookup and the
 * flow sheet builder, so the two agree. The resulting envelope is given a new prefix and nested as
 * raw data under the template. The whole structure is then marshalled with a shared JAXB context
 * into a new message whose header is removed.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.fujifilm.fb.JobTemplate;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.scan.jobtemplate.ExecuteJobTemplate;
import com.brarorex.device.web.scan.ScanJobSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FujiFilmExecuteJobTemplateMessageFactory")
@FujiFilm
public class ExecuteJobTemplateMessageFactory {

  private final JobFlowSheetMessageFactory jobFlowSheetMessageFactory;
  /**
   * Shared by all instances and built once at class load. JAXBContext is thread-safe but
   * Marshaller is not, so executeJobTemplateOf creates a new marshaller on each call.
   */
  private static JAXBContext context;
  static {
    try {
      context = JAXBContext.newInstance(ExecuteJobTemplate.class, JobTemplate.class);
    } catch (JAXBException e) {
      // If the context cannot be built, class initialisation fails and the component cannot be
      // created.
      throw new RuntimeException(e);
    }
  }
  private static final String JOB_TEMPLATE_SOAP_PREFIX = "soapEnvJt";

  @Autowired
  public ExecuteJobTemplateMessageFactory(JobFlowSheetMessageFactory jobFlowSheetMessageFactory) {
    this.jobFlowSheetMessageFactory = jobFlowSheetMessageFactory;
  }

  public SOAPMessage executeJobTemplateOf(long deviceId, String scanJobId, PaperSizeEnum maxPaperSize, ScanJobSettings settings) throws SOAPException, JAXBException, DatatypeConfigurationException {
    Marshaller marshaller = context.createMarshaller();
    ColorModeEnum correctedColorMode = JobFlowSheetMessageFactory.getCorrectedColorMode(settings.getColorMode(), settings.getFileType());
    JobTemplate jobTemplate = jobFlowSheetMessageFactory.jobTemplateOf(correctedColorMode);
    SOAPEnvelope jobFlowSheet = jobFlowSheetMessageFactory.jobFlowSheetMessageOf(deviceId, scanJobId, jobTemplate, settings.getFileType(), maxPaperSize, settings.getPaperSize(), settings.getOrientation(), settings.getDuplexMode(), correctedColorMode, settings.getDpi(), settings.isForceScanPrompt()).getSOAPPart().getEnvelope();
    // Gives the embedded envelope its own namespace prefix before it is nested inside another SOAP
    // body.
    jobFlowSheet.setPrefix(JOB_TEMPLATE_SOAP_PREFIX);

    ExecuteJobTemplate executeJobTemplate = new ExecuteJobTemplate();
    ExecuteJobTemplate.JobTemplate executeJobTemplateJobTemplate = new ExecuteJobTemplate.JobTemplate();
    ExecuteJobTemplate.JobTemplate.JobTemplateHeader jobTemplateHeader = new ExecuteJobTemplate.JobTemplate.JobTemplateHeader();
    jobTemplateHeader.setJobTemplate(jobTemplate);
    executeJobTemplateJobTemplate.setJobTemplateHeader(jobTemplateHeader);
    ExecuteJobTemplate.JobTemplate.Template template = new ExecuteJobTemplate.JobTemplate.Template();
    ExecuteJobTemplate.JobTemplate.Template.RawData rawData = new ExecuteJobTemplate.JobTemplate.Template.RawData();
    // The whole flow sheet envelope, not only its body, is carried as arbitrary XML content.
    rawData.setAny(jobFlowSheet);
    template.setRawData(rawData);
    executeJobTemplateJobTemplate.setJobTemplate(template);
    executeJobTemplate.setJobTemplate(executeJobTemplateJobTemplate);
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    // A new message comes with an empty header; detaching it leaves an envelope that holds only
    // the body.
    message.getSOAPHeader().detachNode();
    marshaller.marshal(executeJobTemplate, message.getSOAPBody());
    return message;
  }

}
