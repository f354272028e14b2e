package com.brarorex.device.web.hp.pro.exception;

import biz.papercut.pcng.util.ApplicationException;

/** Wrapper exception for OPS being unavailable. */
public class HpOpsUnavailableException extends ApplicationException {

    /**
     * Raised when the device reports an InternalError fault subcode during accessory verification.
     */
    private static final long serialVersionUID = -5990233112033680298L;
}
