// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Invoke")
public class Invoke {
  @XmlAttribute(name = "container")
  protected String container;
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "Profile")
  protected Profile profile;
  @XmlElement(name = "Request")
  protected Request request;
  @XmlElement(name = "Response")
  protected Response response;
  public String getContainer() { return container; }
  public void setContainer(String value) { this.container = value; }
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public Profile getProfile() { return profile; }
  public void setProfile(Profile value) { this.profile = value; }
  public Request getRequest() { return request; }
  public void setRequest(Request value) { this.request = value; }
  public Response getResponse() { return response; }
  public void setResponse(Response value) { this.response = value; }
}
