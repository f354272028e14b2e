// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import jakarta.xml.bind.JAXBElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessRequest")
public class ProcessRequest {
  @XmlElement(name = "Setup")
  protected Setup setup;
  @XmlElement(name = "DocumentProcess")
  protected DocumentProcess documentProcess;
  public Setup getSetup() { return setup; }
  public void setSetup(Setup value) { this.setup = value; }
  public DocumentProcess getDocumentProcess() { return documentProcess; }
  public void setDocumentProcess(DocumentProcess value) { this.documentProcess = value; }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class DocumentProcess {
    @XmlElementRefs({@XmlElementRef(name = "Acquire", namespace = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate", type = JAXBElement.class), @XmlElementRef(name = "Assign", namespace = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate", type = JAXBElement.class), @XmlElementRef(name = "Invoke", namespace = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate", type = JAXBElement.class)})
    protected List<JAXBElement<?>> sequenceOrConcurrenceOrOverlapped = new java.util.ArrayList<>();
    public List<JAXBElement<?>> getSequenceOrConcurrenceOrOverlapped() { return sequenceOrConcurrenceOrOverlapped; }
  }
}
