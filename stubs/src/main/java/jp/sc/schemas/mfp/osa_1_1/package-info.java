/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): the XML namespace of
 * its beans.
 */
@XmlSchema(namespace = "urn:schemas-sc-jp:mfp:osa-1-1", elementFormDefault = XmlNsForm.QUALIFIED)
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
