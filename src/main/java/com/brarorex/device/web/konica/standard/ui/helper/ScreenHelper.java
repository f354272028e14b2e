/*
 * Builds preset OpenAPI screen controls: a bare parts control that carries only an ID, a
 * text-entry control and a selection control that pairs text entry with a list button. Both text
 * controls start with an empty value and accept 0 to 64 characters. Each call returns a new object
 * that the caller then fills in or attaches as needed.
 */
package com.brarorex.device.web.konica.standard.ui.helper;

import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ControlDisplay;
import com.brarorex.device.web.konica.OpenApiMessageSpec.KeyboardType;

public class ScreenHelper {

    public static final String CANCEL_BUTTON_ID = "CancelButton";

    /**
     * Sets nothing but the ID, so any other settings the control needs must be applied by the
     * caller.
     */
    public static ScreenPartsControl createScreenPartsControl(
            final String listControlId) {
        ScreenPartsControl usernameStringSelectionControl = new ScreenPartsControl();
        usernameStringSelectionControl.setID(listControlId);
        return usernameStringSelectionControl;
    }

    public static TypeControlStringControl createStringControl(final boolean maskID, final boolean adaptiveKeyboard) {
        TypeControlStringControl stringControl = new TypeControlStringControl();
        stringControl.setValue("");
        // Masking drives both the display and the keyboard: with maskID true, input shows as
        // asterisks and the keyboard is ASCII unless adaptiveKeyboard is true. Unmasked input
        // always gets the adaptive keyboard, so adaptiveKeyboard matters only when masking; for
        // example maskID=true, adaptiveKeyboard=false gives ASTERISKS with ASCII, while
        // maskID=false gives NORMAL with ADAPTIVE whatever the flag.
        stringControl.setDisplayType(maskID ? ControlDisplay.ASTERISKS.getValue() : ControlDisplay.NORMAL.getValue());
        stringControl.setKeyBoardType(
                maskID ? adaptiveKeyboard ? KeyboardType.ADAPTIVE.getValue() : KeyboardType.ASCII.getValue()
                        : KeyboardType.ADAPTIVE.getValue());
        stringControl.setMin((short) 0);
        stringControl.setMax((short) 64);
        return stringControl;
    }

    public static TypeControlStringSelectionControl createStringSelectionControl(
            final TypeControlListButton listButton) {
        TypeControlStringSelectionControl usernameStringSelectionControl = new TypeControlStringSelectionControl();
        usernameStringSelectionControl.setValue("");
        usernameStringSelectionControl.setListType((short) 1);
        usernameStringSelectionControl.setListButton(listButton);
        // Unlike createStringControl, the keyboard here is always adaptive and the display type is
        // left unset.
        usernameStringSelectionControl.setKeyBoardType(KeyboardType.ADAPTIVE.getValue());
        usernameStringSelectionControl.setMin((short) 0);
        usernameStringSelectionControl.setMax((short) 64);
        return usernameStringSelectionControl;
    }
}
