/**
 * Places every JAXB element of this package in the job template namespace, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/jobTemplate", elementFormDefault = XmlNsForm.QUALIFIED)
package com.brarorex.device.web.fujifilm.scan.jobtemplate;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
