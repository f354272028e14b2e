/*
 * Names of FujiFilm device screens, with a lookup that turns a string into a screen without
 * throwing on unknown names.
 */
package com.brarorex.device.web.fujifilm.resource;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FujiFilm device screen names.
 */
public enum FujiFilmScreen {
    home, allservice, copy, box, scantofolder, scanto, fax,
    privateprint, secureprint, authprint, nativemenu,
    webservice, webservice1, webservice2, webservice3, webservice4, webservice5, webservice6,
    webservice7, webservice8, webservice9, webservice10,
    cstm1, cstm2, cstm3, cstm4, cstm5, cstm6, cstm7, cstm8, cstm9, cstm10;

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmScreen.class);

    /**
     * Matches constant names exactly and case-sensitively, so Home fails; unknown names are logged
     * with their stack trace and give empty, while a null name makes valueOf throw
     * NullPointerException, which is not caught.
     */
    public static Optional<FujiFilmScreen> lookup(final String name) {
        try {
            return Optional.of(valueOf(name));
        } catch (IllegalArgumentException e) {
            logger.warn("Attempted to retrieve unknown screen '{}'", name, e);
            return Optional.empty();
        }
    }
}
