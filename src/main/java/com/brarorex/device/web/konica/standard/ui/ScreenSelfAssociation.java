/*
 * Builds the self-association screen by reusing ScreenStart's username and password builders with
 * this screen's own control IDs, so they stay distinct from the start screen's. When
 * showUsernameAndPassword is false, no controls are added and the layout list is empty, leaving
 * only the instruction text and cancel button. The controls and their screen parts are added in
 * the same order, username then password.
 */
package com.brarorex.device.web.konica.standard.ui;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.standard.ui.helper.ScreenHelper;

import java.util.List;
import java.util.Locale;

public class ScreenSelfAssociation
{
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    public static final String SCREEN_ID = "SelfAssocScreen";

    public static final String USERNAME_CONTROL_ID = "AssocUsername";

    /**
     * Private, unlike the other IDs; it is only passed on as the list button's ID when the
     * username is shown as a list.
     */
    private static final String USER_LIST_CONTROL_ID = "AssocUserList";

    public static final String PASSWORD_CONTROL_ID = "AssocPassword";

    public static void setup(TypeAuthentication authDetail, Locale locale, boolean showUsernameAndPassword,
            boolean showUserList, String usernameButtonLabel, String passwordButtonLabel, boolean advancedFeatures,
            boolean usernameMandatory)
    {
        List<CmTypeControl> controls = authDetail.getControlList().getControl();

        if (showUsernameAndPassword)
        {
            // Meaning type 1, usage type 2, and edit type 3 when usernameMandatory is true, else
            // 1. The start screen instead passes 2, 1, 1.
            controls.add(ScreenStart.createUsernameControl(locale, showUserList, usernameButtonLabel,
                    USERNAME_CONTROL_ID, USER_LIST_CONTROL_ID, (short) 1, (short) 2, usernameMandatory
                            ? (short) 3
                            : (short) 1));

            // Password gets usage type 2 and edit type 1 here, versus 1 and 1 on the start screen;
            // it is masked in both.
            controls.add(ScreenStart.createPasswordControl(locale, passwordButtonLabel, advancedFeatures,
                    PASSWORD_CONTROL_ID, (short) 2,
                    (short) 1));
        }

        ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
        if (showUsernameAndPassword)
        {
            screenPartsControlList.getControl().add(ScreenHelper.createScreenPartsControl(USERNAME_CONTROL_ID));
            screenPartsControlList.getControl().add(ScreenHelper.createScreenPartsControl(PASSWORD_CONTROL_ID));
        }
        // With showUsernameAndPassword false the list stays empty, so the size covers zero
        // entries.
        screenPartsControlList.setArraySize(ApiUtils.controlCount(screenPartsControlList));

        CancelButton cancelButton = new CancelButton();
        cancelButton.setEntry((short) 2);
        cancelButton.setID("CancelButton");

        // Create the screen
        ScreenParts screenParts = ApiUtils.createScreenParts(SCREEN_ID, Messages.getString(MESSAGES_CLASS, locale,
                "card-association-instructions"), screenPartsControlList, cancelButton);
        // Appended after any screens already present in authDetail.
        List<ScreenParts> screenPartsList = authDetail.getScreenPartsList().getScreenParts();
        screenPartsList.add(screenParts);
    }
}
