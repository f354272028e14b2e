// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import jakarta.xml.bind.JAXBElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountingInformation")
public class AccountingInformation {
  @XmlElementRefs({@XmlElementRef(name = "UserName", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "UserID", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "AccountID", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class)})
  protected List<JAXBElement<String>> userNamesAndUserIDsAndAccountIDs = new java.util.ArrayList<>();
  public List<JAXBElement<String>> getUserNamesAndUserIDsAndAccountIDs() { return userNamesAndUserIDsAndAccountIDs; }
}
