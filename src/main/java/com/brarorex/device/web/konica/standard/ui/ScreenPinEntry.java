/*
 * Adds one masked PIN entry control to the authentication response and a single-control screen
 * that shows it. The control and its screen part share PIN_CONTROL_ID, which is how the screen
 * layout finds the control. The same localized "pin-instructions" text serves both as the
 * control's instructions and as the screen's instruction text.
 */
package com.brarorex.device.web.konica.standard.ui;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.standard.ui.helper.ScreenHelper;

import java.util.Locale;

public class ScreenPinEntry
{
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    public static final String SCREEN_ID = "PinEntry";

    public static final String PIN_CONTROL_ID = "Pin";

    /**
     * authDetail's control list and screen parts list are used without null checks;
     * advancedFeatures only reaches the string control helper.
     */
    public static void setup(TypeAuthentication authDetail, Locale locale, boolean advancedFeatures)
    {
        CmTypeControl pinControl = ApiUtils.createControl(PIN_CONTROL_ID,
                Messages.getString(MESSAGES_CLASS, locale, "pin-instructions"),
                Messages.getString(MESSAGES_CLASS, locale, "pin"));
        pinControl.setMeaningType((short) 1);

        pinControl.setUsageType((short) 2);
        // Edit type 3 differs from the 1 used for the account code and ID controls elsewhere in
        // this package.
        pinControl.setEditType((short) 3);
        pinControl.setType((short) 1);

        // PIN input is masked
        pinControl.setStringControl(ScreenHelper.createStringControl(true, advancedFeatures));
        authDetail.getControlList().getControl().add(pinControl);

        // Create/configure displayed parts of screen for this control
        ScreenPartsControl screenPartsControl = new ScreenPartsControl();
        // Only the ID is set on this screen part, built directly rather than through ScreenHelper,
        // and it must equal the control ID added above or the layout would not find the control.
        screenPartsControl.setID(PIN_CONTROL_ID);

        ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
        screenPartsControlList.getControl().add(screenPartsControl);
        // The list holds exactly one entry, so the size computed here covers that single part.
        screenPartsControlList
                .setArraySize(ApiUtils.controlCount(screenPartsControlList));

        // Configure cancel button
        CancelButton cancelButton = new CancelButton();
        cancelButton.setID("CancelButton");
        cancelButton.setEntry((short) 2);

        // Create the screen
        ScreenParts screenParts = ApiUtils.createScreenParts(SCREEN_ID,
                Messages.getString(MESSAGES_CLASS, locale, "pin-instructions"),
                screenPartsControlList, cancelButton);
        // Appended to the existing screens; a second call adds a duplicate PinEntry screen.
        authDetail.getScreenPartsList().getScreenParts().add(screenParts);
    }
}
