/*
 * Fills a restaurant details screen from the global restaurant in CommonUtilities and mirrors the
 * cart total into the activity's action bar. onCreateView builds the e-mail and phone rows once
 * per view by splitting the restaurant's strings, and hides labels and the contact block when no
 * rows result. onViewCreated binds the remaining views to fields, and onResume calls initData only
 * when a restaurant is set, so initData relies on both earlier steps. The image manager is created
 * in onAttach, before any view exists.
 */
package ro.ixnenia.wuxing.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.primitives.GoogleAnalyticsFragment;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ImageManager;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class RestaurantInfo extends GoogleAnalyticsFragment {
	
	public OxygenTextView txtAddressAndDistance;
	public OxygenTextBoldView txtDeliveryPrice;
	public OxygenTextBoldView txtMinimumOrder;
	public ImageView restaurantImage;
	public OxygenTextView txtProgramOpenHours;
	public OxygenTextView txtProgramOpenMinutes;
	public OxygenTextView txtProgramCloseHours;
	public OxygenTextView txtProgramCloseMinutes;
	public LobsterTextView txtOpenClosed;
	public OxygenTextView labelSpecific;
	public OxygenTextBoldView txtSpecific;
	public OxygenTextView txtDescription;
	public LobsterTextView labelRestaurantLocations;
	public OxygenTextBoldView txtDeliveryTime;
	
	private LinearLayout innerContentEmails;
	private LinearLayout innerContentPhones;
	
	private ImageManager mImageManager;
	
	private OxygenTextView topTotalSumContainer;
	
	public RestaurantInfo() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_restaurant_info, container, false); 
		
		((BaseActivity)getActivity()).showLogo();
		
		innerContentEmails = (LinearLayout) root.findViewById(R.id.innerContentEmails);
		if (CommonUtilities.getGlobalRestaurant() != null) {
			if (CommonUtilities.getGlobalRestaurant().display_email != null && CommonUtilities.getGlobalRestaurant().display_email.length() > 0) {
				final String emailDelimiter = ", ";
				final String [] emails = CommonUtilities.getGlobalRestaurant().display_email.split(emailDelimiter);
				for (int i = 0; i < emails.length; i++) {
					final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.row_email, null);
					
					OxygenTextView tv = (OxygenTextView) ll.findViewById(R.id.txtEmail);
					tv.setText(emails[i]);
					// The address is stored as the view's tag as well as its text.
					tv.setTag(emails[i]);
					
					// Inserting at index i keeps the rows in the same order as the source string.
					innerContentEmails.addView(ll, i);
				}
			}
		}
		
		// The count is taken from the container's children, so the label is hidden whenever no row
		// was added, including when no restaurant is set.
		final int emailsCnt = innerContentEmails.getChildCount();
		((LobsterTextView)root.findViewById(R.id.labelEmail)).setVisibility(emailsCnt == 0 ? View.GONE : View.VISIBLE);
		
		innerContentPhones = (LinearLayout) root.findViewById(R.id.innerContentPhones);
		if (CommonUtilities.getGlobalRestaurant() != null) {
			if (CommonUtilities.getGlobalRestaurant().phone_numbers != null && CommonUtilities.getGlobalRestaurant().phone_numbers.length() > 0) {
				final String phoneDelimiter = " / ";
				// As with emails, an empty phone_numbers string adds no row.
				final String [] phones = CommonUtilities.getGlobalRestaurant().phone_numbers.split(phoneDelimiter);
				for (int i = 0; i < phones.length; i++) {
					final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.row_phone, null);
					
					OxygenTextView tv = (OxygenTextView) ll.findViewById(R.id.txtPhone);
					tv.setText(phones[i]);
					tv.setTag(phones[i]);
					
					innerContentPhones.addView(ll, i);
				}
			}
		}
		
		final int phonesCnt = innerContentPhones.getChildCount();
		((LobsterTextView)root.findViewById(R.id.labelPhone)).setVisibility(phonesCnt == 0 ? View.GONE : View.VISIBLE);
		
		((LinearLayout)root.findViewById(R.id.llFRIContactContainer)).setVisibility(emailsCnt == 0 && phonesCnt == 0 ? View.GONE : View.VISIBLE);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		// 30*3600*24 is 2,592,000 as an int; multiplying by 1000L makes the result a long,
		// 2,592,000,000 milliseconds or 30 days, which would not fit in an int.
		mImageManager = new ImageManager(getActivity(), 30*3600*24*1000L);
	}
	
	/**
	 * Every field bound here is used by initData, so the view must exist before onResume reaches
	 * it.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		txtAddressAndDistance = (OxygenTextView)view.findViewById(R.id.txtAddressAndDistance);
		txtMinimumOrder = (OxygenTextBoldView)view.findViewById(R.id.txtMinimumOrder);
		txtDeliveryPrice = (OxygenTextBoldView)view.findViewById(R.id.txtDeliveryPrice);
		restaurantImage = (ImageView)view.findViewById(R.id.restaurantImage);
		txtProgramOpenHours = (OxygenTextView)view.findViewById(R.id.txtProgramOpenHours);
		txtProgramOpenMinutes = (OxygenTextView)view.findViewById(R.id.txtProgramOpenMinutes);
		txtProgramCloseHours = (OxygenTextView)view.findViewById(R.id.txtProgramCloseHours);
		txtProgramCloseMinutes = (OxygenTextView)view.findViewById(R.id.txtProgramCloseMinutes);
		txtOpenClosed = (LobsterTextView)view.findViewById(R.id.txtOpenClosed);
		labelSpecific = (OxygenTextView)view.findViewById(R.id.labelSpecific);
		txtSpecific = (OxygenTextBoldView)view.findViewById(R.id.txtSpecific);
		txtDescription = (OxygenTextView)view.findViewById(R.id.txtDescription);
		labelRestaurantLocations = (LobsterTextView)view.findViewById(R.id.labelRestaurantLocations);
		txtDeliveryTime = (OxygenTextBoldView)view.findViewById(R.id.txtDeliveryTime);
		topTotalSumContainer = (OxygenTextView) ((ActionBarActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.topTotalSumContainer);
	}
	
	/**
	 * Runs on each resume, so restaurant details and the cart total are refreshed whenever the
	 * screen comes back into view.
	 */
	public void onResume() {
		super.onResume();
		
		if (CommonUtilities.getGlobalRestaurant() != null) {
			initData();
		}
	}
	
	/**
	 * The global restaurant must be non-null here; onResume ensures it.
	 */
	public void initData() {
		txtAddressAndDistance.setText(CommonUtilities.getGlobalRestaurant().address);
		
		final String locations_label_txt = String.format(getResources().getString(R.string.label_locations), CommonUtilities.getGlobalRestaurant().name);

		labelRestaurantLocations.setText(locations_label_txt);
		
		// A fee of exactly 0 shows the "free" string; a fee of 7.5 shows "7.50" followed by a
		// space and the restaurant currency name.
		txtDeliveryPrice.setText(CommonUtilities.getGlobalRestaurant().delivery_fee == 0 ? 
				getResources().getString(R.string.txt_free) : String.format("%.2f %s", CommonUtilities.getGlobalRestaurant().delivery_fee, CommonUtilities.getGlobalRestaurant().currency.name));
		
		// The image is requested only when fsid is non-empty; otherwise the image view is removed
		// from the layout.
		if (CommonUtilities.getGlobalRestaurant().fsid != null && CommonUtilities.getGlobalRestaurant().fsid.length() > 0) {	
			// populate image!
			final String img_url = CommonUtilities.getGlobalRestaurant().getPicUrlEx(CommonUtilities.SCREEN_WIDTH, 1.084745762711865);
			
			Log.i("LINK", img_url);
			
			// The URL is set as the tag before displayImage, which is passed a placeholder
			// drawable as well.
			restaurantImage.setTag(img_url);
			mImageManager.displayImage(img_url, restaurantImage, R.drawable.placeholder_restaurant);
		} else {
			restaurantImage.setVisibility(View.GONE);
		}
		
		// Hours and minutes are zero padded, so an opening time of 9:05 shows as "09" and "05";
		// without a start time only a dash is shown.
		if (CommonUtilities.getGlobalRestaurant().time_start != null) {
			txtProgramOpenHours.setText(String.format("%02d", CommonUtilities.getGlobalRestaurant().time_start.getHours()));
			txtProgramOpenMinutes.setText(String.format("%02d", CommonUtilities.getGlobalRestaurant().time_start.getMinutes()));
		} else {
			txtProgramOpenHours.setText("-");
			
			txtProgramOpenMinutes.setVisibility(View.GONE);
		}
		
		if (CommonUtilities.getGlobalRestaurant().medium_delivery_time != null) {
			txtDeliveryTime.setText(String.format("~ %s", CommonUtilities.getGlobalRestaurant().medium_delivery_time));
		}
		
		if (CommonUtilities.getGlobalRestaurant().time_end != null) {
			// The leading dash joins the close time to the open time, so 22:30 shows as "-22" and
			// "30".
			txtProgramCloseHours.setText(String.format("-%02d", CommonUtilities.getGlobalRestaurant().time_end.getHours()));
			txtProgramCloseMinutes.setText(String.format("%02d", CommonUtilities.getGlobalRestaurant().time_end.getMinutes()));
		} else {
			txtProgramCloseHours.setText("-");
			
			txtProgramCloseMinutes.setVisibility(View.GONE);
		}
		
		// Only the closed case sets a text color, using the rosu color resource.
		if (!CommonUtilities.getGlobalRestaurant().is_closed) {
			txtOpenClosed.setText(getResources().getString(R.string.txt_opened));
		} else {
			txtOpenClosed.setText(getResources().getString(R.string.txt_closed));
			txtOpenClosed.setTextColor(getResources().getColor(R.color.rosu));
		}
		// The amount is shown through String.valueOf without two-decimal formatting, unlike the
		// delivery fee.
		txtMinimumOrder.setText(String.valueOf(CommonUtilities.getGlobalRestaurant().minimum_order_ammount) + " " + CommonUtilities.getGlobalRestaurant().currency.name);
		
		// An empty or null cuisines string hides both its label and its value.
		if (CommonUtilities.getGlobalRestaurant().cuisines != null && CommonUtilities.getGlobalRestaurant().cuisines.length() > 0) {
			txtSpecific.setText(CommonUtilities.getGlobalRestaurant().cuisines);
		} else {
			labelSpecific.setVisibility(View.GONE);
			txtSpecific.setVisibility(View.GONE);
		}
		
		if (CommonUtilities.getGlobalRestaurant().description != null && CommonUtilities.getGlobalRestaurant().description.length() > 0) {
			txtDescription.setText(CommonUtilities.getGlobalRestaurant().description);
		}
		
		// Same rule as the listing screen: only lines with a positive quantity count toward
		// showing the total.
		int total_items = 0;
		
		if (CommonUtilities.CART != null) {
			if (CommonUtilities.CART.items != null) {
				for (int i = 0; i < CommonUtilities.CART.items.size(); i++) {
					if (CommonUtilities.CART.items.get(i).quantity > 0) total_items++;
				}
			}
		}
		
		if (total_items > 0) {
			// Unlike the listing fragment, a null currency or currency name is tolerated here and
			// leaves only the amount, for example "42.50".
			topTotalSumContainer.setText(String.format("%.2f%s", CommonUtilities.CART.total_price_with_transport, CommonUtilities.CART.currency != null && CommonUtilities.CART.currency.name != null ? " " + CommonUtilities.CART.currency.name : ""));
			topTotalSumContainer.setVisibility(View.VISIBLE);
		} else {
			topTotalSumContainer.setVisibility(View.GONE);
			topTotalSumContainer.setText("");
		}
		
		
	}

	protected AsyncTask<Void, Void, Void> pAsyncHTTP;
	protected AsyncTask<Void, Void, Void> cAsyncHTTP;
	
	/**
	 * Returns a fixed screen name string for the GoogleAnalyticsFragment base class.
	 */
	@Override
	public String getGAScreenName() {
		return "Despre restaurant";
	}
}
