// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.xcp;

import jakarta.xml.bind.annotation.*;

@XmlRootElement(name = "AddXCPPluginResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class AddXCPPluginResponse {
  @XmlElement(name = "Plugin")
  protected PluginInformation plugin;
  public PluginInformation getPlugin() { return plugin; }
  public void setPlugin(PluginInformation value) { this.plugin = value; }
}
