/*
 * Stands in for the printer's side: the form in which the printer's home-screen service expects
 * the administrator password in the X-SOP-Authorization header. The printer's own encoding is not
 * in this project; this stand-in encodes the password as Base64 (UTF-8), and the stand-in printer
 * (com.brarorex.server.standin.ricoh) reads it back with decryptData.
 */
package com.brarorex.device.web.ricoh.installer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class RicohHeaderEncrypt {

    private RicohHeaderEncrypt() {
    }

    public static String encryptData(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** The printer's side: the password the header value carries. */
    public static String decryptData(String encrypted) {
        return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }
}
