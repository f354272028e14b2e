/*
 * Hook that turns one input stream into another, transformed stream.
 */
package com.brarorex.device.web.fujifilm.util;

import java.io.InputStream;

public interface StreamTransformer
{

    InputStream transform(InputStream inputStream);
    
}
