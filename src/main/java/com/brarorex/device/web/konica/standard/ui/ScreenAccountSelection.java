/*
 * Builds the account selection screen into an authentication response. It appends an account list
 * control and, when showPinCode is set, an account code entry control to the shared control list.
 * It then appends a screen whose layout refers to those controls only by ID, so the same flag
 * gates both the control and its screen part. The account list carries either a search-string or a
 * string-selection sub-control, and both get the same list button and 0 to 64 character range.
 */
package com.brarorex.device.web.konica.standard.ui;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlSearchStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.standard.ui.helper.ScreenHelper;

import java.util.Locale;

public class ScreenAccountSelection
{
  /**
   * Bundle class passed to each Messages.getString lookup here, so every label resolves in the
   * caller's locale.
   */
  private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

  /**
   * ID under which this screen is registered through createScreenParts below.
   */
  public static final String SCREEN_ID = "AccountSelection";

  public static final String ACCOUNT_LIST_CONTROL_ID = "AccountList";

  public static final String ACCOUNT_CODE_CONTROL_ID = "AccountPin";

  /**
   * Mutates authDetail in place; its control list and screen parts list are dereferenced without
   * null checks. Calling it twice on the same authDetail appends a second set of controls and a
   * second screen with the same IDs.
   */
  public static void setup(TypeAuthentication authDetail, Locale locale,
      boolean showPinCode, boolean showAccountSearch,
      boolean allowAccountListing, boolean allowHostBasedLogin)
  {
    // account list
    CmTypeControl accountListControl = ApiUtils.createControl(
        ACCOUNT_LIST_CONTROL_ID, "",
        Messages.getString(MESSAGES_CLASS, locale, "account"));
    accountListControl.setMeaningType((short) 1);
    // Usage type is 1 when host-based login is allowed and 2 otherwise; edit type below switches
    // to 1 only when account listing is allowed, else 2.
    accountListControl
        .setUsageType(allowHostBasedLogin ? (short) 1 : (short) 2);
    accountListControl
        .setEditType(allowAccountListing ? (short) 1 : (short) 2);
    // search-and-selection control when searching, plain selection otherwise
    accountListControl
        .setType(showAccountSearch ? (short) 10 : (short) 9);

    // The list button label follows the same flag, e.g. showAccountSearch true gives the localized
    // "account-search" string, false gives "account-list".
    String message = Messages.getString(MESSAGES_CLASS, locale,
        showAccountSearch ? "account-search" : "account-list");
    TypeControlListButton listButton = ApiUtils.createControlListButton(
        ACCOUNT_LIST_CONTROL_ID, message, locale);
    // Exactly one sub-control is attached, matching the type set above. Both branches set the same
    // list type, button, ASCII keyboard and 0 to 64 length, so a change to one branch usually
    // belongs in the other.
    if (showAccountSearch)
    {
      TypeControlSearchStringControl tcssc = new TypeControlSearchStringControl();

      tcssc.setListType((short) 2);
      tcssc.setListButton(listButton);

      tcssc.setKeyBoardType(OpenApiMessageSpec.KeyboardType.ASCII.getValue());
      tcssc.setMin((short) 0);
      tcssc.setMax((short) 64);
      accountListControl.setSearchStringControl(tcssc);
    } else
    {
      TypeControlStringSelectionControl tcssc = new TypeControlStringSelectionControl();

      tcssc.setListType((short) 2);
      tcssc.setListButton(listButton);

      tcssc.setKeyBoardType(OpenApiMessageSpec.KeyboardType.ASCII.getValue());
      tcssc.setMin((short) 0);
      tcssc.setMax((short) 64);

      accountListControl.setStringSelectionControl(tcssc);
    }

    // The account list is added before the optional code control, so it is always the first
    // control this method contributes.
    authDetail.getControlList().getControl().add(accountListControl);

    // pin if required
    if (showPinCode)
    {
      // Account code input is an unmasked string control (first argument false), unlike the masked
      // PIN on the PIN entry screen.
      CmTypeControl accountPinCode = ApiUtils.createControl(
          ACCOUNT_CODE_CONTROL_ID,
          Messages.getString(MESSAGES_CLASS, locale,
              "account-code-instructions"),
              Messages.getString(MESSAGES_CLASS, locale,
                  "account-code"));
      accountPinCode.setMeaningType((short) 1);
      accountPinCode.setUsageType((short) 2);
      accountPinCode
          .setEditType((short) 1);
      accountPinCode.setType((short) 1);
      accountPinCode.setStringControl(ScreenHelper.createStringControl(false,
          true));
      authDetail.getControlList().getControl().add(accountPinCode);
    }

    ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
    // Layout order follows control order: account list first, then the account code when present.
    screenPartsControlList.getControl().add(
        ScreenHelper.createScreenPartsControl(ACCOUNT_LIST_CONTROL_ID));
    // If account code is shown on this screen, add to screen parts
    if (showPinCode)
    {
      screenPartsControlList.getControl().add(
          ScreenHelper.createScreenPartsControl(ACCOUNT_CODE_CONTROL_ID));
    }
    // Computed only after the last optional add, so the size covers the final list, e.g. two
    // entries when showPinCode is true.
    screenPartsControlList.setArraySize(ApiUtils
        .controlCount(screenPartsControlList));

    // Cancel button uses the same ID and entry value 2 as the other screens in this package.
    CancelButton cancelButton = new CancelButton();
    cancelButton.setID("CancelButton");

    cancelButton.setEntry((short) 2);

    // Create the screen
    ScreenParts screenParts = ApiUtils.createScreenParts(SCREEN_ID,
        Messages.getString(MESSAGES_CLASS, locale, "account-instructions"),
        screenPartsControlList, cancelButton);
    // Appended rather than replacing, so any screens already in authDetail are kept.
    authDetail.getScreenPartsList().getScreenParts().add(screenParts);
  }
}
