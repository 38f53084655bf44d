/*
 * Tests for the registration screen, the account screen and profile editing, run against the
 * server. Registration goes through the real flow: fill in the form, save, confirm the phone in
 * the step-two dialog, type the SMS code read from the server log, and check what the server
 * received and what the app stored. Validation failures are checked through the order and text of
 * the alerts the form shows. The account tests log a user in directly through the server calls of
 * the base class and then open the screens.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.UsersModel;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class AccountTest extends AppTestCase {

	/**
	 * The PRE_ORDER extra is passed to the registration screen. The wait holds until the server
	 * log contains the screen's language-data request, so tests start after that request has been
	 * sent.
	 */
	private static RegisterActivity openRegister() throws Exception {
		CommonUtilities.appContext = app();
		Intent intent = new Intent(app(), RegisterActivity.class).putExtra("PRE_ORDER", true);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		waitUntil(() -> serverLog().contains("POST client/app_lang_data"));
		return register;
	}

	private static void type(RegisterActivity register, int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	private static void fillPerson(RegisterActivity register, String phone) {
		type(register, R.id.editTextName, "Maria");
		type(register, R.id.editTextSurname, "Ionescu");
		type(register, R.id.editTextEmail, "maria@example.ro");
		type(register, R.id.editTextPhone, phone);
		((CheckBox) register.findViewById(R.id.iAgree)).setChecked(true);
	}

	/** Saves the form and, for an unconfirmed phone, asks for the SMS in the step-two dialog. */
	private static void saveAndAskForTheCode(RegisterActivity register) throws Exception {
		// The dialog count is taken before the click, so the wait succeeds only when a new dialog
		// appears that holds the step-two OK button. An older dialog cannot satisfy it.
		int dialogs = ShadowDialog.getShownDialogs().size();
		register.findViewById(R.id.txtSaveContent).performClick();
		waitUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnCreateAccountStepTwoOk) != null);
		Dialog stepTwo = ShadowDialog.getLatestDialog();
		// The step-two dialog must show the phone exactly as it was typed in the form.
		assertEquals(text(stepTwo.getWindow().getDecorView(), R.id.txtCreateAccountStepTwoMessage),
				((EditText) register.findViewById(R.id.editTextPhone)).getText().toString());
		stepTwo.findViewById(R.id.btnCreateAccountStepTwoOk).performClick();
		// The SMS code field belongs to the step-three section, so tests can type the code only
		// once this section is visible.
		waitUntil(() -> register.findViewById(R.id.stepThreeContent).getVisibility() == View.VISIBLE);
	}

	private static void pickBirthday(android.app.Activity screen, int year) {
		screen.findViewById(R.id.bBirthdayDate).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so this picks 1 January of the given year.
		picker.updateDate(year, 0, 1);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void registeringWithAnAddressAndTheSmsCodeLogsTheUserIn() throws Exception {
		CommonUtilities.DEVICE_REG_ID = "device-" + newPhone();
		// A birthday picked on an earlier visit to the screen is not sent.
		pickBirthday(openRegister(), 1990);
		// A second, fresh registration screen: its payload must carry an empty birthday even
		// though the earlier screen picked one.
		RegisterActivity register = openRegister();
		assertEquals(View.VISIBLE, register.findViewById(R.id.boxFormAddress).getVisibility());
		register.findViewById(R.id.txtCheckbox).performClick();
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) terms.findViewById(android.R.id.custom)).getChildAt(0);
		// The terms dialog shows a WebView, and the page loaded into it must contain the terms
		// heading.
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Termeni si conditii"));
		click(terms, DialogInterface.BUTTON_POSITIVE);
		// Accepting the terms dialog ticks the agreement checkbox.
		assertTrue(((CheckBox) register.findViewById(R.id.iAgree)).isChecked());

		String phone = newPhone();
		fillPerson(register, phone);
		type(register, R.id.editStreetName, "Strada Lipscani");
		type(register, R.id.editTextNr, "12");
		type(register, R.id.editTextCity, "Bucuresti");
		saveAndAskForTheCode(register);
		type(register, R.id.smsCode, smsCode(phone));
		register.findViewById(R.id.btnCreateAccountStepThree).performClick();
		waitUntil(() -> register.isFinishing());
		// The registered payload must hold the typed fields and an empty birthday. The trailing ",
		// " allows the remaining fields to follow.
		assertTrue(serverLog().contains("POST users/register {phone=" + phone + ", name=Maria, surname=Ionescu, email=maria@example.ro, birthday=, "));

		assertEquals(app().getString(R.string.msg_account_created_successfully), ShadowToast.getTextOfLatestToast());
		// Status 1 is the value the logged user has after the SMS code is accepted; the wrong-code
		// test expects 0 instead.
		assertEquals(1, CommonUtilities.LOGGED_USER.status);
		assertEquals(phone, CommonUtilities.LOGGED_USER.phone_no);
		AddressModel address = CommonUtilities.getDBHelper().getDefaultAddress();
		assertEquals("Strada Lipscani", address.street_name);
		// The address was typed without coordinates, so this latitude is the one the server's
		// geocoding returned for it.
		assertEquals(44.4316, address.latitude, 0.0001);
		// Device registration is awaited, not just checked, because it is logged only once the
		// push registration for the logged-in user has reached the server.
		waitUntil(() -> serverLog().contains("Device registered: " + CommonUtilities.DEVICE_REG_ID + " user " + CommonUtilities.LOGGED_USER.id));
	}

	@Test
	public void theFormNamesWhatIsMissingOrWrong() throws Exception {
		RegisterActivity register = openRegister();

		register.findViewById(R.id.txtSaveContent).performClick();
		// An empty form raises two alerts, so the wait looks for a total of two.
		waitUntil(() -> alertMessages().size() == 2);
		// The terms alert comes first, then a single alert listing every missing field, with the
		// unknown-street notice last.
		assertEquals(app().getString(R.string.alert_must_agree_terms), alertMessages().get(0));
		assertEquals(String.format(app().getString(R.string.alert_mandatory_data_multiple),
				"\nNume\nPrenume\nTelefon\nStrada\nNumar\nOras\n" + app().getString(R.string.alert_cant_find_street)), alertMessages().get(1));

		fillPerson(register, "0212345678");
		type(register, R.id.editStreetName, "Strada Lipscani");
		type(register, R.id.editTextNr, "12");
		type(register, R.id.editTextCity, "Bucuresti");
		register.findViewById(R.id.txtSaveContent).performClick();
		waitUntil(() -> alertMessages().size() == 3);
		// With everything else filled in, only this phone is flagged, and the message switches to
		// the singular form.
		assertEquals(String.format(app().getString(R.string.alert_mandatory_data_singular), "\nTelefon"), alertMessages().get(2));

		type(register, R.id.editTextPhone, newPhone());
		type(register, R.id.editStreetName, "Strada Inexistenta");
		register.findViewById(R.id.txtSaveContent).performClick();
		waitUntil(() -> alertMessages().size() == 4);
		// A fresh phone passes, so only the street that could not be geocoded is left in the
		// message, and no user is logged in.
		assertEquals(String.format(app().getString(R.string.alert_mandatory_data_singular), "\n" + app().getString(R.string.alert_cant_find_street)), alertMessages().get(3));
		assertNull(CommonUtilities.LOGGED_USER);

		// A birthday in next year's January is still in the future, which the picker refuses with
		// a toast.
		pickBirthday(register, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1);
		assertEquals("Ziua de nastere nu poate fi inaintea zilei curente", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWrongOrEmptyCodeIsRefused() throws Exception {
		CommonUtilities.appContext = app();
		// With a default address already saved, the form hides its address section, so only the
		// person fields need filling in.
		saveDefaultAddress("Strada Academiei", "3", 44.4357, 26.1007);
		RegisterActivity register = openRegister();
		assertEquals(View.GONE, register.findViewById(R.id.boxFormAddress).getVisibility());
		String phone = newPhone();
		fillPerson(register, phone);
		saveAndAskForTheCode(register);

		register.findViewById(R.id.btnCreateAccountStepThree).performClick();
		// This is checked without waiting, so the empty-code alert must appear synchronously on
		// the click.
		assertEquals(app().getString(R.string.msg_invalid_code), lastAlertMessage());

		// Adding 1 modulo 10000 always gives a different four-digit code: for example 1234 becomes
		// 1235, and 9999 becomes 0, which is sent as "0000".
		int wrong = (Integer.parseInt(smsCode(phone)) + 1) % 10000;
		type(register, R.id.smsCode, String.format("%04d", wrong));
		int shown = alertMessages().size();
		register.findViewById(R.id.btnCreateAccountStepThree).performClick();
		waitUntil(() -> alertMessages().size() > shown);
		assertEquals(app().getString(R.string.msg_invalid_code), lastAlertMessage());
		// After registration the logged user holds status 0 until a code is accepted. The wrong
		// code leaves it at 0 and keeps the screen open.
		assertEquals(0, CommonUtilities.LOGGED_USER.status);
		assertFalse(register.isFinishing());
	}

	@Test
	public void myAccountShowsTheUserOrInvitesToRegister() throws Exception {
		CommonUtilities.appContext = app();
		// No user is logged in here, so the account screen shows its empty state.
		PersonalInfo nobody = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		assertEquals(View.VISIBLE, nobody.findViewById(R.id.containerNoPersonalInfo).getVisibility());
		nobody.findViewById(R.id.headerButtonContainer).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(nobody).getNextStartedActivity().getComponent().getClassName());

		UsersModel user = loginNewUser();
		PersonalInfo account = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		View screen = account.getWindow().getDecorView();
		assertEquals("Ion", text(screen, R.id.txtName));
		assertEquals("Popescu", text(screen, R.id.txtSurname));
		assertEquals(user.phone_no, text(screen, R.id.txtPhone));
		assertEquals("ion@example.ro", text(screen, R.id.txtEmail));
	}

	@Test
	public void editProfileSavesWhatWasTypedOnTheServerAndLocally() throws Exception {
		UsersModel user = loginNewUser();
		PersonalInfo account = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		account.findViewById(R.id.btnAccountAction).performClick();
		EditProfileActivity edit = follow(account, EditProfileActivity.class).get();
		// The edit screen opens filled in from the logged user.
		assertEquals(user.phone_no, text(edit.getWindow().getDecorView(), R.id.txtPhone));
		// With no birthday set, the birthday button shows only its hint.
		assertEquals(app().getString(R.string.txt_birthday), ((android.widget.TextView) edit.findViewById(R.id.bBirthdayDate)).getHint().toString());

		((EditText) edit.findViewById(R.id.editTextName)).setText("Ioan");
		((EditText) edit.findViewById(R.id.editTextEmail)).setText("ioan@example.ro");
		edit.findViewById(R.id.btnSavePI).performClick();
		waitUntil(() -> edit.isFinishing());

		// The update payload names the user's server id and carries both the edited and the
		// unchanged fields.
		assertTrue(serverLog().contains("POST users/update {user_id=" + user.id + ", name=Ioan, surname=Popescu, email=ioan@example.ro, birthday=, "));
		assertEquals("ioan@example.ro", CommonUtilities.LOGGED_USER.email);
		// The change must reach both the in-memory logged user and the local user table.
		assertEquals("Ioan", CommonUtilities.getDBHelper().getUserDao().queryForId(user.id).name);
	}
}
