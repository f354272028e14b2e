// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Request")
public class Request {
  @XmlAttribute(name = "messageType")
  protected String messageType;
  @XmlElement(name = "SOAPAction")
  protected String soapAction;
  @XmlElement(name = "AuthInfo")
  protected AuthInfo authInfo;
  @XmlElement(name = "Prototype")
  protected Prototype prototype;
  @XmlElement(name = "TimeoutValue")
  protected int timeoutValue;
  public String getMessageType() { return messageType; }
  public void setMessageType(String value) { this.messageType = value; }
  public String getSOAPAction() { return soapAction; }
  public void setSOAPAction(String value) { this.soapAction = value; }
  public AuthInfo getAuthInfo() { return authInfo; }
  public void setAuthInfo(AuthInfo value) { this.authInfo = value; }
  public Prototype getPrototype() { return prototype; }
  public void setPrototype(Prototype value) { this.prototype = value; }
  public int getTimeoutValue() { return timeoutValue; }
  public void setTimeoutValue(int value) { this.timeoutValue = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Prototype {
    @XmlElement(name = "Message")
    protected Message message;
    @XmlElement(name = "Attachment")
    protected Attachment attachment;
    public Message getMessage() { return message; }
    public void setMessage(Message value) { this.message = value; }
    public Attachment getAttachment() { return attachment; }
    public void setAttachment(Attachment value) { this.attachment = value; }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Message {
      @XmlAnyElement
      protected Element any;
      public Element getAny() { return any; }
      public void setAny(Element value) { this.any = value; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Attachment {
      @XmlAttribute(name = "transfer")
      protected boolean transfer;
      @XmlElement(name = "Regulation")
      protected String regulation;
      @XmlElement(name = "ContentTransferEncoding")
      protected String contentTransferEncoding;
      @XmlElement(name = "Serialization")
      protected Serialization serialization;
      public boolean isTransfer() { return transfer; }
      public void setTransfer(boolean value) { this.transfer = value; }
      public String getRegulation() { return regulation; }
      public void setRegulation(String value) { this.regulation = value; }
      public String getContentTransferEncoding() { return contentTransferEncoding; }
      public void setContentTransferEncoding(String value) { this.contentTransferEncoding = value; }
      public Serialization getSerialization() { return serialization; }
      public void setSerialization(Serialization value) { this.serialization = value; }
    }
  }
}
