// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeInformation")
public class AttributeInformation {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlValue
  protected String value;
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
