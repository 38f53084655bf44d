/*
 * Turns the shared cart in CommonUtilities.CART into an order screen. On each resume it picks a
 * delivery address, using the cart's own address and falling back to the stored default. It then
 * shows the logged-in profile, rebuilds one row per cart item, and fills in the totals and the
 * delivery fee. initView binds the views and wires the profile, address and place-order buttons,
 * which open other screens for a result or send the order on a background task. onResume needs the
 * fields that initView sets, and pProgDlg is shared between the order task and onDetach.
 */
package ro.ixnenia.wuxing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.primitives.GoogleAnalyticsFragment;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerResponse;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class CartFragment extends GoogleAnalyticsFragment {
	private OxygenTextView topTotalSumContainer;
	private LobsterTextView labelAdresa;
	private LobsterButton btnPlaceOrder;
	private Button btnProfileAction;
	private OxygenButton btnAddressAction;

	private OxygenTextView txtAdresaDefault;
	private TextView txtAfisareProfil;
	private LinearLayout productsContainer;
	private LinearLayout containerCostTransport;

	private OxygenTextBoldView txtTotalOrderCurrency;
	private OxygenTextView txtDeliveryInteger;
	private OxygenTextView txtDeliveryCurrency;
	private OxygenTextView txtDeliveryDecimal;
	private OxygenTextBoldView txtTotalOrderPriceInteger;
	private OxygenEditText editTxtOrderInstructions;
	/**
	 * Created on the first order and reused by later ones, which only show it again.
	 */
	private ProgressDialog pProgDlg;
	private View loaderView;
	/**
	 * The address sent with the order, recomputed on every resume and read by the address and
	 * place-order buttons.
	 */
	private AddressModel mAddress;
	private AsyncTask<Void, Void, Cart> mPlaceOrderAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_cart, container, false);
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// An order still running ends without this screen; its dialog goes with it.
		if (pProgDlg != null) {
			pProgDlg.dismiss();
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView() is null until onCreateView has returned a view, and then nothing is refreshed.
		if (getView() != null) {
			// Reset so that an address from an earlier resume never carries over; a
			// delivery_addr_id of -1 or below means the cart has no chosen address.
			mAddress = null;
			if (CommonUtilities.CART != null && CommonUtilities.CART.delivery_addr_id > -1) {
				mAddress = CommonUtilities.getDBHelper().getAddress(CommonUtilities.CART.delivery_addr_id);
			}
			if (mAddress == null) mAddress = CommonUtilities.getDBHelper().getDefaultAddress();

			// Normally onViewCreated has already run initView; this covers a resume where the
			// bound fields are still null.
			if (btnAddressAction == null) {
				this.initView(this.getView());
			}
			// An address without a street name counts as no address, so the button offers Add and
			// the address text is cleared.
			if (mAddress != null && mAddress.street_name != null) {
				this.btnAddressAction.setText(R.string.txt_change);
				txtAdresaDefault.setText(mAddress.getFullText());
			} else {
				this.btnAddressAction.setText(R.string.txt_add);
				txtAdresaDefault.setText("");
			}



			// Profile
			if (CommonUtilities.LOGGED_USER != null && 
					CommonUtilities.LOGGED_USER.id > 0 &&
					CommonUtilities.LOGGED_USER.status != 0) {
				// The profile text needs a positive id and a nonzero status; in the other case
				// only the button text changes and txtAfisareProfil keeps its earlier text.
				this.btnProfileAction.setText(R.string.txt_change);
				txtAfisareProfil.setText(String.format("%s %s \n %s", 
						CommonUtilities.LOGGED_USER.name,
						CommonUtilities.LOGGED_USER.surname,
						CommonUtilities.LOGGED_USER.phone_no));
			} else{
				this.btnProfileAction.setText(R.string.txt_add);
			}


			// Order
			int total_items = 0;
			// total_items counts only rows with a positive quantity and decides later whether the
			// action-bar total is shown.
			if (CommonUtilities.CART != null && CommonUtilities.CART.cart_id > 0) {
				productsContainer = (LinearLayout) this.getView().findViewById(R.id.productsContainer);
				// Cleared before rebuilding so that repeated resumes do not stack duplicate rows.
				productsContainer.removeAllViews();
				for(int i = 0; i < CommonUtilities.CART.items.size(); i++) {
					final CartItem item = CommonUtilities.CART.items.get(i); 
					// Every item gets a row, even at zero quantity, so row index i matches item
					// index i, which the tags and addView(viewTemp, i) rely on.
					View viewTemp = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.row_cart_item, null, false);  
					if (item.quantity > 0) {
						total_items++;
						LobsterTextView txtProductName;
						OxygenTextView txtProductContent;
						OxygenTextView txtProductPriceInteger;
						OxygenTextView txtProductPriceDecimal;
						OxygenTextView txtProductCurrency;
						OxygenTextView txtProductQty;
						ImageButton btnQtyUp;
						ImageButton btnQtyDown;
						RelativeLayout rlHolder;
						txtProductName = (LobsterTextView) viewTemp.findViewById(R.id.txtProductName);
						txtProductContent = (OxygenTextView) viewTemp.findViewById(R.id.txtProductContent);
						txtProductPriceInteger = (OxygenTextView) viewTemp.findViewById(R.id.txtProductPriceInteger);
						txtProductPriceDecimal = (OxygenTextView) viewTemp.findViewById(R.id.txtProductPriceDecimal);
						txtProductCurrency = (OxygenTextView) viewTemp.findViewById(R.id.txtProductCurrency);
						txtProductQty = (OxygenTextView) viewTemp.findViewById(R.id.txtProductQty);
						btnQtyUp = (ImageButton) viewTemp.findViewById(R.id.btnQtyUp);
						btnQtyDown = (ImageButton) viewTemp.findViewById(R.id.btnQtyDown);
						rlHolder = (RelativeLayout) viewTemp.findViewById(R.id.rlHolder);

						// With a null product the row stays visible with its layout defaults and
						// no click handler.
						if (item.product != null) {
							txtProductName.setText(item.product.name);
							// Checked options from all groups are joined with ", ", so checked
							// "Cheese" and "Ham" give "Cheese, Ham".
							String selected_items = "";
							if (item.product.options != null && item.product.options.size() > 0) {
								for(ProductOptionGroup option_group: item.product.options) {
									for(ProductOption po: option_group.options) {
										if (po.isChecked) {
											if (selected_items.length() == 0) {
												selected_items += po.name; 	
											} else {
												selected_items += ", " + po.name;
											}
										}
									}
								}
							}
							txtProductContent.setText(selected_items);
								
							// The total's string form is split at the point: "12.5" shows as "12"
							// and ".50", and "12.0" as "12" and ".00"; two or more decimal digits
							// are shown as they stand.
							String[] splitter = String.valueOf(item.product_price_total).split("\\.");
							txtProductPriceInteger.setText(String.format(Locale.US, "%s", splitter[0]));
							txtProductPriceDecimal.setText(String.format(Locale.US, ".%s", (splitter[1].length() == 1 ? splitter[1] + "0" : splitter[1])));
							txtProductCurrency.setText(item.product.currency.name);							

							txtProductQty.setText(String.valueOf(item.quantity) + "x");
							// Each tag holds the item index, which the click handler reads back to
							// look the item up in the cart at click time.
							txtProductQty.setTag(i);
							btnQtyUp.setTag(i);
							btnQtyDown.setTag(i);
							rlHolder.setTag(i);

							rlHolder.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int position = (Integer) v.getTag();
									// The index is checked against the cart as it is when clicked,
									// since the item list may have changed since the rows were
									// built.
									if(CommonUtilities.CART != null && 
											CommonUtilities.CART.items != null && 
											CommonUtilities.CART.items.size() >= position + 1
											) {
										// The cast needs the host activity to be a
										// ProductsActivity.
										CartItem item = CommonUtilities.CART.items.get(position);
										((ProductsActivity) getActivity()).openProduct(item.product.id, item, false); 
									}
								}
							});
						}
					} else{
						viewTemp.setVisibility(View.GONE);
					}
					// Rows are added in item order, so index i never exceeds the current child
					// count.
					productsContainer.addView(viewTemp, i);
				}
				
				// Formatted with the default locale, so 45.5 becomes "45.50", or "45,50" where the
				// comma is the decimal mark.
				txtTotalOrderPriceInteger.setText(String.format("%.2f", CommonUtilities.CART.total_price_with_transport));
				if (CommonUtilities.CART.currency != null && CommonUtilities.CART.currency.name != null) {
					txtTotalOrderCurrency.setText(CommonUtilities.CART.currency.name);
				}
			}

			// With a null cart or a cart_id of 0 or less, total_items stays 0 and the top total is
			// hidden.
			if (total_items > 0) {
				// The format's space plus the leading space of the currency part give, for
				// example, "45.50  lei" with two spaces.
				topTotalSumContainer.setText(String.format("%.2f %s",
						CommonUtilities.CART.total_price_with_transport,
						(CommonUtilities.CART.currency != null && CommonUtilities.CART.currency.name != null ? 
								" " + CommonUtilities.CART.currency.name : "")));
				topTotalSumContainer.setVisibility(View.VISIBLE);
			} else{
				topTotalSumContainer.setVisibility(View.GONE);
				topTotalSumContainer.setText("");
			}

			displayDeliveryBox();

			// Closes the progress dialog that the host activity may have opened while this screen
			// was loading.
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).stopProgressDlg();
			}
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.initView(view);
	}
	
	public void initView(View view) {
		// The top total lives in the action bar's custom view, not in this fragment's layout, so
		// the host must be an ActionBarActivity with a custom view set.
		topTotalSumContainer = (OxygenTextView) ((ActionBarActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.topTotalSumContainer);
		labelAdresa = (LobsterTextView) view.findViewById(R.id.label_adresa);
		// Makes the label focusable in touch mode so that requestFocus can take effect on it.
		labelAdresa.setFocusableInTouchMode(true);
		labelAdresa.requestFocus();
		
		txtAdresaDefault = (OxygenTextView) view.findViewById(R.id.txtAdresaDefault);
		txtAfisareProfil = (TextView) view.findViewById(R.id.txtAfisareProfil);
		txtTotalOrderPriceInteger = (OxygenTextBoldView) view.findViewById(R.id.txtTotalOrderPriceInteger);
		txtTotalOrderCurrency = (OxygenTextBoldView) view.findViewById(R.id.txtTotalOrderCurrency);
		
		// The place-order button is the layout view with the id btnAddToCart.
		btnPlaceOrder = (LobsterButton) view.findViewById(R.id.btnAddToCart);
		btnProfileAction = (Button) view.findViewById(R.id.btnProfileAction);
		btnAddressAction = (OxygenButton) view.findViewById(R.id.btnAddressAction);
		editTxtOrderInstructions = (OxygenEditText) view.findViewById(R.id.editTxtOrderInstructions);
		containerCostTransport = (LinearLayout) view.findViewById(R.id.containerCostTransport);
		txtDeliveryInteger = (OxygenTextView) view.findViewById(R.id.txtDeliveryInteger);
		txtDeliveryDecimal = (OxygenTextView) view.findViewById(R.id.txtDeliveryDecimal);
		txtDeliveryCurrency = (OxygenTextView) view.findViewById(R.id.txtDeliveryCurrency);
		
		btnProfileAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The request code for the registration path; it is replaced when a user with a
                // positive id exists.
                int rcode = RegisterActivity.START_CODE;
				Intent intentAccount;
				// This test checks only the id, while onResume also needs a nonzero status before
				// it shows the profile.
				if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.id > 0) {
					intentAccount = new Intent(getActivity(), EditProfileActivity.class);
                    rcode = EditProfileActivity.START_CODE;
				} else {
					intentAccount = new Intent(getActivity(), RegisterActivity.class);
					// PRE_ORDER marks that registration was started from the cart.
					intentAccount.putExtra("PRE_ORDER", true);
				}
				//  Bring an existing instance of the activity to the front
				intentAccount.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// When the started screen returns, onResume runs again and re-reads the address
				// and profile.
				startActivityForResult(intentAccount, rcode);
			}
		});

		btnAddressAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentAccount;
				// Uses the same test as onResume: an address with a street name opens the list,
				// any other case opens the form for a new address.
				if (mAddress != null && mAddress.street_name != null) {
					// Show list
					intentAccount = new Intent(getActivity(), AddressesActivity.class);
				}
				else {
					intentAccount = new Intent(getActivity(), AddNewAddress.class);
				}
				//  Bring an existing instance of the activity to the front
				intentAccount.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intentAccount, 99);
			}
		});



		btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: network, then a non-empty cart, then a user, then an
				// address, and only after all of them is the order sent.
				if (!CommonUtilities.isNetworkAvailable()) {
					Toast.makeText(
							getActivity(), 
							getResources().getString(R.string.no_network_message),
							Toast.LENGTH_SHORT
							).show();
				} else if (CommonUtilities.CART != null && CommonUtilities.CART.items.size() > 0) {
					// The item count includes zero-quantity items, so a cart whose items are all
					// at zero still gets past this point.
					if (CommonUtilities.LOGGED_USER == null) {
						Intent intent = new Intent(getActivity(), RegisterActivity.class);
						intent.putExtra("PRE_ORDER", true);
						startActivityForResult(intent, RegisterActivity.START_CODE);
					} else if (mAddress == null){
						// Without an address the order is blocked by a dialog that can only be
						// closed with OK.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builder.setCancelable(false);
						builder.setTitle(R.string.txt_cart);
						builder.setMessage(R.string.txt_address_required);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// The instructions text always replaces the cart's observations, even when
						// it is empty.
						if (editTxtOrderInstructions.getText().toString() != null) {
							CommonUtilities.CART.observations = editTxtOrderInstructions.getText().toString();
						}
						
						// If addOrder throws, response is an error that the dialog shows. The Cart
						// result is always null and carries no data.
						mPlaceOrderAsyncTask = new AsyncTask<Void, Void, Cart>() {
							// Written in doInBackground and read in onPostExecute; AsyncTask makes
							// the background write visible on the UI thread.
							private ServerResponse response;								
							@Override
							protected Cart doInBackground(Void... params) {
								try {
									// Save order details 
									response = ServerUtilities.addOrder(CommonUtilities.CART, mAddress);
								} catch (Exception e) {
									e.printStackTrace();
									// Uses the application context, which does not depend on the
									// fragment still being attached.
									response = new ServerResponse(true, CommonUtilities.appContext.getString(R.string.server_communication_error));
								}	
								return null;
							}
							
							@Override
							protected void onPostExecute(Cart result) {
								// Dismissed before any other step so that the dialog closes on
								// every outcome.
								if (pProgDlg != null) {
									pProgDlg.dismiss();
								}
								// The request failed before any response was received, or the
								// screen was left meanwhile
								if (response == null || getActivity() == null) {
									super.onPostExecute(result);
									return;
								}
								if (response.isError) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									builder.setCancelable(false);
									builder.setMessage(response.message);
									AlertDialog dialog = builder.create();
									dialog.show();
								}
								else {
									// On success with non-empty params, OrderPlaced opens with the
									// server's message; if "data" or "message" is absent, an empty
									// message is passed, and with empty params nothing more
									// happens.
									if(response.params.length() > 0) {										
										String message = "";
										try {
											message = response.params.getJSONObject("data").getString("message");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										Intent intent = new Intent(getActivity(), OrderPlaced.class);
										intent.putExtra("MESSAGE", message);
										startActivity(intent);
									} 
								}
								super.onPostExecute(result);
							}
							
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// The first order builds the dialog with the rotating spinner
								// view; later orders reuse it as it is.
								if (pProgDlg == null) {
									pProgDlg = new ProgressDialog(getActivity());
									if (loaderView == null) {
										LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
										loaderView = inflater.inflate(R.layout.spinner, null);
									}
									Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
									loaderView.startAnimation(animation);
									pProgDlg.setIndeterminate(true);
									pProgDlg.setCancelable(false);
									pProgDlg.setCanceledOnTouchOutside(false);
									pProgDlg.show();
									// setContentView runs after show(), so the spinner view
									// replaces the dialog's default content.
									pProgDlg.setContentView(loaderView);
									pProgDlg.getWindow().setGravity(Gravity.CENTER);
								}
								else{
									pProgDlg.show();
								}
							}
						}.execute(null, null, null);
					}
				} else{
					// Reached when the cart is null or has no items at all.
					Toast.makeText(getActivity(), R.string.txt_no_products, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Picks the delivery fee: the cart's override when it is positive, otherwise the restaurant's
	 * fee when positive, otherwise 0, which hides the fee box; for example, 7.5 shows as "7." and
	 * "50".
	 */
	public void displayDeliveryBox() {
		double cost_transport = 0;
		if (CommonUtilities.CART != null && 
				CommonUtilities.CART.delivery_cost_overide != null && 
				CommonUtilities.CART.delivery_cost_overide > 0.0) {
			cost_transport = CommonUtilities.CART.delivery_cost_overide;
		} else if (CommonUtilities.getGlobalRestaurant() != null && 
				CommonUtilities.getGlobalRestaurant().delivery_fee > 0.0) {
			cost_transport = CommonUtilities.getGlobalRestaurant().delivery_fee;
		}
		
		if (cost_transport > 0.0) {
			String[] splitter = String.valueOf(cost_transport).split("\\.");
			// Here the integer part carries the point, unlike the item rows, where the decimal
			// part does.
			txtDeliveryInteger.setText(String.format(Locale.US, "%s.", splitter[0]));
			txtDeliveryDecimal.setText(String.format(Locale.US, "%s", (splitter[1].length() == 1 ? splitter[1] + "0" :splitter[1])));
			if (CommonUtilities.CART != null && CommonUtilities.CART.currency != null) {
				txtDeliveryCurrency.setText(CommonUtilities.CART.currency.name);
			} else{
				txtDeliveryCurrency.setText("");
			}
			
			txtDeliveryCurrency.setVisibility(View.VISIBLE);
			containerCostTransport.setVisibility(View.VISIBLE);
		} else{
			txtDeliveryCurrency.setVisibility(View.GONE);
			containerCostTransport.setVisibility(View.GONE);
		}
	}
	
	@Override
	public String getGAScreenName() {
		// A fixed screen name reported to analytics.
		return "Comanda mea";
	}

}
