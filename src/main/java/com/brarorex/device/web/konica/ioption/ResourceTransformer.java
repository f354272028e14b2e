package com.brarorex.device.web.konica.ioption;

import javax.annotation.Nullable;

/**
 * Returns a transformed resource or the raw bytes.
 */
interface ResourceTransformer {
    /**
     * Returns bytes for the named file, either transformed or origBytes unchanged.
     */
    byte[] apply(String filename, @Nullable final String contentType,
                 byte[] origBytes, String logoPath, boolean useModernFonts);
}
