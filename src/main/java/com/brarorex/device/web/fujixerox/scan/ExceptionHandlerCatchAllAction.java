/*
 * Names the two catch-all actions; value() returns the constant name unchanged.
 */
package com.brarorex.device.web.fujixerox.scan;

public enum ExceptionHandlerCatchAllAction
{
    ContinueProcess,
    AbortProcess;

    public String value() {
        return name();
    }
}
