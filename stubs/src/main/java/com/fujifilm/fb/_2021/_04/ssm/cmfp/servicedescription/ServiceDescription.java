// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.cmfp.servicedescription;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlRootElement(name = "ServiceDescription")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ServiceDescription {
  @XmlElement(name = "Description")
  protected List<Mlstring> descriptions = new java.util.ArrayList<>();
  @XmlElement(name = "IconLabel")
  protected List<Mlstring> iconLabels = new java.util.ArrayList<>();
  public List<Mlstring> getDescriptions() { return descriptions; }
  public List<Mlstring> getIconLabels() { return iconLabels; }
}
