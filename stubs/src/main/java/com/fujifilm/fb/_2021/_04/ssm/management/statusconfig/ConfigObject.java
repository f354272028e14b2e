// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigObject")
public class ConfigObject {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlAttribute(name = "identifier")
  protected String identifier;
  @XmlElement(name = "Attribute")
  protected List<Attribute> attributes = new java.util.ArrayList<>();
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public String getIdentifier() { return identifier; }
  public void setIdentifier(String value) { this.identifier = value; }
  public List<Attribute> getAttributes() { return attributes; }
}
