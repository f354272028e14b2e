// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.aip.library.linkageservice;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkageParameter")
public class LinkageParameter {
  @XmlElement(name = "JobFlowID")
  protected String jobFlowID;
  @XmlElement(name = "UserString")
  protected String userString;
  @XmlElement(name = "ColorMode")
  protected String colorMode;
  @XmlElement(name = "Duplex")
  protected String duplex;
  @XmlElement(name = "ImageCount")
  protected int imageCount;
  @XmlElement(name = "InputMediumSize")
  protected String inputMediumSize;
  @XmlElement(name = "OutputMediumSize")
  protected String outputMediumSize;
  @XmlElement(name = "FileFormat")
  protected String fileFormat;
  @XmlElement(name = "FtpUrl")
  protected String ftpUrl;
  @XmlElement(name = "FtpPhysicalPath")
  protected String ftpPhysicalPath;
  @XmlElement(name = "FolderName")
  protected String folderName;
  @XmlElement(name = "DocumentName")
  protected String documentName;
  public String getJobFlowID() { return jobFlowID; }
  public void setJobFlowID(String value) { this.jobFlowID = value; }
  public String getUserString() { return userString; }
  public void setUserString(String value) { this.userString = value; }
  public String getColorMode() { return colorMode; }
  public void setColorMode(String value) { this.colorMode = value; }
  public String getDuplex() { return duplex; }
  public void setDuplex(String value) { this.duplex = value; }
  public int getImageCount() { return imageCount; }
  public void setImageCount(int value) { this.imageCount = value; }
  public String getInputMediumSize() { return inputMediumSize; }
  public void setInputMediumSize(String value) { this.inputMediumSize = value; }
  public String getOutputMediumSize() { return outputMediumSize; }
  public void setOutputMediumSize(String value) { this.outputMediumSize = value; }
  public String getFileFormat() { return fileFormat; }
  public void setFileFormat(String value) { this.fileFormat = value; }
  public String getFtpUrl() { return ftpUrl; }
  public void setFtpUrl(String value) { this.ftpUrl = value; }
  public String getFtpPhysicalPath() { return ftpPhysicalPath; }
  public void setFtpPhysicalPath(String value) { this.ftpPhysicalPath = value; }
  public String getFolderName() { return folderName; }
  public void setFolderName(String value) { this.folderName = value; }
  public String getDocumentName() { return documentName; }
  public void setDocumentName(String value) { this.documentName = value; }
}
