// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Duplicate")
public class Duplicate {
  @XmlElement(name = "Source")
  protected Source source;
  @XmlElement(name = "Destination")
  protected Destination destination;
  public Source getSource() { return source; }
  public void setSource(Source value) { this.source = value; }
  public Destination getDestination() { return destination; }
  public void setDestination(Destination value) { this.destination = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Source {
    @XmlAttribute(name = "xpath")
    protected String xpath;
    public String getXpath() { return xpath; }
    public void setXpath(String value) { this.xpath = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Destination {
    @XmlAttribute(name = "xpath")
    protected String xpath;
    public String getXpath() { return xpath; }
    public void setXpath(String value) { this.xpath = value; }
  }
}
