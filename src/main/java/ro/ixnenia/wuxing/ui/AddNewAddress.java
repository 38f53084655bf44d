/*
 * Lets the user create a stored address or edit one, and saves it only after the entered street,
 * number and city have been geocoded. onCreate reads the ADDRESS_ID extra and, for an edit, fills
 * the form from the database helper. The save button and the street TextWatcher both start
 * GetStreetsAsyncTask, which geocodes on a background thread. Its onPostExecute picks a match into
 * selectedAddress and then always calls saveForm, which validates and writes the address. Picking
 * on the map starts AGActivity, and the static addressFromMap is copied back into the form when
 * that activity returns.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.SearchAddress;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class AddNewAddress extends BaseActivity {

	private OxygenEditText editStreetName;

	private EditText editTextNr, editTextBl, editTextSc, editTextEt,
			editTextAp, editTextCity, editTextInstructions;

	private LobsterButton btnSave;
	private OxygenTextView txtUserMap;
	private String query;
	/**
	 * Replaced wholesale by each GetStreetsAsyncTask result; saveForm consults it only when
	 * selectedAddress is null.
	 */
	private ArrayList<SearchAddress> geoMatchedAddresses = new ArrayList<SearchAddress>();
	/**
	 * Source of the latitude and longitude written by saveForm; it must be non-null for a save to
	 * proceed unless selected_street_positon is non-negative and matches exist.
	 */
	private SearchAddress selectedAddress;

	private ArrayList<SearchAddress> listSourceAddresses = new ArrayList<SearchAddress>();

	/** street names of the geocoded matches */
	private ArrayList<String> array = new ArrayList<String>();

	/**
	 * Set in onPreExecute and cleared in onPostExecute, so a second geocode cannot start while one
	 * is pending.
	 */
	private boolean isTaskRunning = false;
	/**
	 * Compared against the result code, not the request code, in onActivityResult.
	 */
	public static final int CODE_ADDRESS_FROM_MAP = 456;
	private boolean item_clicked = false;
	private boolean first_run = true;
	/**
	 * Static, so its value is shared by every instance; within this class it stays -1.
	 */
	private static int selected_street_positon = -1;
	private AddressModel pCurrentPickupAddress = new AddressModel();
	private int ADDRESS_ID = -1;
	/**
	 * Static hand-off for the map pick: reset to an empty model in onCreate, read in
	 * onActivityResult and nulled in onDestroy.
	 */
	public static AddressModel addressFromMap;
	/**
	 * Returned by getGAScreenName; onCreate switches it to the edit label.
	 */
	private String ExistentaAdresa = "Adaugare Adresa";
	/**
	 * Street loaded for an edit; the TextWatcher skips geocoding while the street field still
	 * equals it.
	 */
	private String currentStreetValue = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_define_address);
		addressFromMap = new AddressModel();
		setupView();
		setupActions();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so any extras bundle without
			// ADDRESS_ID still enters the edit branch below; the id > 0 check then leaves the form
			// blank if nothing is stored under 0.
			ADDRESS_ID = extras.getInt("ADDRESS_ID");
		}
		if (ADDRESS_ID > -1) {
			ExistentaAdresa = "Modifica Adresa";
			pCurrentPickupAddress = CommonUtilities.getDBHelper().getAddress(
					ADDRESS_ID);
			if (pCurrentPickupAddress != null && pCurrentPickupAddress.id > 0) {
				if (pCurrentPickupAddress.street_name != null) {
					currentStreetValue = pCurrentPickupAddress.street_name;
					editStreetName.setText(pCurrentPickupAddress.street_name);
				}
				if (pCurrentPickupAddress.block_no != null) {
					editTextBl.setText(pCurrentPickupAddress.block_no);
				}
				if (pCurrentPickupAddress.block_stair != null) {
					editTextSc.setText(pCurrentPickupAddress.block_stair);
				}
				if (pCurrentPickupAddress.street_no != null) {
					editTextNr.setText(pCurrentPickupAddress.street_no);
				}
				if (pCurrentPickupAddress.block_apartment != null) {
					editTextAp.setText(pCurrentPickupAddress.block_apartment);
				}
				if (pCurrentPickupAddress.block_floor != null) {
					editTextEt.setText(pCurrentPickupAddress.block_floor);
				}
				if (pCurrentPickupAddress.town != null) {
					editTextCity.setText(pCurrentPickupAddress.town);
				}
				if (pCurrentPickupAddress.details != null) {
					editTextInstructions
							.setText(pCurrentPickupAddress.details);
				}
				// Seeds the coordinates from the stored row, but onPostExecute clears this before
				// choosing a geocode match, so a saved edit takes its coordinates from the new
				// geocode.
				selectedAddress = new SearchAddress();
				selectedAddress.ID = pCurrentPickupAddress.id;
				selectedAddress.latitude = pCurrentPickupAddress.latitude;
				selectedAddress.longitude = pCurrentPickupAddress.longitude;
			}
		} else {
			pCurrentPickupAddress = new AddressModel();
		}

	}

	private void setupView() {
		editTextNr = (EditText) findViewById(R.id.editTextNr);
		editTextBl = (EditText) findViewById(R.id.editTextBl);
		editTextSc = (EditText) findViewById(R.id.editTextSc);
		editTextEt = (EditText) findViewById(R.id.editTextEt);
		editTextAp = (EditText) findViewById(R.id.editTextAp);

		editTextCity = (EditText) findViewById(R.id.editTextCity);
		editTextInstructions = (EditText) findViewById(R.id.editTextInstructions);
		btnSave = (LobsterButton) findViewById(R.id.btnSave);
		editStreetName = (OxygenEditText) findViewById(R.id.editStreetName);
		txtUserMap = (OxygenTextView) findViewById(R.id.txtUserMap);

		setCustomTitle(getResources().getString(R.string.txt_add_address));
		hideMenuToggleButton();

	}

	/**
	 * Runs only from onPostExecute, after a geocode has finished; it validates, checks that a
	 * location was resolved, sets the default flags and writes through the DB helper.
	 */
	public void saveForm() {

		AddressModel address = new AddressModel();
		// A new address leaves id as AddressModel sets it, while an edit keeps the stored id so
		// updateAddress targets the same row.
		if (pCurrentPickupAddress.id > 0) {
			address.id = pCurrentPickupAddress.id;
		}
		address.street_no = editTextNr.getText().toString();

		ArrayList<String> errors = new ArrayList<String>();
		// Street, number and city are mandatory; each fails when blank after trimming or when it
		// reads "null" in any case. For example, "  " and "NULL" both fail.
		if (editStreetName.getText().toString() == null
				|| editStreetName.getText().toString().trim()
						.equalsIgnoreCase("")
				|| editStreetName.getText().toString().equalsIgnoreCase("null")) {
			errors.add(getResources().getString(R.string.label_street));
		}
		if (editTextNr.getText().toString() == null
				|| editTextNr.getText().toString().trim().equalsIgnoreCase("")
				|| editTextNr.getText().toString().equalsIgnoreCase("null")) {
			errors.add(getResources().getString(R.string.label_no));
		}
		if (editTextCity.getText().toString() == null
				|| editTextCity.getText().toString().trim()
						.equalsIgnoreCase("")
				|| editTextCity.getText().toString().equalsIgnoreCase("null")) {
			errors.add(getResources().getString(R.string.label_city));
		}
		if (errors.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.txt_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			String args = "";
			// Each missing label is prefixed with a newline. Missing street and city give
			// "\n<street>\n<city>", which goes into the plural message.
			for (String error : errors) {
				args+="\n"+error;
			}
			if (errors.size() == 1) {
				builder.setMessage(String.format(getResources().getString(
						R.string.alert_mandatory_data_singular),args));
			} else {
				builder.setMessage(String.format(getResources().getString(
						R.string.alert_mandatory_data_multiple),args));
			}
			builder.setTitle(getResources().getString(R.string.txt_attention));
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}
		// Refuses to save when no geocode match qualified in onPostExecute and no preloaded
		// selection survived, since otherwise there would be no coordinates to store.
		if (selectedAddress == null
				&& (selected_street_positon < 0
						|| geoMatchedAddresses == null || geoMatchedAddresses
						.size() == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.txt_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.txt_attention));
			builder.setMessage(R.string.alert_cant_find_street);
			AlertDialog dialog = builder.create();
			dialog.show();
			return;

		}
		// Once the form is accepted, clears the default flag on stored addresses before this one is
		// written with is_default = 1, so the saved address becomes the default.
		CommonUtilities.getDBHelper().resetDefaultAddress();
		address.is_default = 1;
		AddressModel tempAddress = CommonUtilities.getDBHelper()
				.getDefaultAddress();
		// Also marks the address as a favourite here, but the is_favorite set further down
		// overrides this value.
		if (tempAddress == null || tempAddress.is_default == 0) {
			address.is_default = 1;
			address.is_favorite = 1;
		}
		if (selectedAddress != null) {
			address.latitude = selectedAddress.latitude;
			address.longitude = selectedAddress.longitude;
		}

		address.street_name = editStreetName.getText().toString();
		if (editTextCity.getText().toString() != null
				&& !editTextCity.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextCity.getText().toString().equalsIgnoreCase("null")) {
			address.town = editTextCity.getText().toString();
		}

		if (editTextBl.getText().toString() != null
				&& !editTextBl.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextBl.getText().toString().equalsIgnoreCase("null")) {
			address.block_no = editTextBl.getText().toString();
		}

		if (editTextSc.getText().toString() != null
				&& !editTextSc.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextSc.getText().toString().equalsIgnoreCase("null")) {
			address.block_stair = editTextSc.getText().toString();
		}
		if (editTextNr.getText().toString() != null
				&& !editTextNr.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextNr.getText().toString().equalsIgnoreCase("null")) {
			address.street_no = editTextNr.getText().toString();
		}
		if (editTextAp.getText().toString() != null
				&& !editTextAp.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextAp.getText().toString().equalsIgnoreCase("null")) {
			address.block_apartment = editTextAp.getText().toString();
		}
		if (editTextEt.getText().toString() != null
				&& !editTextEt.getText().toString().trim()
						.equalsIgnoreCase("")
				&& !editTextEt.getText().toString().equalsIgnoreCase("null")) {
			address.block_floor = editTextEt.getText().toString();
		}

		address.details = editTextInstructions.getText().toString();
		AddressModel defaultAddress = CommonUtilities.getDBHelper()
				.getDefaultAddress();
		// is_favorite ends as 1 only when getDefaultAddress returns null or an id below 1;
		// otherwise it is 0.
		if (defaultAddress != null && defaultAddress.id >= 1) {
			address.is_favorite = 0;
		} else {
			address.is_favorite = 1;
		}

		// Any return above -1 counts as success. Result code 667 is also the request code
		// AddressesActivity uses for this screen.
		if (CommonUtilities.getDBHelper().updateAddress(address) > -1) {
			// ADDRESS_CHANGED is raised only for an address saved as favourite.
			if (address.is_favorite == 1) {
				CommonUtilities.ADDRESS_CHANGED = true;
			}
			setResult(667);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.txt_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			builder.setMessage(R.string.alert_unable_to_save);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void setupActions() {
		btnSave.setOnClickListener(saveListner);
		txtUserMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AddNewAddress.this,
						AGActivity.class), CODE_ADDRESS_FROM_MAP);
			}
		});
	}

	/**
	 * Builds the geocode query as street, number and city joined by spaces. For example, "Main",
	 * "5" and "Town" give "Main 5 Town". The save itself happens when the task finishes.
	 */
	private View.OnClickListener saveListner = new View.OnClickListener() {

		public void onClick(View v) {
			if (!isTaskRunning) {
				query = editStreetName.getText().toString() + " "
						+ editTextNr.getText().toString() + " "
						+ editTextCity.getText().toString();
				GetStreetsAsyncTask geoAsyncTask = new GetStreetsAsyncTask();
				geoAsyncTask.execute(query);
			}
		}

	};

	@Override
	protected void onNetworkIsBack() {
	}

	@Override
	protected void onNetworkIsGone() {
	}

	// fills the address fields with the address picked on the map
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the static addressFromMap rather than the Intent. Only street, number and city are
		// copied, and null fields leave the form unchanged.
		if (resultCode == CODE_ADDRESS_FROM_MAP) {
			if (addressFromMap != null) {
				if (addressFromMap.street_name != null) {
					editStreetName.setText(addressFromMap.street_name);
				}
				if (addressFromMap.street_no != null) {
					editTextNr.setText(addressFromMap.street_no);
				}
				if (addressFromMap.town != null) {
					editTextCity.setText(addressFromMap.town);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Geocodes the typed text only when it is longer than two characters, does not directly follow
	 * an item click or the first change, differs from currentStreetValue and no task is running.
	 * Typing "Mai" qualifies but "Ma" does not. Because every geocode ends in saveForm, a
	 * qualifying edit also attempts a save.
	 */
	public TextWatcher addressTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			query = s.toString();
			if (s.length() > 2 && !item_clicked && !first_run
					&& !new String(editStreetName.getText().toString())
							.equals(currentStreetValue) && !isTaskRunning) {

				GetStreetsAsyncTask geoAsyncTask = new GetStreetsAsyncTask();
				geoAsyncTask.execute(query);
			}
			// Both flags are cleared on every change, so each one suppresses exactly one geocode.
			item_clicked = false;
			first_run = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/** Rebuilds the street name list from the geocoded matches */
	private void mergeAddrArrays() {

		// Both lists are rebuilt from scratch, and entries whose street name is null are skipped.
		listSourceAddresses.clear();
		array.clear();
		for (SearchAddress address : geoMatchedAddresses) {

			if (address != null && address.street_name != null) {
				array.add(address.street_name);
			}
		}

		refreshAdapter();
	}

	public class GetStreetsAsyncTask extends
			AsyncTask<String, Void, ArrayList<SearchAddress>> {

		@Override
		protected void onPreExecute() {
			isTaskRunning = true;

			super.onPreExecute();
		}

		@Override
		protected ArrayList<SearchAddress> doInBackground(String... params) {

			// Always returns this list and never null; it stays empty when the geocode returns
			// null or no entries.
			final ArrayList<SearchAddress> googleStreets = new ArrayList<SearchAddress>();

			JSONArray matchedStreets = ServerUtilities
					.getAddressesFromGeocode(params[0]);

			if (matchedStreets != null && matchedStreets.length() > 0) {

				SearchAddress addr;
				for (int i = 0; i < matchedStreets.length(); i++) {
					addr = null;
					// An entry that fails JSON parsing is printed and skipped, leaving the rest of
					// the results intact.
					try {
						JSONObject rezultat = (JSONObject) matchedStreets
								.get(i);
						addr = new SearchAddress(rezultat);

					} catch (JSONException e) {

						e.printStackTrace();
					}
					// Drops matches whose street name is exactly empty; a null street name still
					// passes this test.
					if (addr != null && !"".equals(addr.street_name)) {
						googleStreets.add(addr);
					}
				}
				return googleStreets;

			}

			return googleStreets;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchAddress> result) {
			isTaskRunning = false;
			geoMatchedAddresses = result;
			// Clears any selection preloaded in onCreate, so only this result can supply
			// coordinates.
			selectedAddress = null;
			// The first match is accepted only if its street name has at least two ", "-separated
			// parts. For example, "Main St, Town" splits into 2 parts and is taken, while "Town"
			// gives 1 part and is not.
			if (geoMatchedAddresses != null && geoMatchedAddresses.size() > 0
					&& geoMatchedAddresses.get(0).street_name
							.split(", ").length >= 2) {

				selectedAddress = geoMatchedAddresses.get(0);
			}
			// Every finished geocode triggers a save attempt, whether it came from the save button
			// or the TextWatcher.
			saveForm();

			super.onPostExecute(result);
		}
	}

	private void refreshAdapter() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static hand-off so a later screen starts without a stale map pick.
		addressFromMap = null;
	}

	@Override
	public String getGAScreenName() {
		return ExistentaAdresa;
	}

}
