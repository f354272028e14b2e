// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.xcp;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PluginInformation")
public class PluginInformation {
  @XmlElement(name = "Identifier")
  protected String identifier;
  @XmlElement(name = "Name")
  protected String name;
  @XmlElement(name = "Version")
  protected String version;
  @XmlElement(name = "Status")
  protected PluginStatusEnum status;
  @XmlElement(name = "FaultCode")
  protected String faultCode;
  @XmlElement(name = "NeedReboot")
  protected Boolean needReboot;
  public String getIdentifier() { return identifier; }
  public void setIdentifier(String value) { this.identifier = value; }
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public String getVersion() { return version; }
  public void setVersion(String value) { this.version = value; }
  public PluginStatusEnum getStatus() { return status; }
  public void setStatus(PluginStatusEnum value) { this.status = value; }
  public String getFaultCode() { return faultCode; }
  public void setFaultCode(String value) { this.faultCode = value; }
  public Boolean isNeedReboot() { return needReboot; }
  public void setNeedReboot(Boolean value) { this.needReboot = value; }
}
