// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._02.ssm.management.csv;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartTiming")
public class StartTiming {
  @XmlElement(name = "Timing")
  protected List<StartTimingEnum> timings = new java.util.ArrayList<>();
  public List<StartTimingEnum> getTimings() { return timings; }
}
