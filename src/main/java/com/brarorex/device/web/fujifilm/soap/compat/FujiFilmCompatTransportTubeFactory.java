/*
 * Builds the client transport tube: the SOAP envelope XML codec for the binding's SOAP version is
 * wrapped in a FujiFilmCompatStreamSOAPCodec, that wrapper is handed to a
 * FujiFilmCompatSOAPBindingCodec, and the HTTP pipe sends through it.
 */
package com.brarorex.device.web.fujifilm.soap.compat;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.Codecs;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.transport.http.client.HttpTransportPipe;

/**
 * Creates a {@link com.sun.xml.ws.transport.http.client.HttpTransportPipe} that uses a
 * {@link FujiFilmCompatSOAPBindingCodec} wrapping a {@link FujiFilmCompatStreamSOAPCodec}.
 */
public class FujiFilmCompatTransportTubeFactory extends TransportTubeFactory {
    @Override
    public Tube doCreate(final ClientTubeAssemblerContext clientTubeAssemblerContext) {
        WSBinding binding = clientTubeAssemblerContext.getBinding();
        // The binding codec must receive this same instance, because it sets this instance's flags
        // before each content type lookup and encode.
        final FujiFilmCompatStreamSOAPCodec rootCodec = new FujiFilmCompatStreamSOAPCodec(Codecs.createSOAPEnvelopeXmlCodec(binding.getSOAPVersion()));
        return new HttpTransportPipe(new FujiFilmCompatSOAPBindingCodec(binding, rootCodec), binding);
    }
}
