// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlRootElement(name = "ListCsvFolderResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ListCsvFolderResponse {
  @XmlElement(name = "Context")
  protected String context;
  @XmlElement(name = "Fault")
  protected com.fujifilm.fb._2020._12.ssm.management.Fault fault;
  @XmlElement(name = "Folder")
  protected List<Folder> folder = new java.util.ArrayList<>();
  public String getContext() { return context; }
  public void setContext(String value) { this.context = value; }
  public com.fujifilm.fb._2020._12.ssm.management.Fault getFault() { return fault; }
  public void setFault(com.fujifilm.fb._2020._12.ssm.management.Fault value) { this.fault = value; }
  public List<Folder> getFolder() { return folder; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Folder {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "State")
    protected String state;
    public String getName() { return name; }
    public void setName(String value) { this.name = value; }
    public String getState() { return state; }
    public void setState(String value) { this.state = value; }
  }
}
