// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
  private static final String NS = "http://www.fujifilm.com/fb/2021/03/ssm/management/job";
  public DeviceJobInformation createDeviceJobInformation() { return new DeviceJobInformation(); }
  public AccountingInformation createAccountingInformation() { return new AccountingInformation(); }
  public PrintMediumInformation createPrintMediumInformation() { return new PrintMediumInformation(); }
  public NetDestinationInformation createNetDestinationInformation() { return new NetDestinationInformation(); }
  public ScanImageInformation createScanImageInformation() { return new ScanImageInformation(); }
  public PrintMediumDetailInformation createPrintMediumDetailInformation() { return new PrintMediumDetailInformation(); }
  public ScanImageDetailInformation createScanImageDetailInformation() { return new ScanImageDetailInformation(); }
  public JobInfo createJobInfo() { return new JobInfo(); }
  @XmlElementDecl(namespace = NS, name = "JobID")
  public JAXBElement<String> createJobID(String value) { return new JAXBElement<>(new QName(NS, "JobID"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "JobType")
  public JAXBElement<String> createJobType(String value) { return new JAXBElement<>(new QName(NS, "JobType"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "JobDetailType")
  public JAXBElement<String> createJobDetailType(String value) { return new JAXBElement<>(new QName(NS, "JobDetailType"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Status")
  public JAXBElement<String> createStatus(String value) { return new JAXBElement<>(new QName(NS, "Status"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "StateReason")
  public JAXBElement<String> createStateReason(String value) { return new JAXBElement<>(new QName(NS, "StateReason"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "FaultCode")
  public JAXBElement<String> createFaultCode(String value) { return new JAXBElement<>(new QName(NS, "FaultCode"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "UserName")
  public JAXBElement<String> createUserName(String value) { return new JAXBElement<>(new QName(NS, "UserName"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "UserID")
  public JAXBElement<String> createUserID(String value) { return new JAXBElement<>(new QName(NS, "UserID"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "AccountID")
  public JAXBElement<String> createAccountID(String value) { return new JAXBElement<>(new QName(NS, "AccountID"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Sheets")
  public JAXBElement<String> createSheets(String value) { return new JAXBElement<>(new QName(NS, "Sheets"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Impressions")
  public JAXBElement<String> createImpressions(String value) { return new JAXBElement<>(new QName(NS, "Impressions"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Copies")
  public JAXBElement<String> createCopies(String value) { return new JAXBElement<>(new QName(NS, "Copies"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Protocol")
  public JAXBElement<String> createProtocol(String value) { return new JAXBElement<>(new QName(NS, "Protocol"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "DocumentFormat")
  public JAXBElement<String> createDocumentFormat(String value) { return new JAXBElement<>(new QName(NS, "DocumentFormat"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Destination")
  public JAXBElement<String> createDestination(String value) { return new JAXBElement<>(new QName(NS, "Destination"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "InhibitedCodeCancel")
  public JAXBElement<String> createInhibitedCodeCancel(String value) { return new JAXBElement<>(new QName(NS, "InhibitedCodeCancel"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "ColorMode")
  public JAXBElement<String> createColorMode(String value) { return new JAXBElement<>(new QName(NS, "ColorMode"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Size")
  public JAXBElement<String> createSize(String value) { return new JAXBElement<>(new QName(NS, "Size"), String.class, null, value); }
  @XmlElementDecl(namespace = NS, name = "Type")
  public JAXBElement<String> createType(String value) { return new JAXBElement<>(new QName(NS, "Type"), String.class, null, value); }
}
