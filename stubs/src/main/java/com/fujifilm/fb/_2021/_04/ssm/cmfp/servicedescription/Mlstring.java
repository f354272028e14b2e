// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.cmfp.servicedescription;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mlstring")
public class Mlstring {
  @XmlValue
  protected String value;
  @XmlAttribute(name = "lang")
  protected String lang;
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public String getLang() { return lang; }
  public void setLang(String value) { this.lang = value; }
}
