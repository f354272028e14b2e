/*
 * Passes every decode, encode, static content type and copy call straight to the wrapped
 * StreamSOAPCodec and changes only the MIME type it reports. FujiFilmCompatSOAPBindingCodec sets
 * one of two flags just before it asks for a static content type or encodes a message, and the
 * next getMimeType call reads the flag, appends the matching suffix and clears it. The flags are
 * plain per-instance fields with no synchronization, and copies start with both cleared.
 */
package com.brarorex.device.web.fujifilm.soap.compat;

import com.sun.xml.ws.api.message.AttachmentSet;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.Codec;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.api.pipe.StreamSOAPCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.xml.stream.XMLStreamReader;

/**
 * Wraps a {@link StreamSOAPCodec} and appends Fujifilm-specific attributes to the MIME type reported by the
 * delegate, used for the Multipart/Related Content-Type header and the SOAP part header.
 */
public class FujiFilmCompatStreamSOAPCodec implements StreamSOAPCodec {

    static final String SOAP_PART_ID = "<soap-message>";
    /**
     * Starts by closing a quoted value and ends on an open quote, so it only forms a well-formed
     * start parameter where the surrounding text supplies the matching quotes.
     */
    static final String CONTENT_TYPE_START = "\"; start=\"" + SOAP_PART_ID;
    /**
     * The CRLF ends the current header line, so when this MIME type is written as the SOAP part
     * header it also emits a Content-Id header carrying the same id as SOAP_PART_ID.
     */
    static final String MIME_TYPE_SUFFIX = "; charset=UTF-8" + "\r\n" + "Content-Id: <soap-message>";

    private final StreamSOAPCodec delegate;
    private boolean mimeTypeForHeader;
    private boolean mimeTypeForAttachment;

    FujiFilmCompatStreamSOAPCodec(final StreamSOAPCodec delegate) {
        this.delegate = delegate;
    }

    @Override
    public Message decode(final XMLStreamReader xmlStreamReader) {
        return delegate.decode(xmlStreamReader);
    }

    @Override
    public Message decode(final XMLStreamReader xmlStreamReader, final AttachmentSet attachmentSet) {
        return delegate.decode(xmlStreamReader, attachmentSet);
    }

    /**
     * If both flags are set, only the header suffix is appended and the header flag is cleared, so
     * the attachment flag still applies to the following call; with neither set, the delegate's
     * type is returned unchanged.
     */
    @Override
    public String getMimeType() {
        String mimeType = this.delegate.getMimeType();
        // each flag only affects the next call
        if (mimeTypeForHeader) {
            mimeTypeForHeader = false;
            mimeType += CONTENT_TYPE_START;
        } else if (mimeTypeForAttachment) {
            mimeTypeForAttachment = false;
            mimeType += MIME_TYPE_SUFFIX;
        }
        return mimeType;
    }

    @Override
    public ContentType getStaticContentType(final Packet packet) {
        return delegate.getStaticContentType(packet);
    }

    @Override
    public ContentType encode(final Packet packet, final OutputStream outputStream) throws IOException {
        return delegate.encode(packet, outputStream);
    }

    @Override
    public ContentType encode(final Packet packet, final WritableByteChannel writableByteChannel) {
        return delegate.encode(packet, writableByteChannel);
    }

    /**
     * The new wrapper gets a copy of the delegate but none of the pending flags.
     */
    @Override
    public Codec copy() {
        return new FujiFilmCompatStreamSOAPCodec((StreamSOAPCodec) delegate.copy());
    }

    @Override
    public void decode(final InputStream inputStream, final String s, final Packet packet) throws IOException {
        delegate.decode(inputStream, s, packet);
    }

    @Override
    public void decode(final ReadableByteChannel readableByteChannel, final String s, final Packet packet) {
        delegate.decode(readableByteChannel, s, packet);
    }

    public void setMimeTypeForHeader(final boolean mimeTypeForHeader) {
        this.mimeTypeForHeader = mimeTypeForHeader;
    }

    public void setMimeTypeForAttachment(final boolean mimeTypeForAttachment) {
        this.mimeTypeForAttachment = mimeTypeForAttachment;
    }
}
