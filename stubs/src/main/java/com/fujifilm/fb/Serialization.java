// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Serialization")
public class Serialization {
  @XmlElement(name = "Compression")
  protected Compression compression;
  @XmlElement(name = "Format")
  protected Format format;
  public Compression getCompression() { return compression; }
  public void setCompression(Compression value) { this.compression = value; }
  public Format getFormat() { return format; }
  public void setFormat(Format value) { this.format = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Compression {
    @XmlValue
    protected SerializationCompression value;
    public SerializationCompression getValue() { return value; }
    public void setValue(SerializationCompression value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Format {
    @XmlAttribute(name = "linearize")
    protected String linearize;
    @XmlValue
    protected SerializationFormat value;
    public String getLinearize() { return linearize; }
    public void setLinearize(String value) { this.linearize = value; }
    public SerializationFormat getValue() { return value; }
    public void setValue(SerializationFormat value) { this.value = value; }
  }
}
