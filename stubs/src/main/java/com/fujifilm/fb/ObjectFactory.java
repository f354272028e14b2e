// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
  private static final String NS = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate";
  public JobTemplate createJobTemplate() { return new JobTemplate(); }
  public JobTemplate.CreatedBy createJobTemplateCreatedBy() { return new JobTemplate.CreatedBy(); }
  public JobTemplate.TargetInterpreters createJobTemplateTargetInterpreters() { return new JobTemplate.TargetInterpreters(); }
  public JobTemplate.ExecutionHints createJobTemplateExecutionHints() { return new JobTemplate.ExecutionHints(); }
  public JobTemplate.ExecutionHints.Resources createJobTemplateExecutionHintsResources() { return new JobTemplate.ExecutionHints.Resources(); }
  public ProcessRequest createProcessRequest() { return new ProcessRequest(); }
  public ProcessRequest.DocumentProcess createProcessRequestDocumentProcess() { return new ProcessRequest.DocumentProcess(); }
  public Assign createAssign() { return new Assign(); }
  public Replace createReplace() { return new Replace(); }
  public Duplicate.Source createDuplicateSource() { return new Duplicate.Source(); }
  public Duplicate.Destination createDuplicateDestination() { return new Duplicate.Destination(); }
  public Invoke createInvoke() { return new Invoke(); }
  public Profile createProfile() { return new Profile(); }
  public Profile.Description createProfileDescription() { return new Profile.Description(); }
  public Profile.Schema createProfileSchema() { return new Profile.Schema(); }
  public Request createRequest() { return new Request(); }
  public AuthInfo createAuthInfo() { return new AuthInfo(); }
  public Request.Prototype createRequestPrototype() { return new Request.Prototype(); }
  public Request.Prototype.Message createRequestPrototypeMessage() { return new Request.Prototype.Message(); }
  public Request.Prototype.Attachment createRequestPrototypeAttachment() { return new Request.Prototype.Attachment(); }
  public Response createResponse() { return new Response(); }
  public Serialization createSerialization() { return new Serialization(); }
  public Serialization.Compression createSerializationCompression() { return new Serialization.Compression(); }
  public Serialization.Format createSerializationFormat() { return new Serialization.Format(); }
  public Acquire createAcquire() { return new Acquire(); }
  public ScannerTypeI createScannerTypeI() { return new ScannerTypeI(); }
  public ScannerTypeI.InputMediumSize createScannerTypeIInputMediumSize() { return new ScannerTypeI.InputMediumSize(); }
  public ScannerTypeI.HeadPosition createScannerTypeIHeadPosition() { return new ScannerTypeI.HeadPosition(); }
  public ScannerTypeI.Duplex createScannerTypeIDuplex() { return new ScannerTypeI.Duplex(); }
  public ScannerTypeI.ImageMode createScannerTypeIImageMode() { return new ScannerTypeI.ImageMode(); }
  public ScannerTypeI.ColorMode createScannerTypeIColorMode() { return new ScannerTypeI.ColorMode(); }
  public ScannerTypeI.Resolution createScannerTypeIResolution() { return new ScannerTypeI.Resolution(); }
  public ScannerTypeI.OutputMediumSize createScannerTypeIOutputMediumSize() { return new ScannerTypeI.OutputMediumSize(); }
  public ScannerTypeI.Magnification createScannerTypeIMagnification() { return new ScannerTypeI.Magnification(); }
  public ScannerTypeI.Compression createScannerTypeICompression() { return new ScannerTypeI.Compression(); }
  public ScannerTypeI.EnableNextOriginal createScannerTypeIEnableNextOriginal() { return new ScannerTypeI.EnableNextOriginal(); }
  public Setup createSetup() { return new Setup(); }
  public Setup.ExceptionHandler createSetupExceptionHandler() { return new Setup.ExceptionHandler(); }
  public CatchAll createCatchAll() { return new CatchAll(); }
  @XmlElementDecl(namespace = NS, name = "ProcessRequest")
  public JAXBElement<ProcessRequest> createProcessRequest(ProcessRequest value) { return new JAXBElement<>(new QName(NS, "ProcessRequest"), ProcessRequest.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Acquire", scope = ProcessRequest.DocumentProcess.class)
  public JAXBElement<Acquire> createDocumentProcessAcquire(Acquire value) { return new JAXBElement<>(new QName(NS, "Acquire"), Acquire.class, ProcessRequest.DocumentProcess.class, value); }
  @XmlElementDecl(namespace = NS, name = "Assign")
  public JAXBElement<Assign> createAssign(Assign value) { return new JAXBElement<>(new QName(NS, "Assign"), Assign.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Invoke")
  public JAXBElement<Invoke> createInvoke(Invoke value) { return new JAXBElement<>(new QName(NS, "Invoke"), Invoke.class, null, value); }
}
