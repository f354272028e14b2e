/*
 * Builds the request body that sends a scan application's job-receipt start-key state to the
 * device, combining the function version and session from the inherited AppReqHelper builders with
 * the given registration and state. The job type is always SCAN, whatever the caller passes.
 */
package com.brarorex.device.web.konica.helper;

import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetJobReceiptState;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.OpenApiMessageSpec;

import org.springframework.stereotype.Component;

@Component
public class AppReqExtSetJobReceiptStateHelper extends AppReqHelper {



     public TypeAppReqExtSetJobReceiptState createBody(Application application, String sessionId, ReqApplicationRegistration scanApplicationRegistration, OpenApiMessageSpec.StartKeyState startKeyState) {

        TypeAppReqExtSetJobReceiptState body = new TypeAppReqExtSetJobReceiptState();
        body.setFunctionVersion(createCmTypeFunctionVersion(application));
        body.setSession(createCmTypeSession(sessionId));
        body.setApplicationRegistration(scanApplicationRegistration);
        // Stores the state's wire value rather than the enum itself.
        body.setStartKeyState(startKeyState.getValue());
        body.setJobType(OpenApiMessageSpec.JobType.SCAN.value);

        return body;
    }
}
