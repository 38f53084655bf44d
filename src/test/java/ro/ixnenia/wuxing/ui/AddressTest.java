/*
 * Tests for the saved-addresses list, the new-address form and the location picker. Addresses are
 * written straight into the local database through the same DB helper the screens use, and the
 * screens' results are then checked in that database. Results between activities are handed over
 * manually with receiveResult, standing in for the system's activity-result delivery. Geocoding,
 * in both directions, goes through the server, so coordinates and street names come from it.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class AddressTest extends AppTestCase {

	/**
	 * Writes an address straight to the database, without geocoding. The default flag and the
	 * favorite flag are set together.
	 */
	private static AddressModel saveAddress(String street, String number, boolean isDefault) {
		AddressModel address = new AddressModel();
		address.street_name = street;
		address.street_no = number;
		address.is_default = isDefault ? 1 : 0;
		address.is_favorite = isDefault ? 1 : 0;
		CommonUtilities.getDBHelper().updateAddress(address);
		return address;
	}

	private static AddNewAddress openAddNew() {
		CommonUtilities.appContext = app();
		return Robolectric.buildActivity(AddNewAddress.class).setup().get();
	}

	private static void type(AddNewAddress form, String street, String number, String town) {
		((EditText) form.findViewById(R.id.editStreetName)).setText(street);
		((EditText) form.findViewById(R.id.editTextNr)).setText(number);
		((EditText) form.findViewById(R.id.editTextCity)).setText(town);
	}

	@Test
	public void myAddressesChecksTheDefaultTapMakesDefaultAndDeleteLeavesTheLastAsDefault() throws Exception {
		CommonUtilities.appContext = app();
		AddressModel home = saveAddress("Strada Academiei", "3", true);
		AddressesActivity addresses = Robolectric.buildActivity(AddressesActivity.class).setup().get();
		// A second address, added through the screen.
		addresses.findViewById(R.id.btnAddNew).performClick();
		// The form opened for adding an address is not run. Instead an address is saved directly,
		// and the screen receives result code 667 so that it reloads its list.
		Intent add = shadowOf(addresses).getNextStartedActivityForResult().intent;
		AddressModel work = saveAddress("Calea Victoriei", "25", false);
		shadowOf(addresses).receiveResult(add, 667, null);
		ListView list = (ListView) addresses.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The default address is the checked row.
		assertEquals(0, list.getCheckedItemPosition());

		shadowOf(list).performItemClick(1);
		assertEquals(work.id, CommonUtilities.getDBHelper().getDefaultAddress().id);
		// Picking another row makes it the default and sets result code 99 on the screen.
		assertEquals(99, shadowOf(addresses).getResultCode());

		shadowOf(list).performItemClick(0);
		addresses.findViewById(R.id.btnRemoveAddress).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// Deleting the checked default row removes it from the database and leaves the remaining
		// address as the default.
		assertNull(CommonUtilities.getDBHelper().getAddress(home.id));
		assertEquals(work.id, CommonUtilities.getDBHelper().getDefaultAddress().id);
		// A freshly built screen shows the same single row, so the deletion is stored in the
		// database and not only in the adapter.
		assertEquals(1, ((ListView) Robolectric.buildActivity(AddressesActivity.class).setup().get().findViewById(android.R.id.list)).getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		addresses.findViewById(R.id.btnEditAddress).performClick();
		Intent edit = shadowOf(addresses).getNextStartedActivity();
		assertEquals(AddNewAddress.class.getName(), edit.getComponent().getClassName());
		// Editing opens the form with the id of the checked address in the ADDRESS_ID extra.
		assertEquals(work.id, edit.getIntExtra("ADDRESS_ID", -1));
	}

	@Test
	public void withoutAddressesTheEmptyStateLeadsToAdding() throws Exception {
		CommonUtilities.appContext = app();
		AddressesActivity addresses = Robolectric.buildActivity(AddressesActivity.class).setup().get();

		assertEquals(View.VISIBLE, addresses.findViewById(R.id.containerNoAddresses).getVisibility());
		assertEquals(View.GONE, addresses.findViewById(R.id.btnRemoveAddress).getVisibility());
		addresses.findViewById(R.id.toNewAddress).performClick();
		assertEquals(AddNewAddress.class.getName(), shadowOf(addresses).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewAddressIsGeocodedAndSavedAsTheDefault() throws Exception {
		AddNewAddress form = openAddNew();
		type(form, "Calea Victoriei", "25", "Bucuresti");
		((EditText) form.findViewById(R.id.editTextBl)).setText("B2");

		form.findViewById(R.id.btnSave).performClick();
		// Saving geocodes the address on the server before the form finishes, so the test waits
		// for it.
		waitUntil(() -> form.isFinishing());

		AddressModel saved = CommonUtilities.getDBHelper().getDefaultAddress();
		assertEquals("Calea Victoriei", saved.street_name);
		assertEquals("B2", saved.block_no);
		assertEquals(44.4380, saved.latitude, 0.0001);
		// The form reports result 667 to its caller and sets ADDRESS_CHANGED.
		assertEquals(667, shadowOf(form).getResultCode());
		assertTrue(CommonUtilities.ADDRESS_CHANGED);
	}

	@Test
	public void missingFieldsAndAnUnknownStreetAreRefusedAndTheDefaultStays() throws Exception {
		saveDefaultAddress("Strada Lipscani", "12", 44.4316, 26.1000);
		AddNewAddress form = openAddNew();
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(() -> lastAlertMessage() != null);
		// This form lists only its own three mandatory fields, in field order.
		assertEquals(String.format(app().getString(R.string.alert_mandatory_data_multiple), "\nStrada\nNumar\nOras"), lastAlertMessage());

		type(form, "Strada Inexistenta", "1", "Bucuresti");
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(() -> app().getString(R.string.alert_cant_find_street).equals(lastAlertMessage()));
		// Refused saves leave the default address and the address count unchanged.
		assertEquals("Strada Lipscani", CommonUtilities.getDBHelper().getDefaultAddress().street_name);
		assertEquals(1, CommonUtilities.getDBHelper().getAddresses().size());
	}

	@Test
	public void myLocationFillsTheAddressForm() throws Exception {
		AddNewAddress form = openAddNew();
		form.findViewById(R.id.txtUserMap).performClick();
		final AGActivity picker = follow(form, AGActivity.class).get();

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.4317);
		here.setLongitude(26.1002);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		// The simulated GPS location is delivered to the picker's location listeners.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The confirm button is enabled only after the location has been turned into an address.
		waitUntil(() -> picker.findViewById(R.id.btnAGConfirm).isEnabled());
		assertTrue(text(picker.getWindow().getDecorView(), R.id.tvAGAddress).startsWith("Strada Lipscani 12"));

		picker.findViewById(R.id.btnAGConfirm).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(456, shadowOf(picker).getResultCode());
		// The picker's result 456 is delivered to the form by hand, and the form then fills in
		// street, number and town from it.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, 456, null);

		assertEquals("Strada Lipscani", ((EditText) form.findViewById(R.id.editStreetName)).getText().toString());
		assertEquals("12", ((EditText) form.findViewById(R.id.editTextNr)).getText().toString());
		assertEquals("Bucuresti", ((EditText) form.findViewById(R.id.editTextCity)).getText().toString());
	}
}
