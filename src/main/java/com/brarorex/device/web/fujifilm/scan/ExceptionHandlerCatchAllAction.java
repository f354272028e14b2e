package com.brarorex.device.web.fujifilm.scan;

/**
 * What to do with the rest of the job flow sheets on an error
 */
public enum ExceptionHandlerCatchAllAction {

    /**
     * Continue the next commands.
     */
    ContinueProcess,
    /**
     * Abort the rest of the commands.
     */
    AbortProcess;

    /**
     * The constant name is the emitted value, so renaming a constant changes the output.
     */
    public String value() {
        return name();
    }
}
