// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._02.ssm.management.csv;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayMode")
public class DisplayMode {
  @XmlElement(name = "ToolBar")
  protected boolean toolBar;
  @XmlElement(name = "StatusBar")
  protected Boolean statusBar;
  @XmlElement(name = "SupportedViewModes")
  protected SupportedViewModes supportedViewModes;
  public boolean isToolBar() { return toolBar; }
  public void setToolBar(boolean value) { this.toolBar = value; }
  public Boolean getStatusBar() { return statusBar; }
  public void setStatusBar(Boolean value) { this.statusBar = value; }
  public SupportedViewModes getSupportedViewModes() { return supportedViewModes; }
  public void setSupportedViewModes(SupportedViewModes value) { this.supportedViewModes = value; }
}
