/*
 * Outbound JAX-WS handler that assigns Content-IDs to a message's attachments by position, taking
 * them in order from a list copied at construction. Inbound messages pass through untouched, and
 * returning false from handleFault stops further fault handling.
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

public final class AddAttachmentContentIdHandler implements SOAPHandler<SOAPMessageContext>
{
    /**
     * Copied at construction, so later changes to the caller's list do not affect this handler; on
     * this LinkedList, get(i) walks from the start on each call.
     */
    private final List<String> contentIds = Lists.newLinkedList();

    public AddAttachmentContentIdHandler(final List<String> contentIds)
    {
        this.contentIds.addAll(contentIds);
    }

    @Override
    public Set<QName> getHeaders()
    {
        return null;
    }

    @Override
    public boolean handleMessage(final SOAPMessageContext context)
    {
        final Boolean outboundProperty = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        if (Boolean.TRUE.equals(outboundProperty))
        {
            SOAPMessage message = context.getMessage();
            int i = 0;
            for (final Iterator<?> it = message.getAttachments(); it.hasNext();) {
                final AttachmentPart attachmentPart = (AttachmentPart)it.next();
                // Attachments beyond the list keep their existing Content-ID, and surplus IDs are
                // ignored; for example, three attachments with two IDs leave the third unchanged.
                if (i < contentIds.size()) {
                    final String contentId = contentIds.get(i);
                    attachmentPart.setContentId(contentId);
                }
                ++i;
            }
            try {
                message.saveChanges();
            } catch (SOAPException e) {
                // Returning false halts the handler chain for this message when the changes cannot
                // be saved.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext context)
    {
        return false;
    }

    @Override
    public void close(final MessageContext context)
    {
    }
}
