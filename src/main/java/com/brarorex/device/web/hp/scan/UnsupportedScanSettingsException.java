/*
 * Checked exception for unsupported scan settings, carrying a separate message key next to the
 * plain message.
 */
package com.brarorex.device.web.hp.scan;

public class UnsupportedScanSettingsException extends Exception {
   private static final long serialVersionUID = 7848842024633371216L;

   private final String messageKey;

   UnsupportedScanSettingsException(final String message, final String messageKey) {
      super(message);
      this.messageKey = messageKey;
   }

   String getMessageKey() {
      return this.messageKey;
   }
}
