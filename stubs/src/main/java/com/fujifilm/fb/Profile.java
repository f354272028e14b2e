// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile")
public class Profile {
  @XmlElement(name = "Description")
  protected Description description;
  @XmlElement(name = "Target")
  protected String target;
  @XmlElement(name = "Type")
  protected String type;
  @XmlElement(name = "Schema")
  protected Schema schema;
  @XmlElement(name = "MethodName")
  protected String methodName;
  public Description getDescription() { return description; }
  public void setDescription(Description value) { this.description = value; }
  public String getTarget() { return target; }
  public void setTarget(String value) { this.target = value; }
  public String getType() { return type; }
  public void setType(String value) { this.type = value; }
  public Schema getSchema() { return schema; }
  public void setSchema(Schema value) { this.schema = value; }
  public String getMethodName() { return methodName; }
  public void setMethodName(String value) { this.methodName = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Description {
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
  public static class Schema {
    @XmlAttribute(name = "namespace")
    protected String namespace;
    @XmlAttribute(name = "location")
    protected String location;
    public String getNamespace() { return namespace; }
    public void setNamespace(String value) { this.namespace = value; }
    public String getLocation() { return location; }
    public void setLocation(String value) { this.location = value; }
  }
}
