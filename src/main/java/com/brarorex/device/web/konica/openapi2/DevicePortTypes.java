/*
 * Merges the authentication and pull-print port interfaces so that one type can serve both.
 */
package com.brarorex.device.web.konica.openapi2;

import com.konicaminolta.service.extopenapi.AuthenticationServicePortTypes;
import com.konicaminolta.service.extopenapi.PullPrintServicePortTypes;

public interface DevicePortTypes extends AuthenticationServicePortTypes,
        PullPrintServicePortTypes {
}
