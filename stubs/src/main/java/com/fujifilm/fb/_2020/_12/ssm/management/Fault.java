// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2020._12.ssm.management;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import javax.xml.namespace.QName;
import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault")
public class Fault {
  @XmlElement(name = "Code")
  protected QName code;
  @XmlElement(name = "Subcode")
  protected QName subcode;
  @XmlElement(name = "Identifier")
  protected String identifier;
  @XmlElement(name = "Detail")
  protected Detail detail;
  public QName getCode() { return code; }
  public void setCode(QName value) { this.code = value; }
  public QName getSubcode() { return subcode; }
  public void setSubcode(QName value) { this.subcode = value; }
  public String getIdentifier() { return identifier; }
  public void setIdentifier(String value) { this.identifier = value; }
  public Detail getDetail() { return detail; }
  public void setDetail(Detail value) { this.detail = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Detail {
    @XmlAnyElement
    protected List<Element> anies = new java.util.ArrayList<>();
    public List<Element> getAnies() { return anies; }
  }
}
