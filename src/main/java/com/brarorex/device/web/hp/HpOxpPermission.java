/*
 * Static holder for HP OXPd permission data and never instantiated. It keeps the display names of
 * whitelisted permissions, joined once into a comma-separated string, the copy and color copy
 * permission names, and a fixed set of permission IDs.
 */
package com.brarorex.device.web.hp;

import java.util.Arrays;
import java.util.List;

public final class HpOxpPermission {
  private HpOxpPermission() {
  }

  private static final String COPY_PERMISSION_NAME = "Copy";
  private static final String COLOR_COPY_PERMISSION_NAME = "Make a Color Copy";

  /**
   * No entry contains a comma, and the joined string depends on that: an entry with one would
   * split into two names. The joined result keeps this order.
   */
  private static final List<String> WHITELIST =
      Arrays.asList(
          "Copy/Print",
          "Scan",
          "USB Drive",
          "Network Folder",
          "Email",
          "Scan to USB Drive",
          "Scan to Job Storage",
          "Scan to Network Folder",
          "Scan to SharePoint®",
          "Print from Job Storage",
          "Print from USB Drive",
          "Print in color",
          "Scan/Digital Send",
          "Ability to edit the network folder path",
          "Load Scan to Network Folder Quick Set",
          "Load Scan to USB Drive Quick Set",
          COPY_PERMISSION_NAME,
          "1-sided copy output",
          COLOR_COPY_PERMISSION_NAME,
          "Load Copy Quick Set",
          "Fax",
          "Load Fax Quick Set",
          "Ability to edit the From field for email",
          "Ability to edit the To field for email",
          "Ability to edit the CC field for email",
          "Ability to edit the BCC field for email",
          "Ability to edit the Subject field for email",
          "Ability to edit the body of an email",
          "Load Email Quick Set");
  /**
   * Computed once at class load with no spaces after commas; for example, the first two entries
   * give Copy/Print,Scan.
   */
  private static final String COMMA_SEPARATED_WHITELIST = String.join(",", WHITELIST);

  public static List<String> getPaperCutAppPermissionIds() {
    // List.of returns a new immutable list on each call.
    return List.of(
        "1cd1b160-aa22-11e1-afa6-0800200c9a66",
        "30f5ca50-aa22-11e1-afa6-0800200c9a66",
        "3c70535a-ffd5-11e7-ba89-0ed5f89f718b",
        "f8f8b7c2-0a48-4f7b-977a-c3a4a46ab2ad");
  }

  public static String getCommaSeparatedWhitelist() {
    return COMMA_SEPARATED_WHITELIST;
  }

  /**
   * The copy and color copy names are also whitelist entries, so the getters and the whitelist
   * cannot drift apart.
   */
  public static String getCopyPermissionName() {
    return COPY_PERMISSION_NAME;
  }

  public static String getColorCopyPermissionName() {
    return COLOR_COPY_PERMISSION_NAME;
  }
}
