/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.header.extopenapi;

import jakarta.xml.bind.annotation.XmlRegistry;

/** Registry of the SOAP header types. */
@XmlRegistry
public class DevReqObjectFactory {
}
