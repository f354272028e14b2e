// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.joblog;

import jakarta.xml.bind.annotation.*;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobLogInfo")
public class JobLogInfo {
  @XmlElement(name = "NewestLogNumber")
  protected BigInteger newestLogNumber;
  @XmlElement(name = "OldestLogNumber")
  protected BigInteger oldestLogNumber;
  public BigInteger getNewestLogNumber() { return newestLogNumber; }
  public void setNewestLogNumber(BigInteger value) { this.newestLogNumber = value; }
  public BigInteger getOldestLogNumber() { return oldestLogNumber; }
  public void setOldestLogNumber(BigInteger value) { this.oldestLogNumber = value; }
}
