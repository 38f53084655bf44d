/*
 * Lists stored addresses in a single-choice ListView and treats the checked row as the default
 * address. Tapping a row rewrites the default flag in the database. The remove button deletes the
 * checked row, and the edit button opens AddNewAddress with that row's id. Adding or editing uses
 * request code REQUEST_FOR_NEW_ADDRESS, and onActivityResult reloads the list from the database
 * and re-marks the defaults. getData and the remove handler switch between the list container and
 * the empty-state container.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.AddressesAdapter;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenCheckedTextView;

public class AddressesActivity extends BaseActivity {
	public static final int START_CODE = 3000;
	/**
	 * Set as the result whenever a row is tapped, so the calling screen can tell the default may
	 * have changed.
	 */
	public static final int RESULT_ADDR_CHANGED = 99;
	private ArrayList<AddressModel> addresses;
	private AddressesAdapter mAddressesAdapter;
	private OxygenButton btnRemoveAddress, btnEditAddress;
	private OxygenButton btnAddNew;
	private ListView listView;
	/**
	 * Equals the result code AddNewAddress sets on a successful save, but onActivityResult checks
	 * only the request code.
	 */
	private final int REQUEST_FOR_NEW_ADDRESS = 667;
	private LobsterTextView toNewAddress;
	private LinearLayout containerNoAddresses;
	private LinearLayout listContainerV1;
	/**
	 * Row position of the last tap; cleared to -1 when the default row is removed.
	 */
	private int selected_address = -1;

	@Override
	public void onCreate(Bundle sBundle) {

		super.onCreate(sBundle);
		setContentView(R.layout.activity_my_addresses);
		initMainMenu(R.id.drawer_layout_addr);
		addresses = new ArrayList<AddressModel>();
		initView();
		initActions();
		getData();
	}

	private void initView() {
		containerNoAddresses = (LinearLayout) findViewById(R.id.containerNoAddresses);
		listContainerV1 = (LinearLayout) findViewById(R.id.listContainerV1);
		btnAddNew = (OxygenButton) findViewById(R.id.btnAddNew);
		btnRemoveAddress = (OxygenButton) findViewById(R.id.btnRemoveAddress);
		btnEditAddress = (OxygenButton) findViewById(R.id.btnEditAddress);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		listView.setCacheColorHint(android.R.color.transparent);
		listView.setSelector(android.R.color.transparent);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		toNewAddress = (LobsterTextView) findViewById(R.id.toNewAddress);
		setCustomTitle(R.string.txt_myaddresses);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				selected_address = arg2;
				
				try {
					if (selected_address != -1) {
						AddressModel selectedAddress = mAddressesAdapter
								.getItem(selected_address);
						// The flag is set on the in-memory model first. updateAddress is written
						// only when resetDefaultAddress returns a positive value, so otherwise the
						// change stays in memory.
						selectedAddress.is_default = 1;
						if (CommonUtilities.getDBHelper()
								.resetDefaultAddress() > 0) {
							CommonUtilities.getDBHelper().updateAddress(
									selectedAddress);
						}
					}
					// Zeroes the last fetch time whether or not the update was written; exceptions
					// are printed and swallowed, and the result is still set.
					CommonUtilities.setLastFetchTime(0L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setResult(RESULT_ADDR_CHANGED);
			}
		});
	}

	private void initActions() {
		btnAddNew.setOnClickListener(newAddress);
		toNewAddress.setOnClickListener(newAddress);

		btnRemoveAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = listView.getCheckedItemPosition();
				// Acts only on a checked row whose position is within the adapter's range; the
				// unchecked position is -1.
				if (mAddressesAdapter != null && index >= 0
						&& mAddressesAdapter.getCount() > index) {
					AddressModel selected = mAddressesAdapter
							.getItem(index);
					if (selected != null) {
						if (selected.is_default == 1) {
							selected_address = -1;
						}
						// Deletes through the DAO first, then removes the row from the adapter so
						// the list matches the database.
						CommonUtilities.getDBHelper().getAddressDao()
								.delete(selected);
						mAddressesAdapter.remove(selected);
						mAddressesAdapter.notifyDataSetChanged();
						if (mAddressesAdapter.getCount() == 0) {
							btnRemoveAddress.setVisibility(View.GONE);
							btnEditAddress.setVisibility(View.GONE);
							containerNoAddresses.setVisibility(View.VISIBLE);
							listContainerV1.setVisibility(View.GONE);
						}
						// When exactly one address remains, it is promoted to default and written
						// back.
						if (mAddressesAdapter.getCount() == 1) {
							AddressModel newDefaultAddress = mAddressesAdapter.getItem(0);
							newDefaultAddress.is_default = 1;
							CommonUtilities.getDBHelper().updateAddress(
									newDefaultAddress);
						}
					}
				}
			}
		});

		btnEditAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = listView.getCheckedItemPosition();
				try {
					// Checks only the upper bound; any exception from an out-of-range lookup is
					// printed and swallowed.
					if (mAddressesAdapter.getCount() > index) {
						AddressModel selected = mAddressesAdapter
								.getItem(index);
						if (selected != null) {
							Intent intentAddAddress = new Intent(
									AddressesActivity.this,
									AddNewAddress.class);
							intentAddAddress.addFlags(
									Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(
											Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intentAddAddress.putExtra("ADDRESS_ID",
									selected.id);
							startActivityForResult(intentAddAddress,
									REQUEST_FOR_NEW_ADDRESS);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

		/**
		 * Creates the adapter only when there are stored addresses, so mAddressesAdapter stays
		 * null on an empty first load; onActivityResult handles that case.
		 */
		private void getData() {
			addresses = CommonUtilities.getDBHelper().getAddresses();
			if (addresses != null && addresses.size() > 0) {
				mAddressesAdapter = new AddressesAdapter(this,
						R.layout.radio_item, addresses);
				listView.setAdapter(mAddressesAdapter);
				btnRemoveAddress.setVisibility(View.VISIBLE);
				btnEditAddress.setVisibility(View.VISIBLE);
				// Called only after the adapter exists, because checkDefaultAddress iterates over
				// its data.
				checkDefaultAddress();
				containerNoAddresses.setVisibility(View.GONE);
				listContainerV1.setVisibility(View.VISIBLE);
			} else {
				btnRemoveAddress.setVisibility(View.GONE);
				btnEditAddress.setVisibility(View.GONE);
				containerNoAddresses.setVisibility(View.VISIBLE);
				listContainerV1.setVisibility(View.GONE);
		}
	}

		@Override
		protected void onResume() {
			super.onResume();

		}

		private View.OnClickListener newAddress = new View.OnClickListener() {

			public void onClick(View v) {
				Intent intentAddAddress = new Intent(AddressesActivity.this,
						AddNewAddress.class);
				intentAddAddress.addFlags(
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(
						Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intentAddAddress, REQUEST_FOR_NEW_ADDRESS);
			}
		};

		@Override
		protected void onNetworkIsBack() {
		}

		@Override
		protected void onNetworkIsGone() {
		}

		// reloads the list after an address was added or edited
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Reloads on the request code alone, so returning from AddNewAddress by any route,
			// including a cancel, refreshes the list.
			if (requestCode == REQUEST_FOR_NEW_ADDRESS) {
				addresses = CommonUtilities.getDBHelper().getAddresses();
				if (mAddressesAdapter != null) {
					// Reuses the existing adapter by clearing and refilling it, so the ListView
					// keeps the same adapter instance.
					mAddressesAdapter.clear();
					for (AddressModel address : addresses) {
						mAddressesAdapter.add(address);
					}
					mAddressesAdapter.notifyDataSetChanged();
				} else {
					mAddressesAdapter = new AddressesAdapter(this,
							R.layout.radio_item, addresses);
					listView.setAdapter(mAddressesAdapter);
				}
				// Buttons and list are revealed only when addresses exist; nothing here hides them
				// when the reload is empty.
				if (addresses.size() > 0) {
					btnRemoveAddress.setVisibility(View.VISIBLE);
					btnEditAddress.setVisibility(View.VISIBLE);
					containerNoAddresses.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listContainerV1.setVisibility(View.VISIBLE);
				}
				checkDefaultAddress();
				// Zeroes the last fetch time after every reload, the same as after a tap on a row.
				CommonUtilities.setLastFetchTime(0L);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Requires a non-null adapter. Default rows are checked and coloured green, others grey.
		 * getChildAt covers only views currently laid out, counted from the first visible row, and
		 * a missing view fails instanceof and is skipped.
		 */
		private void checkDefaultAddress() {
			int i = 0;
			for (AddressModel adr : mAddressesAdapter.data) {
				if (adr.is_default == 1) {
					listView.setItemChecked(i, true);
					// Converts the adapter position to a child index. With the first visible row
					// at 3, item 5 maps to child 2, while item 1 gives -2 and no view.
					View check = listView.getChildAt(i - listView.getFirstVisiblePosition());
					if (check instanceof OxygenCheckedTextView) {
						((OxygenCheckedTextView) check)
								.setTextColor(getResources().getColor(R.color.verde28));
					}
				} else {
					View check = listView.getChildAt(i - listView.getFirstVisiblePosition());
					if (check instanceof OxygenCheckedTextView) {
						((OxygenCheckedTextView) check)
								.setTextColor(getResources().getColor(R.color.griCC));
					}
				}
				i++;
			}
		}

		@Override
		public String getGAScreenName() {
			return "Adresele mele";
		}

}
