/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlRegistry;

/** Registry of the request and response types the printer exchanges with an application. */
@XmlRegistry
public class DevReqObjectFactory {
}
