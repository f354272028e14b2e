// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job;

import jakarta.xml.bind.annotation.*;
import java.util.List;
import jakarta.xml.bind.JAXBElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceJobInformation")
public class DeviceJobInformation {
  @XmlElementRefs({@XmlElementRef(name = "JobID", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "JobType", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "JobDetailType", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "Status", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "StateReason", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class), @XmlElementRef(name = "FaultCode", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job", type = JAXBElement.class)})
  protected List<JAXBElement<?>> jobIDsAndJobTypesAndJobDetailTypes = new java.util.ArrayList<>();
  public List<JAXBElement<?>> getJobIDsAndJobTypesAndJobDetailTypes() { return jobIDsAndJobTypesAndJobDetailTypes; }
}
