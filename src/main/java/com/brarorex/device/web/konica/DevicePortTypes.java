/*
 * Combines the authentication and pull print service port interfaces into one type without adding
 * methods.
 */
package com.brarorex.device.web.konica;

import com.konicaminolta.service.extopenapi.AuthenticationServicePortTypes;
import com.konicaminolta.service.extopenapi.PullPrintServicePortTypes;

public interface DevicePortTypes
    extends AuthenticationServicePortTypes, PullPrintServicePortTypes {

  /* No additional methods required. */
}
