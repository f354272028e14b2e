/*
 * Callback that callService runs with the proxied port; it may return null and may throw
 * SetupException.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import com.brarorex.device.web.fujifilm.soap.SetupException;

import javax.annotation.Nullable;

public interface FujiFilmSoapServiceCall<ReturnType, PortType> {
    @Nullable ReturnType serviceCall(PortType portType) throws SetupException;
}
