/**
 * Binds every JAXB-mapped type in this package to the job template XML namespace, with elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/jobTemplate", elementFormDefault = XmlNsForm.QUALIFIED)
package com.brarorex.device.web.fujifilm.scan.jobtemplate;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
