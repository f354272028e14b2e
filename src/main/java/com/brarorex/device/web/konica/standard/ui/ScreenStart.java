/*
 * Builds the start screen of the authentication response and provides the username and password
 * control builders that ScreenSelfAssociation also calls. setup adds username and password
 * controls and an ID control according to its flags, then lays them out in that order on a screen
 * with no instruction text. It then appends a control state that describes a card reader device
 * and lists the controls that are disused when that device is used. Each ID placed in a screen
 * part or in the disused list matches a control added earlier in the same call.
 */
package com.brarorex.device.web.konica.standard.ui;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.MsgTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlState;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeDisusedControlList;
import com.konicaminolta.service.extopenapi.TypeMustControlList;
import com.konicaminolta.service.extopenapi.TypeState;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.standard.ui.helper.ScreenHelper;

import java.util.List;
import java.util.Locale;

public class ScreenStart {
	private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

	public static final String SCREEN_ID = "StartScreen";

	public static final String ID_NUMBER_CONTROL_ID = "ID";

	public static final String USERNAME_CONTROL_ID = "Username";

	/**
	 * Private; only used as the list button's ID when the username is shown as a selection list.
	 */
	private static final String USER_LIST_CONTROL_ID = "UserList";

	public static final String PASSWORD_CONTROL_ID = "Password";

	public static final String ABOUT_BUTTON_ID = "AboutButton";

	public static final String ABOUT_SCREEN_ID = "AboutScreen";

	/**
	 * Expects authDetail's control list, screen parts list and control state list to exist; none
	 * is null-checked. With both flags false the screen has no controls, but the card state entry
	 * is still added.
	 */
	public static void setup(TypeAuthentication authDetail, Locale locale,
			boolean showUsernameAndPassword, boolean showUserList,
			String usernameButtonLabel, String passwordButtonLabel,
			String idNumberButtonLabel, boolean showID, boolean maskID,
			boolean advancedFeatures) {
		List<CmTypeControl> controls = authDetail.getControlList().getControl();

		if (showUsernameAndPassword) {
			// Start-screen username uses meaning type 2, usage type 1 and edit type 1.
			controls.add(createUsernameControl(locale, showUserList,
					usernameButtonLabel, USERNAME_CONTROL_ID,
					USER_LIST_CONTROL_ID, (short) 2,
					(short) 1,
					(short) 1));

			controls.add(createPasswordControl(locale, passwordButtonLabel,
					advancedFeatures, PASSWORD_CONTROL_ID,
					(short) 1,
					(short) 1));
		}

		if (showID) {
			// ID control comes last in both the control list and the layout below.
			controls.add(createIdControl(locale, idNumberButtonLabel, maskID,
					advancedFeatures));
		}

		ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
		if (showUsernameAndPassword) {
			screenPartsControlList.getControl().add(
					ScreenHelper.createScreenPartsControl(USERNAME_CONTROL_ID));
			screenPartsControlList.getControl().add(
					ScreenHelper.createScreenPartsControl(PASSWORD_CONTROL_ID));
		}
		if (showID) {
			screenPartsControlList.getControl().add(
					ScreenHelper.createScreenPartsControl(ID_NUMBER_CONTROL_ID));
		}

		screenPartsControlList.setArraySize(ApiUtils
				.controlCount(screenPartsControlList));

		// Cancel button matches the other screens; unlike them, the screen below is created with
		// null instruction text.
		CancelButton cancelButton = new CancelButton();
		cancelButton.setEntry((short) 2);
		cancelButton.setID("CancelButton");

		// Create the screen
		ScreenParts screenParts = ApiUtils.createScreenParts(SCREEN_ID, null,
				screenPartsControlList, cancelButton);

		List<ScreenParts> screenPartsList = authDetail.getScreenPartsList()
				.getScreenParts();
		screenPartsList.add(screenParts);

		// Card is always present for start screen
		TypeControlStateList stateList = authDetail.getControlStateList();
		// One control state is appended per call, pairing the device description below with the
		// state that applies when it is used.
		TypeControlState state = new TypeControlState();
		// Device fields are fixed strings, not taken from parameters or configuration.
		TypeAuthenticationDevice cardReader = new TypeAuthenticationDevice();
		// TODO: make these a properly configured list
		cardReader.setProduct("HR330CS");
		cardReader.setManufacturer("SAXA,Inc.");
		cardReader.setSerialNum("0000000000000000");
		cardReader.setFwVersion("00000000");
		state.setAuthenticationDevice(cardReader);

		TypeState cardState = new TypeState();
		TypeDisusedControlList disusedControls = new TypeDisusedControlList();

		// The ID control is not used when a card is presented
		if (showID) {
			// Only the ID control goes into the disused list; username and password are never
			// placed in it.
			MsgTypeControl idNumberControl = new MsgTypeControl();
			idNumberControl.setID(ID_NUMBER_CONTROL_ID);
			disusedControls.getControl().add(idNumberControl);
		}

		// Size comes from the list itself, so it is 1 when showID is true and 0 otherwise.
		disusedControls.setArraySize((short) disusedControls.getControl()
				.size());

		cardState.setDisusedControlList(disusedControls);

		TypeMustControlList mustHaveControls = new TypeMustControlList();
		// No controls are required in this state, so the must-control list is left empty with size
		// 0.
		mustHaveControls.setArraySize((short) 0);

		cardState.setMustControlList(mustHaveControls);

		state.setState(cardState);
		stateList.getControlState().add(state);
		// Size counts every entry in the shared state list, including any added before this call.
		stateList.setArraySize((short) stateList.getControlState().size());
	}

	/**
	 * maskID decides whether the ID text is masked; instructions come from "id-instructions",
	 * while the button label is the caller's string.
	 */
	private static CmTypeControl createIdControl(final Locale locale,
			final String idNumberButtonLabel, final boolean maskID,
			final boolean advancedFeatures) {
		CmTypeControl idControl = ApiUtils.createControl(ID_NUMBER_CONTROL_ID,
				Messages.getString(MESSAGES_CLASS, locale,
						"id-instructions"), idNumberButtonLabel);

		idControl.setMeaningType((short) 1);
		idControl.setUsageType((short) 2);
		idControl
				.setEditType((short) 1);
		idControl.setType((short) 1);
		idControl.setStringControl(ScreenHelper.createStringControl(maskID,
				advancedFeatures));
		return idControl;
	}

	/**
	 * Creates a username control, either as free text entry or as a
	 * selection from a user list.
	 *
	 * @param usernameControlId
	 *            USERNAME_CONTROL_ID or ScreenSelfAssociation.USERNAME_CONTROL_ID
	 */
	static CmTypeControl createUsernameControl(final Locale locale,
			final boolean showUserList, final String usernameButtonLabel,
			final String usernameControlId, final String userListControlId,
			final short meaningType, final short usageType, final short editType) {
		// The three type values come from the caller so each screen sets its own; only the control
		// type and its sub-control depend on showUserList.
		CmTypeControl usernameControl = ApiUtils.createControl(
				usernameControlId, Messages.getString(MESSAGES_CLASS, locale,
						"username-instructions"), usernameButtonLabel);
		usernameControl.setMeaningType(meaningType);
		usernameControl.setUsageType(usageType);
		usernameControl.setEditType(editType);

		// A list gives type 9 with a string-selection control whose button is labelled
		// "user-list"; otherwise type 1 with an unmasked string control.
		if (showUserList) {
			usernameControl
					.setType((short) 9);

			TypeControlListButton listButton = ApiUtils
					.createControlListButton(userListControlId, Messages
							.getString(MESSAGES_CLASS, locale, "user-list"),
							locale);

			usernameControl
					.setStringSelectionControl(ScreenHelper
							.createStringSelectionControl(listButton));
		} else {
			usernameControl.setType((short) 1);
			usernameControl.setStringControl(ScreenHelper.createStringControl(
					false, true));
		}
		return usernameControl;
	}

	/**
	 * Creates a masked password entry control.
	 *
	 * @param passwordControlId
	 *            PASSWORD_CONTROL_ID or ScreenSelfAssociation.PASSWORD_CONTROL_ID
	 */
	static CmTypeControl createPasswordControl(final Locale locale,
			final String passwordButtonLabel, final boolean advancedFeatures,
			final String passwordControlId, final short usageType,
			final short editType) {
		// Meaning type is fixed at 3 for passwords while usage and edit type come from the caller;
		// input is always masked, with advancedFeatures forwarded to the helper.
		CmTypeControl passwordControl = ApiUtils.createControl(
				passwordControlId, Messages.getString(MESSAGES_CLASS, locale,
						"password-instructions"), passwordButtonLabel);
		passwordControl
				.setMeaningType((short) 3);
		passwordControl.setUsageType(usageType);
		passwordControl.setEditType(editType);
		passwordControl
				.setType((short) 1);
		passwordControl.setStringControl(ScreenHelper.createStringControl(true,
				advancedFeatures));
		return passwordControl;
	}
}
