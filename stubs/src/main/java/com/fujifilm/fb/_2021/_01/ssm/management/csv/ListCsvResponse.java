// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlRootElement(name = "ListCsvResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ListCsvResponse {
  @XmlElement(name = "Context")
  protected String context;
  @XmlElement(name = "Fault")
  protected com.fujifilm.fb._2020._12.ssm.management.Fault fault;
  @XmlElement(name = "Service")
  protected List<Service> service = new java.util.ArrayList<>();
  public String getContext() { return context; }
  public void setContext(String value) { this.context = value; }
  public com.fujifilm.fb._2020._12.ssm.management.Fault getFault() { return fault; }
  public void setFault(com.fujifilm.fb._2020._12.ssm.management.Fault value) { this.fault = value; }
  public List<Service> getService() { return service; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Service {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "VendorName")
    protected String vendorName;
    @XmlElement(name = "Index")
    protected String index;
    @XmlElement(name = "StartTiming")
    protected com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming startTiming;
    @XmlElement(name = "URL")
    protected String url;
    @XmlElement(name = "DescriptionUrl")
    protected String descriptionUrl;
    @XmlElement(name = "PropDescription")
    protected com.fujifilm.fb._2021._04.cmfp.prop.Description propDescription;
    public String getName() { return name; }
    public void setName(String value) { this.name = value; }
    public String getDescription() { return description; }
    public void setDescription(String value) { this.description = value; }
    public String getVendorName() { return vendorName; }
    public void setVendorName(String value) { this.vendorName = value; }
    public String getIndex() { return index; }
    public void setIndex(String value) { this.index = value; }
    public com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming getStartTiming() { return startTiming; }
    public void setStartTiming(com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming value) { this.startTiming = value; }
    public String getURL() { return url; }
    public void setURL(String value) { this.url = value; }
    public String getDescriptionUrl() { return descriptionUrl; }
    public void setDescriptionUrl(String value) { this.descriptionUrl = value; }
    public com.fujifilm.fb._2021._04.cmfp.prop.Description getPropDescription() { return propDescription; }
    public void setPropDescription(com.fujifilm.fb._2021._04.cmfp.prop.Description value) { this.propDescription = value; }
  }
}
