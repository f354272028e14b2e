package com.brarorex.device.web.konica;

import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.Fault;

/**
 * A single call against the device client service port that yields a {@link CmTypeResult}.
 */
@FunctionalInterface
public interface ClientCall {

    /**
     * The only checked exception allowed is the device Fault, so a port method wrapped in a lambda
     * fits directly.
     */
    CmTypeResult run(ClientServicePortTypes port) throws Fault;
}
