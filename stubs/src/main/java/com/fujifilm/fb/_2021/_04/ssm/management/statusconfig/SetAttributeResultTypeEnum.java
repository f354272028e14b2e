// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum SetAttributeResultTypeEnum {
  SUCCESS, NEED_REBOOT;
}
