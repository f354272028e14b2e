// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScannerTypeI")
public class ScannerTypeI {
  @XmlElement(name = "InputMediumSize")
  protected InputMediumSize inputMediumSize;
  @XmlElement(name = "HeadPosition")
  protected HeadPosition headPosition;
  @XmlElement(name = "Duplex")
  protected Duplex duplex;
  @XmlElement(name = "ImageMode")
  protected ImageMode imageMode;
  @XmlElement(name = "ColorMode")
  protected ColorMode colorMode;
  @XmlElement(name = "Resolution")
  protected Resolution resolution;
  @XmlElement(name = "OutputMediumSize")
  protected OutputMediumSize outputMediumSize;
  @XmlElement(name = "Magnification")
  protected Magnification magnification;
  @XmlElement(name = "Compression")
  protected Compression compression;
  @XmlElement(name = "EnableNextOriginal")
  protected EnableNextOriginal enableNextOriginal;
  public InputMediumSize getInputMediumSize() { return inputMediumSize; }
  public void setInputMediumSize(InputMediumSize value) { this.inputMediumSize = value; }
  public HeadPosition getHeadPosition() { return headPosition; }
  public void setHeadPosition(HeadPosition value) { this.headPosition = value; }
  public Duplex getDuplex() { return duplex; }
  public void setDuplex(Duplex value) { this.duplex = value; }
  public ImageMode getImageMode() { return imageMode; }
  public void setImageMode(ImageMode value) { this.imageMode = value; }
  public ColorMode getColorMode() { return colorMode; }
  public void setColorMode(ColorMode value) { this.colorMode = value; }
  public Resolution getResolution() { return resolution; }
  public void setResolution(Resolution value) { this.resolution = value; }
  public OutputMediumSize getOutputMediumSize() { return outputMediumSize; }
  public void setOutputMediumSize(OutputMediumSize value) { this.outputMediumSize = value; }
  public Magnification getMagnification() { return magnification; }
  public void setMagnification(Magnification value) { this.magnification = value; }
  public Compression getCompression() { return compression; }
  public void setCompression(Compression value) { this.compression = value; }
  public EnableNextOriginal getEnableNextOriginal() { return enableNextOriginal; }
  public void setEnableNextOriginal(EnableNextOriginal value) { this.enableNextOriginal = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class InputMediumSize {
    @XmlElement(name = "StandardMediumSize")
    protected String standardMediumSize;
    public String getStandardMediumSize() { return standardMediumSize; }
    public void setStandardMediumSize(String value) { this.standardMediumSize = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class HeadPosition {
    @XmlValue
    protected com.fujifilm.fb.HeadPosition value;
    public com.fujifilm.fb.HeadPosition getValue() { return value; }
    public void setValue(com.fujifilm.fb.HeadPosition value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Duplex {
    @XmlValue
    protected com.fujifilm.fb.Duplex value;
    public com.fujifilm.fb.Duplex getValue() { return value; }
    public void setValue(com.fujifilm.fb.Duplex value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class ImageMode {
    @XmlValue
    protected com.fujifilm.fb.ImageMode value;
    public com.fujifilm.fb.ImageMode getValue() { return value; }
    public void setValue(com.fujifilm.fb.ImageMode value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class ColorMode {
    @XmlValue
    protected com.fujifilm.fb.ColorMode value;
    public com.fujifilm.fb.ColorMode getValue() { return value; }
    public void setValue(com.fujifilm.fb.ColorMode value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Resolution {
    @XmlValue
    protected String value;
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class OutputMediumSize {
    @XmlElement(name = "StandardMediumSize")
    protected List<String> standardMediumSize = new java.util.ArrayList<>();
    public List<String> getStandardMediumSize() { return standardMediumSize; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Magnification {
    @XmlElement(name = "Isotropic")
    protected List<String> isotropic = new java.util.ArrayList<>();
    public List<String> getIsotropic() { return isotropic; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Compression {
    @XmlElement(name = "Bilevel")
    protected String bilevel;
    @XmlElement(name = "Multilevel")
    protected String multilevel;
    @XmlElement(name = "LossyLevel")
    protected String lossyLevel;
    public String getBilevel() { return bilevel; }
    public void setBilevel(String value) { this.bilevel = value; }
    public String getMultilevel() { return multilevel; }
    public void setMultilevel(String value) { this.multilevel = value; }
    public String getLossyLevel() { return lossyLevel; }
    public void setLossyLevel(String value) { this.lossyLevel = value; }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class EnableNextOriginal {
    @XmlValue
    protected boolean value;
    public boolean isValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
  }
}
