// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectGetRequest")
public class ObjectGetRequest {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlAttribute(name = "identifier")
  protected String identifier;
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public String getIdentifier() { return identifier; }
  public void setIdentifier(String value) { this.identifier = value; }
}
