/*
 * JAX-WS handler that attaches one binary file to outbound SOAP messages, optionally only to those
 * whose body's first child name ends with a given action. For each matching outbound message it
 * copies the message into SAAJ form and adds the bytes as an attachment part whose Content-ID
 * comes from the signed form. It then adds MIME headers to the SOAP part and installs the modified
 * copy back in the context. Inbound messages pass through untouched, and the configured send flag
 * is returned in every case.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.Preconditions;
import com.sun.istack.ByteArrayDataSource;
import com.sun.xml.ws.api.handler.MessageHandler;
import com.sun.xml.ws.api.handler.MessageHandlerContext;
import com.sun.xml.ws.message.saaj.SAAJMessage;

import jakarta.activation.DataHandler;
import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.handler.MessageContext;

import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KonicaSoapAttachmentHandler implements MessageHandler<MessageHandlerContext> {
    private static final Logger logger = LoggerFactory.getLogger(KonicaSoapAttachmentHandler.class);

    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String ATTACHMENT_CONTENT_TRANSFER_ENCODING = "binary";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_ID = "Content-ID";
    /**
     * Used as the data source MIME type of the attachment, not as a header name like the other
     * constants.
     */
    private static final String CONTENT_TYPE = "Application/octet-stream";
    private static final String MESSAGE_CONTENT_TRANSFER_ENCODING = "8bit";

    /**
     * The byte data for the attachment
     */
    private final byte[] _data;

    /**
     * The name of the attachment file
     */
    private final String _filename;

    /**
     * The signed form of the attachment content ID
     */
    private final String _signedForm;

    /**
     * Whether to continue processing the message
     */
    private final boolean _send;

    /**
     * The SOAP action to where this attachment should be added
     * or null to add the attachment to all the messages.
     */
    @Nullable
    private final String _soapAction;

    public KonicaSoapAttachmentHandler(final byte[] data, final String filename, final String signedForm, final boolean send, @Nullable final String soapAction) {
        // soapAction alone may be null; a null in any of these three fails here with
        // NullPointerException.
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(filename);
        Preconditions.checkNotNull(signedForm);

        _data = data;
        _filename = filename;
        _signedForm = signedForm;
        _send = send;
        _soapAction = soapAction;
    }

    @Override
    public void close(final MessageContext messageContext) {
    }

    @Override
    public boolean handleFault(final MessageHandlerContext messageContext) {
        return true;
    }

    @Override
    public boolean handleMessage(final MessageHandlerContext messageContext) {
        if(Boolean.TRUE.equals(messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            try {
                // Working on a copy leaves the context's message unchanged unless setMessage is
                // reached below.
                final SOAPMessage msg = messageContext.getMessage().copy().readAsSOAPMessage();

                if(isHandleMessage(msg)) {
                    // Strips a leading cid: if present, e.g. cid:part0001 becomes part0001; other
                    // values are used unchanged.
                    final String contentId = StringUtils.removeStart(_signedForm, "cid:");
                    // For filename scan.pdf and 2048 bytes this gives attachment;
                    // filename="scan.pdf"; size=2048.
                    final String contentDisposition = String.format("attachment; filename=\"%s\"; size=%d", _filename, _data.length);

                    final AttachmentPart attachment = msg.createAttachmentPart(createDataHandler());
                    attachment.addMimeHeader(CONTENT_TRANSFER_ENCODING, ATTACHMENT_CONTENT_TRANSFER_ENCODING);
                    attachment.setContentId(contentId);
                    attachment.addMimeHeader(CONTENT_DISPOSITION, contentDisposition);

                    msg.addAttachmentPart(attachment);

                    // the SOAP part gets its own Content-ID, derived from the attachment's one
                    msg.getSOAPPart().addMimeHeader(CONTENT_TRANSFER_ENCODING, MESSAGE_CONTENT_TRANSFER_ENCODING);
                    // String.replace changes every 0001, so part0001 gives part0000, while an ID
                    // without 0001 leaves both parts with the same Content-ID.
                    msg.getSOAPPart().addMimeHeader(CONTENT_ID, contentId.replace("0001", "0000"));

                    messageContext.setMessage(new SAAJMessage(msg));
                }
            } catch (final SOAPException e) {
                // On failure the message is left as it was and _send is still returned.
                logger.error("Failed to handle SOAP message while adding attachment", e);
            }
        }
        return _send;
    }

    private DataHandler createDataHandler() {
        return new DataHandler(new ByteArrayDataSource(_data, _data.length, CONTENT_TYPE));
    }

    private boolean isHandleMessage(final SOAPMessage msg) throws SOAPException {
        // A null action matches every message; otherwise the match ignores case and uses the
        // qualified node name, so ns:SendJob matches action SendJob.
        return _soapAction == null ||
                StringUtils.endsWithIgnoreCase(msg.getSOAPBody().getFirstChild().getNodeName(), _soapAction);
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }
}
