/*
 * Shows a dialog listing the options of a product's required option groups, and adds the product
 * to the server cart when one is tapped. A tap marks the matching options checked on the shared
 * product model and starts AddToCartAsynctTask, which adds one unit in the background. Back on the
 * UI thread, the task replaces the global cart and copies the product's total cart quantity into
 * the main product list. It then closes both dialogs and reports success to the host activity. The
 * product travels through a static field that newInstance sets, so newInstance must run before
 * onCreateView.
 */
package ro.ixnenia.wuxing.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;

public class OptionsFragment extends DialogFragment {

	/** fragment initializer*/
	public static OptionsFragment newInstance(ProductModel product) {
		final OptionsFragment frag = new OptionsFragment();
		frag.setStyle(
		          R.style.FullHeightDialog,
		          R.style.CustomTheme_Dialog
		      );
	    // mProduct is static rather than per instance, so every instance and every running task
	    // reads the product passed to the latest newInstance call.
	    mProduct = product;
		return frag;
	}

	private ImageButton btnClose;
	private View loaderView;
	private LinearLayout containerOptions;
	private AddToCartAsynctTask aAsynctTask;
	private ProductOption mProductOption;
	/**
	 * Created on the first task run and reused by later runs, so the spinner layout and its
	 * animation are set up only once.
	 */
	protected ProgressDialog pProgDlg;
	private static ProductModel mProduct;

	public interface OnOptionSelected {

		public void onOptionSelected(boolean result);
	}

	OnOptionSelected mListener;

	/**
	 * The host activity must implement OnOptionSelected; any other host fails here with a
	 * ClassCastException naming the activity, not later when the result is delivered.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnOptionSelected) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " - OnOptionSelected");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.dialog_fragment_options, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		btnClose = (ImageButton) v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OptionsFragment.this.getDialog().dismiss();
			}
		});
		
		containerOptions = (LinearLayout)v.findViewById(R.id.containerOptions);
		// Only required groups get rows. Each required group writes its question into the same
		// label1, so with several groups the last one's question shows. Rows are inserted at index
		// i, so a later group's rows land before an earlier group's.
		for(ProductOptionGroup pog:mProduct.options){
			if(pog.required){
				
				((LobsterTextView)v.findViewById(R.id.label1)).setText(pog.question);
				
				for(int i = 0; i<pog.options.size();i++){
					LinearLayout row = (LinearLayout)inflater.inflate(R.layout.row_product_option_fragment, null);
					((LobsterTextView)row.findViewById(R.id.tvProductOptionName)).setText(pog.options.get(i).name);
					// A full-price group shows the sum of the product and option prices; otherwise
					// the option price is shown as a surcharge with a leading plus sign.
					if(pog.is_full_price){
						((OxygenTextBoldView)row.findViewById(R.id.tvProductOptionPrice)).setText(String.valueOf(mProduct.price+pog.options.get(i).price));
					}else{
						((OxygenTextBoldView)row.findViewById(R.id.tvProductOptionPrice)).setText("+" + String.valueOf(pog.options.get(i).price));
					}
							((OxygenTextBoldView)row.findViewById(R.id.tvProductOptionCurrency)).setText(pog.options.get(i).currency.name);
					((LinearLayout)row.findViewById(R.id.optRow)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Every option in any group whose id equals the tapped one is checked,
							// including same-id options in other groups. The flags stay set on the
							// shared product model, and the task later checks each default option
							// as well.
							mProductOption = (ProductOption) v.getTag();
							for(ProductOptionGroup pogr:mProduct.options){
								for(ProductOption po:pogr.options){
									if(po.id == mProductOption.id){
										po.isChecked = true;
									}
								}
							}
							
							aAsynctTask = new AddToCartAsynctTask();
							aAsynctTask.execute(null, null, null);
							

						}
					});
					row.setTag(pog.options.get(i));
					containerOptions.addView(row, i);
				}
			}
		}
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The server result travels through tempCart, not the AsyncTask result: doInBackground always
	 * returns null, so onPostExecute reads the field and ignores its parameter.
	 */
	class AddToCartAsynctTask extends AsyncTask<Void, Void, Cart> {
		private Cart tempCart;

		@Override
		protected Cart doInBackground(Void... params) {
			
			// The cart line carries the whole shared product with quantity 1; option choices
			// travel as isChecked flags on its option groups.
			CartItem item = new CartItem();
			if (mProduct.options != null && mProduct.options.size() > 0) {
				for (ProductOptionGroup group : mProduct.options) {
					for (ProductOption option : group.options) {
						if (option.is_default)
							option.isChecked = true;
					}
				}
			}
			item.product = mProduct;
			item.quantity = 1;

			tempCart = null;

			// Sends the line with the global restaurant's currency and delivery zone and the
			// current CART_ID and CART, which OrderPlaced resets to -1 and null after an order.
			tempCart = ServerUtilities.addToCart(getActivity(), item,
					CommonUtilities.getGlobalRestaurant().currency.id,
					CommonUtilities.getGlobalRestaurant().delivery_zone_id,
					CommonUtilities.CART_ID, CommonUtilities.CART);


			return null;
		}

		@Override
		protected void onPreExecute() {
			if (pProgDlg == null) {
				pProgDlg = new ProgressDialog(getActivity());
				if (loaderView == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					loaderView = inflater.inflate(R.layout.spinner, null);
				}
				Animation animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.rotate);
				loaderView.startAnimation(animation);
				pProgDlg.setIndeterminate(true);
				pProgDlg.setCancelable(false);
				pProgDlg.setCanceledOnTouchOutside(false);
				pProgDlg.show();
				// The spinner is set after show() so that it replaces the layout the
				// ProgressDialog installs when it is first shown.
				pProgDlg.setContentView(loaderView);
				pProgDlg.getWindow().setGravity(Gravity.CENTER);
			} else {
				pProgDlg.show();
			}
		}

		@Override
		protected void onPostExecute(Cart result) {
			super.onPostExecute(result);
			// Only a cart with a positive id replaces the global cart. On any other result the
			// dialog still closes and the listener receives false.
			if (tempCart != null && tempCart.cart_id > 0) {
				CommonUtilities.CART = tempCart;				
				// This sums the quantities of the product's cart lines: lines of quantity 3 and 1
				// give 4.
				int qty = 0;
				for (CartItem cItem : CommonUtilities.CART.items) {					
					if (cItem.product.id == mProduct.id) {
						qty += cItem.quantity;
					}
				}

				// Every matching CartItem in the main product list receives the total, so the list
				// reflects how many units of this product the cart now holds.
				for (SectionItem sItem : CommonUtilities
						.getMainProductsList()) {
					for (CartItem sCartItem : sItem.mProducts) {
						if (sCartItem.product.id == mProduct.id) {
							sCartItem.quantity = qty;
						}
					}
				}
			}
			if (pProgDlg != null) {
				pProgDlg.dismiss();
			}
			aAsynctTask = null;
			// The dialog closes and the listener fires only after the global cart and list
			// quantities are updated, so the host reads the new state.
			OptionsFragment.this.getDialog().dismiss();
			mListener.onOptionSelected(tempCart != null && tempCart.cart_id > 0);
		}

	}

}
