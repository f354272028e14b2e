// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Assign")
public class Assign {
  @XmlElements({@XmlElement(name = "Replace", type = Replace.class), @XmlElement(name = "Duplicate", type = Duplicate.class)})
  protected List<Duplicate> duplicate = new java.util.ArrayList<>();
  public List<Duplicate> getDuplicate() { return duplicate; }
}
