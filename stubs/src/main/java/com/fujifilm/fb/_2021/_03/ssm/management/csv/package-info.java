// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
@XmlSchema(namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.fujifilm.fb._2021._03.ssm.management.csv;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
