// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInfo")
public class JobInfo {
  @XmlElement(name = "JobID")
  protected String jobID;
  @XmlElement(name = "User")
  protected String user;
  @XmlElement(name = "StartTime")
  protected String startTime;
  @XmlElement(name = "CompleteTime")
  protected String completeTime;
  @XmlElement(name = "Status")
  protected String status;
  @XmlElement(name = "FaultReason")
  protected String faultReason;
  @XmlElements({@XmlElement(name = "DeviceJobInformation", type = DeviceJobInformation.class), @XmlElement(name = "AccountingInformation", type = AccountingInformation.class), @XmlElement(name = "PrintMediumInformation", type = PrintMediumInformation.class), @XmlElement(name = "NetDestinationInformation", type = NetDestinationInformation.class), @XmlElement(name = "ScanImageInformation", type = ScanImageInformation.class), @XmlElement(name = "PrintMediumDetailInformation", type = PrintMediumDetailInformation.class), @XmlElement(name = "ScanImageDetailInformation", type = ScanImageDetailInformation.class)})
  protected List<Object> deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations = new java.util.ArrayList<>();
  public String getJobID() { return jobID; }
  public void setJobID(String value) { this.jobID = value; }
  public String getUser() { return user; }
  public void setUser(String value) { this.user = value; }
  public String getStartTime() { return startTime; }
  public void setStartTime(String value) { this.startTime = value; }
  public String getCompleteTime() { return completeTime; }
  public void setCompleteTime(String value) { this.completeTime = value; }
  public String getStatus() { return status; }
  public void setStatus(String value) { this.status = value; }
  public String getFaultReason() { return faultReason; }
  public void setFaultReason(String value) { this.faultReason = value; }
  public List<Object> getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations() { return deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations; }
}
