package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.KonicaMessagesPackage;

public interface CustomizationConstants {
    /**
     * The application name prefix, <b>PaperCut</b>.
     */
    String APP_NAME_PREFIX = "PaperCut";

    /**
     * AUT - application name, <b>PaperCut Authentication</b>, built from the
     * app name prefix above.
     */
    String APP_NAME_AUTH = APP_NAME_PREFIX + " Authentication";

    /**
     * The instance/deployment registration ID, <b>PAPERCUT</b>.
     */
    String REGISTATION_ID = "PAPERCUT";

    /**
     * The XUI node name prefix, <b>PPCT</b>.
     */
    String NODE_NAME_PREFIX = "PPCT";

    /**
     * The account code used for the personal account.
     */
    String PERSONAL_ACCOUNT_CODE = "0";

    // ---------------------------------
    // FIXED CONSTANTS - DO NOT EDIT
    // ---------------------------------
    String USERNAME_CONTROL_ID = "Username";
    String PASSWORD_CONTROL_ID = "Password";
    String ID_NUMBER_CONTROL_ID = "ID";
    String PIN_CONTROL_ID = "PIN";
    String USER_LIST_CONTROL_ID = "UserList";
    String ACCOUNT_CONTROL_ID = "Account";
    String ACCOUNT_LIST_CONTROL_ID = "AccountList";

    String AUTH_SCREEN_ID = "AuthScreen";
    String JOB_LIST_SCREEN_ID = "JobListScreen";
    String JOB_DETAILS_PREFIX = "JobDetail";

    Class<KonicaMessagesPackage> MESSAGES_CLASS = KonicaMessagesPackage.class;
}
