// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Setup")
public class Setup {
  @XmlElement(name = "ExceptionHandler")
  protected ExceptionHandler exceptionHandler;
  public ExceptionHandler getExceptionHandler() { return exceptionHandler; }
  public void setExceptionHandler(ExceptionHandler value) { this.exceptionHandler = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class ExceptionHandler {
    @XmlElement(name = "CatchAll")
    protected CatchAll catchAll;
    public CatchAll getCatchAll() { return catchAll; }
    public void setCatchAll(CatchAll value) { this.catchAll = value; }
  }
}
