// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import jakarta.xml.bind.JAXBElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrintMediumInformation")
public class PrintMediumInformation {
  @XmlElementRefs({@XmlElementRef(name = "Sheets", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "Impressions", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "Copies", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class)})
  protected List<JAXBElement<?>> sheetsAndImpressionsAndCopies = new java.util.ArrayList<>();
  public List<JAXBElement<?>> getSheetsAndImpressionsAndCopies() { return sheetsAndImpressionsAndCopies; }
}
