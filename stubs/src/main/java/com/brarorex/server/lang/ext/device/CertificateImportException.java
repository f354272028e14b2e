/* Stands in for the host application server: a server certificate could not be put on a device. */
package com.brarorex.server.lang.ext.device;

public class CertificateImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateImportException(String message) {
        super(message);
    }
}
