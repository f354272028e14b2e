package com.brarorex.device.web.fujixerox.soap.compat;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.encoding.SOAPBindingCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Introduces a FujiXerox variant of a SOAP binding codec.
 *
 */
class FujiXeroxCompatSOAPBindingCodec extends SOAPBindingCodec {

    private final FujiXeroxCompatStreamSOAPCodec streamSOAPCodec;
    private final WSBinding wsBinding;

    /**
     * Create a codec wrapping the given stream SOAP codec.
     * @param binding Logical model of a binding between web service clients and endpoint.
     * @param streamSOAPCodec SOAP codec implementation
     */
    public FujiXeroxCompatSOAPBindingCodec(WSBinding binding, FujiXeroxCompatStreamSOAPCodec streamSOAPCodec) {
        super(binding.getFeatures(), streamSOAPCodec);

        this.streamSOAPCodec = streamSOAPCodec;
        this.wsBinding = binding;
    }

    /**
     * Returns the static ContentType for the message.
     * @param packet Container for a SOAP message and addressing information
     * @return Content type based on current packet information
     */
    public ContentType getStaticContentType(Packet packet) {
        // The stream codec's header MIME flag is set from this packet before the superclass builds
        // the content type, so the returned type matches whether attachments are present.
        streamSOAPCodec.setMimeTypeForHeader(messageHasAttachments(packet));
        return super.getStaticContentType(packet);
    }

    /**
     * Create a copy of this codec.
     * @return A new instance of this codec
     */
    public SOAPBindingCodec copy()
    {
        // The copy gets its own copy of the stream codec, so MIME flags set on one codec do not
        // affect the other. The binding is shared.
        return new FujiXeroxCompatSOAPBindingCodec(wsBinding, (FujiXeroxCompatStreamSOAPCodec)streamSOAPCodec.copy());
    }

    /**
     * Encode a packet on the wire, setting the attachment MIME type first.
     * @param packet Container for a SOAP message and addressing information
     * @param out Output stream that represents messaging with the target web service
     * @return Content type of the encoded message
     * @throws IOException if unable to write to outputstream
     */
    public ContentType encode(Packet packet, OutputStream out) throws IOException
    {
        // This must run before super.encode, which writes the message using the stream codec's
        // current MIME setting.
        streamSOAPCodec.setMimeTypeForAttachment(messageHasAttachments(packet));
        return super.encode(packet, out);
    }

    /**
     * This is false for a message with an empty attachment set.
     */
    private static boolean messageHasAttachments(Packet packet){
        return !packet.getMessage().getAttachments().isEmpty();
    }
}
