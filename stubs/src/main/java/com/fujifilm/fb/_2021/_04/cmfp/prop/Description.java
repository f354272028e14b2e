// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.cmfp.prop;

import jakarta.xml.bind.annotation.*;

@XmlRootElement(name = "Description")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Description {
  @XmlElement(name = "Id")
  protected String id;
  @XmlElement(name = "Version")
  protected String version;
  @XmlElement(name = "Copyright")
  protected String copyright;
  public String getId() { return id; }
  public void setId(String value) { this.id = value; }
  public String getVersion() { return version; }
  public void setVersion(String value) { this.version = value; }
  public String getCopyright() { return copyright; }
  public void setCopyright(String value) { this.copyright = value; }
}
