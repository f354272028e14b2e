// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._02.ssm.management.csv;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SupportedViewModes")
public class SupportedViewModes {
  @XmlElement(name = "Mode")
  protected List<Mode> modes = new java.util.ArrayList<>();
  public List<Mode> getModes() { return modes; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Mode {
    @XmlElement(name = "Size")
    protected ViewModeSizeEnum size;
    @XmlElement(name = "Generation")
    protected int generation;
    public ViewModeSizeEnum getSize() { return size; }
    public void setSize(ViewModeSizeEnum value) { this.size = value; }
    public int getGeneration() { return generation; }
    public void setGeneration(int value) { this.generation = value; }
  }
}
