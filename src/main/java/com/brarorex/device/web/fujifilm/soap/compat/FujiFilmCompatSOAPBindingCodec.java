package com.brarorex.device.web.fujifilm.soap.compat;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.encoding.SOAPBindingCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SOAP binding codec that tells its {@link FujiFilmCompatStreamSOAPCodec} when to append extra attributes to the
 * MIME type it reports. The appended values end up in the Content-Type header of outbound requests and in the
 * MIME part header of the SOAP body when the message carries attachments (SwA).
 *
 * Please see {@link com.sun.xml.ws.encoding.SOAPBindingCodec}{@link com.sun.xml.ws.encoding.MimeCodec}
 * {@link com.sun.xml.ws.encoding.MimeMultipartParser} for an idea of appropriate MIME encoding for SwA
 */
public class FujiFilmCompatSOAPBindingCodec extends SOAPBindingCodec {

    private final FujiFilmCompatStreamSOAPCodec streamSOAPCodec;
    private final WSBinding wsBinding;

    public FujiFilmCompatSOAPBindingCodec(final WSBinding binding, final FujiFilmCompatStreamSOAPCodec streamSOAPCodec) {
        super(binding.getFeatures(), streamSOAPCodec);
        this.streamSOAPCodec = streamSOAPCodec;
        this.wsBinding = binding;
    }

    /**
     * Allow the {@link FujiFilmCompatStreamSOAPCodec#getMimeType()} to append the attributes to the MIME type header.
     *
     * @param packet the outgoing SOAP packet
     * @return the content type built by the superclass
     */
    @Override
    public ContentType getStaticContentType(final Packet packet) {
        // The flag is raised just before the superclass builds the content type, so the stream
        // codec's next getMimeType() call adds the start attribute. Each flag lasts for only one
        // getMimeType() call.
        streamSOAPCodec.setMimeTypeForHeader(messageHasAttachments(packet));
        return super.getStaticContentType(packet);
    }

    /**
     * Creates a new codec whose delegate stream soap codec is a copy of the {@link FujiFilmCompatStreamSOAPCodec},
     * since that object is handling the attribute wiring for the Content-Type header creation.
     */
    @Override
    public SOAPBindingCodec copy() {
        // The stream codec is copied as well, so each copy has its own one-shot flags. The cast
        // holds because the constructor only accepts a FujiFilmCompatStreamSOAPCodec.
        return new FujiFilmCompatSOAPBindingCodec(wsBinding, (FujiFilmCompatStreamSOAPCodec) streamSOAPCodec.copy());
    }

    /**
     * Here this is telling the {@link FujiFilmCompatStreamSOAPCodec#getMimeType()} to append additional attributes to
     * the MIME type for the MIME part subtype.
     */
    @Override
    public ContentType encode(final Packet packet, final OutputStream out) throws IOException {
        // This must run before super.encode(), because the SOAP part header is written during
        // encoding and reads the MIME type then.
        streamSOAPCodec.setMimeTypeForAttachment(messageHasAttachments(packet));
        return super.encode(packet, out);
    }

    /**
     * True when the message has at least one attachment. Neither flag is raised for a message
     * without attachments, so its MIME type stays as the delegate reports it.
     */
    private static boolean messageHasAttachments(final Packet packet) {
        return !packet.getMessage().getAttachments().isEmpty();
    }
}
