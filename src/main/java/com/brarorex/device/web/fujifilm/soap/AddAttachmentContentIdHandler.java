/*
 * Sets content ids on the attachments of each outbound SOAP message, in list order, and lets
 * inbound messages pass unchanged. The id list is copied once at construction and reused for every
 * message.
 */
package com.brarorex.device.web.fujifilm.soap;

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
 * Sets the content ids of the attachments of outgoing SOAP messages, in order.
 *
 */
public final class AddAttachmentContentIdHandler implements SOAPHandler<SOAPMessageContext>
{

  private final List<String> contentIds = Lists.newLinkedList();

  public AddAttachmentContentIdHandler(final List<String> contentIds)
  {

    // The ids are copied into this handler's own list, so later changes to the caller's list do
    // not reach it.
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

    // Message going out
    if (Boolean.TRUE.equals(context.get("jakarta.xml.ws.handler.message.outbound")))
    {
      SOAPMessage message = context.getMessage();
      // The index pairs each attachment with the id at the same position. With three attachments
      // and two ids, the third attachment keeps whatever id it already had.
      int i = 0;

      for (Iterator<?> it = message.getAttachments(); it.hasNext(); )
      {
        AttachmentPart attachmentPart = (AttachmentPart) it.next();

        if (i < contentIds.size())
        {
          String contentId = contentIds.get(i);

          attachmentPart.setContentId(contentId);
        }

        i++;
      }

      try
      {
        // Makes the message apply the new ids. If this fails, returning false stops handler
        // processing of the message.
        message.saveChanges();
      }
      catch (SOAPException e)
      {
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
  public void close(MessageContext context)
  {

  }
}
