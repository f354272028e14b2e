// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv;

import jakarta.xml.bind.annotation.*;

@XmlRootElement(name = "StoreCsvFiles")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class StoreCsvFiles {
  @XmlElement(name = "FolderName")
  protected String folderName;
  @XmlElement(name = "Override")
  protected boolean override;
  @XmlElement(name = "File")
  protected File file;
  public String getFolderName() { return folderName; }
  public void setFolderName(String value) { this.folderName = value; }
  public boolean isOverride() { return override; }
  public void setOverride(boolean value) { this.override = value; }
  public File getFile() { return file; }
  public void setFile(File value) { this.file = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class File {
    @XmlAttribute(name = "href")
    protected String href;
    public String getHref() { return href; }
    public void setHref(String value) { this.href = value; }
  }
}
