// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import java.math.BigInteger;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlRootElement(name = "JobTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class JobTemplate {
  @XmlAttribute(name = "version")
  protected String version;
  @XmlAttribute(name = "profile")
  protected Integer profile;
  @XmlElement(name = "Name")
  protected String name;
  @XmlElement(name = "Author")
  protected String author;
  @XmlElement(name = "Description")
  protected String description;
  @XmlElement(name = "CreatedBy")
  protected CreatedBy createdBy;
  @XmlElement(name = "CreationDateTime")
  protected XMLGregorianCalendar creationDateTime;
  @XmlElement(name = "ModificationDateTime")
  protected XMLGregorianCalendar modificationDateTime;
  @XmlElement(name = "TargetInterpreters")
  protected TargetInterpreters targetInterpreters;
  @XmlElement(name = "ExecutionHints")
  protected ExecutionHints executionHints;
  public String getVersion() { return version; }
  public void setVersion(String value) { this.version = value; }
  public Integer getProfile() { return profile; }
  public void setProfile(Integer value) { this.profile = value; }
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public String getAuthor() { return author; }
  public void setAuthor(String value) { this.author = value; }
  public String getDescription() { return description; }
  public void setDescription(String value) { this.description = value; }
  public CreatedBy getCreatedBy() { return createdBy; }
  public void setCreatedBy(CreatedBy value) { this.createdBy = value; }
  public XMLGregorianCalendar getCreationDateTime() { return creationDateTime; }
  public void setCreationDateTime(XMLGregorianCalendar value) { this.creationDateTime = value; }
  public XMLGregorianCalendar getModificationDateTime() { return modificationDateTime; }
  public void setModificationDateTime(XMLGregorianCalendar value) { this.modificationDateTime = value; }
  public TargetInterpreters getTargetInterpreters() { return targetInterpreters; }
  public void setTargetInterpreters(TargetInterpreters value) { this.targetInterpreters = value; }
  public ExecutionHints getExecutionHints() { return executionHints; }
  public void setExecutionHints(ExecutionHints value) { this.executionHints = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class CreatedBy {
    @XmlValue
    protected String value;
    @XmlAttribute(name = "identifier")
    protected BigInteger identifier;
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public BigInteger getIdentifier() { return identifier; }
    public void setIdentifier(BigInteger value) { this.identifier = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class TargetInterpreters {
    @XmlElement(name = "MachineOID")
    protected List<String> machineOID = new java.util.ArrayList<>();
    public List<String> getMachineOID() { return machineOID; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class ExecutionHints {
    @XmlElement(name = "Resources")
    protected Resources resources;
    public Resources getResources() { return resources; }
    public void setResources(Resources value) { this.resources = value; }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Resources {
      @XmlElement(name = "Resource")
      protected List<String> resource = new java.util.ArrayList<>();
      public List<String> getResource() { return resource; }
    }
  }
}
