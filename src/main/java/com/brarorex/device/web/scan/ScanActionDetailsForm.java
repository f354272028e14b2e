/*
 * Serializable form state: named string fields plus a more-pages prompt flag, false by default.
 */
package com.brarorex.device.web.scan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ScanActionDetailsForm implements Serializable {
  private static final long serialVersionUID = 7352605269577724911L;

  private final Map<String, String> fields;
  private boolean promptForMorePages;

  public ScanActionDetailsForm() {
    this(new HashMap<>());
  }

  /**
   * Stores the caller's map itself, shared with getFields; it must be serializable for the form to
   * be.
   */
  public ScanActionDetailsForm(Map<String, String> fields) {
    this.fields = fields;
  }

  public Map<String, String> getFields() {
    return fields;
  }

  public boolean isPromptForMorePages() {
    return promptForMorePages;
  }

  public void setPromptForMorePages(boolean promptForMorePages) {
    this.promptForMorePages = promptForMorePages;
  }
}
