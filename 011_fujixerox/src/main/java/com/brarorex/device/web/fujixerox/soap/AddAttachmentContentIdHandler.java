/*
 * A JAX-WS SOAP handler that stamps MIME Content-IDs onto the attachments of outgoing messages, by
 * position. The IDs are fixed at construction, and the same list is reused for every message the
 * handler sees.
 */
package com.brarorex.device.web.fujixerox.soap;

import com.google.common.collect.Lists;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A SOAP Attachment parts modifier that adds MIME Content-IDs.
 *
 * <p>
 * On outbound messages, each attachment gets the Content-ID found at its
 * index in the user-specified list; attachments beyond the end of the list
 * are left unchanged. </p>
 *
 */
public final class AddAttachmentContentIdHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * A copy is taken, so later changes to the caller's list do not reach this handler.
     */
    private final List<String> contentIds = Lists.newLinkedList();

    public AddAttachmentContentIdHandler(List<String> contentIds) {
        this.contentIds.addAll(contentIds);
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Inbound messages, or a missing direction flag, fall through unchanged and return true.
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            SOAPMessage message = context.getMessage();
            int i = 0;

            @SuppressWarnings("unchecked")
            Iterator<AttachmentPart> it = message.getAttachments();
            while (it.hasNext()) {
                AttachmentPart attachmentPart = it.next();

                if (i < contentIds.size()) {
                    String contentId = contentIds.get(i);
                    attachmentPart.setContentId(contentId);
                }
                i++;
            }

            try {
                // This rebuilds the MIME headers so the new Content-IDs are written. On failure,
                // returning false stops the rest of the handler chain.
                message.saveChanges();
            } catch (SOAPException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Returning false halts further fault handling in the chain.
        return false;
    }

    @Override
    public void close(MessageContext context) {
    }
}
