/*
 * Shows one product's details and lets the user choose its options and quantity, then adds it to
 * the shared cart or replaces an existing cart line with it. onCreateView reads the arguments: the
 * product id, an optional cart item to edit, and the cart-button flag. onViewCreated binds the
 * views and starts ProductAsyncTask, which loads the product and its option groups from the local
 * database and fills two expandable lists, one for required groups and one for optional groups.
 * Option clicks and the quantity buttons recompute the shown total from the product price plus the
 * selected totals of both adapters. The main button validates required groups with continueToCart
 * before starting the add task or the remove-then-add update task, and onPause cancels any task
 * still running.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.ProductOptionsExAdapter;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.primitives.GoogleAnalyticsFragment;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ImageManager;
import ro.ixnenia.wuxing.utils.OlivieraJsonUtils;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class ProductFragment extends GoogleAnalyticsFragment {

	/**
	 * Stays -1 when the PRODUCT_ID argument is missing; onViewCreated closes the fragment for any
	 * value <= 0.
	 */
	protected int			pProductId			= -1;
	protected int			mCartItemId			= -1;
	/**
	 * The item being built on screen; its quantity and product feed every total computation. When
	 * a cart item is being edited, onCreateView replaces this object with that item.
	 */
	protected CartItem mCartItem = new CartItem();
	/**
	 * Cart item to edit, from the CARTITEM argument or setAuxCartItem. Edit mode is on when it is
	 * non-null with id > 0: the button text changes, the update listener is used, and the stored
	 * total is shown.
	 */
	protected CartItem		auxCartItem			= null;

	protected OxygenTextView  topTotalSumContainer;
	private Button imgCart;
	// LAYOUT ELEMENTS
	protected OxygenTextBoldView	tvProductQtyValue;
	protected OxygenTextBoldView	tvProductTotalInteger;
	protected OxygenTextBoldView	tvProductTotalDecimal;
	protected OxygenTextBoldView	tvProductTotalCurrency;
	protected OxygenTextView		tvProductDesc;
	protected ExpandableListView	exlvProductReqSettings;
	protected View					exlvProductReqSettingsBorderBottom;
	protected ExpandableListView	exlvProductOptions;
	protected View					exlvProductOptionsBorderBottom;
	protected ScrollView			svProductMain;
	protected LobsterButton			btnAddToCart;
	protected OxygenEditText		editSpecial_instructions;
	protected TextView				tvProductSpecialInstText;
	protected ImageButton			btnQtyDown;
	protected ImageButton			btnQtyUp;
	protected ImageView				ivProductMain;
	protected ProductOptionsExAdapter		pAdapterReq;
	protected ProductOptionsExAdapter		pAdapterOpt;
	protected ImageManager					pImgMgr;

	//ASYNCTASK
	private ProductAsyncTask			pAsyncTask;
	private AddToCartAsyncTask aAsyncTask;
	private UpdateToCartAsynctTask uAsyncTask;
	// FLAGS
	private boolean DISPLAY_CART_BUTTON = true;
	// PROPERTIES
	private String specialInstructions = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// getArguments() must be non-null here. Without the flag the cart button is shown, and
		// without an id the fragment closes itself in onViewCreated.
		DISPLAY_CART_BUTTON = getArguments().getBoolean("DISPLAY_CART_BUTTON", true);
		pProductId = getArguments().getInt("PRODUCT_ID", -1);

		// Only a CartItem value is taken. If the argument is absent, auxCartItem keeps whatever
		// setAuxCartItem stored before this call.
		if ((CartItem) getArguments().get("CARTITEM") != null && getArguments().get("CARTITEM") instanceof CartItem) {
			auxCartItem = (CartItem) getArguments().get("CARTITEM");
			
		}
		// From here on mCartItem and auxCartItem refer to the same object, so quantity changes are
		// made on the edited item itself.
		if(auxCartItem != null){
			mCartItem = auxCartItem;
		}
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_product_main, container, false);
		return root;
	}

	/**
	 * Affects mCartItem only if called before onCreateView, which copies auxCartItem into
	 * mCartItem. A CARTITEM argument overrides it.
	 */
	public void setAuxCartItem(CartItem item) {
		auxCartItem = item;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Returns before any view is bound or the load starts, so ProductAsyncTask never queries
		// with an id of 0 or below.
		if (pProductId <= 0) {
			Toast.makeText(getActivity(), "Invalid product id, aborting!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		initLayout(view);
		showData();
	}

	/**
	 * The host must be a BaseActivity, or this cast throws.
	 */
	protected void finish() {
		((BaseActivity) getActivity()).removeCurrentFragment();
	}

	@Override
	public void onPause() {
		if(getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).stopProgressDlg();
		}
		// A cancelled AsyncTask does not reach onPostExecute, so the progress dialog is stopped
		// above rather than by the task. The fields are cleared so that stale tasks are not
		// cancelled again later.
		if (pAsyncTask != null && pAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			pAsyncTask.cancel(true);
			pAsyncTask = null;
		}
		if (aAsyncTask != null && aAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			aAsyncTask.cancel(true);
			aAsyncTask = null;
		}
		if(uAsyncTask != null && uAsyncTask.getStatus()==AsyncTask.Status.RUNNING){
	        uAsyncTask.cancel(true);
	        uAsyncTask = null;
		}
		
		super.onPause();
	}

	private void showData() {
		pAsyncTask = new ProductAsyncTask();
		pAsyncTask.execute(null, null, null);
	}

	private void initLayout(View v) {
		tvProductQtyValue = (OxygenTextBoldView) v.findViewById(R.id.tvProductQtyValue);
		tvProductTotalInteger = (OxygenTextBoldView) v.findViewById(R.id.tvProductTotalInteger);
		tvProductTotalDecimal = (OxygenTextBoldView) v.findViewById(R.id.tvProductTotalDecimal);
		tvProductTotalCurrency = (OxygenTextBoldView) v.findViewById(R.id.tvProductTotalCurrency);
		tvProductDesc = (OxygenTextView) v.findViewById(R.id.tvProductDesc);
		svProductMain = (ScrollView) v.findViewById(R.id.svProductMain);
		editSpecial_instructions = (OxygenEditText) v.findViewById(R.id.editSpecial_instructions);
		btnAddToCart = (LobsterButton) v.findViewById(R.id.btnAddToCart);
		
		// Both views come from the support action bar's custom view, so the host must be an
		// ActionBarActivity whose custom view contains these ids.
		topTotalSumContainer	=	(OxygenTextView)((ActionBarActivity)this.getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.topTotalSumContainer);
		imgCart	=	(Button)((ActionBarActivity)this.getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btCart);
		
		
		
		btnQtyDown = (ImageButton) v.findViewById(R.id.btnQtyDown);
		btnQtyUp = (ImageButton) v.findViewById(R.id.btnQtyUp);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Used below to place each list's group indicator between 50 dp and 10 dp from the right
		// edge of the screen.
		int width = metrics.widthPixels;

		exlvProductReqSettings = (ExpandableListView) v.findViewById(R.id.exlvProductReqSettings);
		pAdapterReq = new ProductOptionsExAdapter(getActivity(), new ArrayList<ProductOptionGroup>(),
				new ArrayList<ArrayList<ProductOption>>(), false,
				R.layout.row_product_option_group, R.layout.row_product_option);
		exlvProductReqSettings.setAdapter(pAdapterReq);
		exlvProductReqSettingsBorderBottom = v.findViewById(R.id.exlvProductReqSettingsBorderBottom);
		exlvProductReqSettings.setOnChildClickListener(new ProductOptionClick(pAdapterReq));
		exlvProductReqSettings.setIndicatorBounds(width - getPixelsFromDips(50), width - getPixelsFromDips(10));
		// Returning true consumes the click, so required groups cannot be collapsed. onPostExecute
		// expands all of them.
		exlvProductReqSettings.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean
					onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		exlvProductOptions = (ExpandableListView) v.findViewById(R.id.exlvProductOptions);
		pAdapterOpt = new ProductOptionsExAdapter(getActivity(), new ArrayList<ProductOptionGroup>(),
				new ArrayList<ArrayList<ProductOption>>(), false,
				R.layout.row_product_option_group_optional, R.layout.row_product_option_optional);
		exlvProductOptions.setAdapter(pAdapterOpt);
		exlvProductOptionsBorderBottom = v.findViewById(R.id.exlvProductOptionsBorderBottom);
		exlvProductOptions.setOnChildClickListener(new ProductOptionClick(pAdapterOpt));
		exlvProductOptions.setIndicatorBounds(width - getPixelsFromDips(50), width - getPixelsFromDips(10));
		exlvProductOptions.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean
					onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		ivProductMain = (ImageView) v.findViewById(R.id.ivProductMain);
		// Computed in long because 30*24*60*60*1000 = 2,592,000,000, which is thirty days in
		// milliseconds and would overflow an int.
		pImgMgr = new ImageManager(getActivity(), 30L*24*60*60*1000);
		pImgMgr.bSetImgToNullOnFailure = true;

		btnQtyDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Quantity is kept between 1 and 50. Total = quantity × (price + selected
				// options). For example, price 20 with 5 in options gives 75 at quantity 3.
				if (mCartItem.quantity > 1)
					mCartItem.quantity--;
				tvProductQtyValue.setText(String.valueOf(mCartItem.quantity));
				updateTotal(mCartItem.quantity * (mCartItem.product.price + pAdapterOpt.getTotalSelected() + pAdapterReq.getTotalSelected()));
			}
		});

		btnQtyUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCartItem.quantity < 50)
					mCartItem.quantity++;

				tvProductQtyValue.setText(String.valueOf(mCartItem.quantity));
				
				updateTotal(mCartItem.quantity * (mCartItem.product.price + pAdapterOpt.getTotalSelected() + pAdapterReq.getTotalSelected()));
			}
		});
		
		// Edit mode is chosen only for a saved cart item, meaning id > 0. A new item keeps the
		// default button text and adds a new cart line.
		if(auxCartItem != null && auxCartItem.id > 0){
			btnAddToCart.setText(getResources().getString(R.string.btn_actualizeaza));
			btnAddToCart.setOnClickListener(updateToCartListener);
		} else {
			btnAddToCart.setOnClickListener(addToCartListener);
		}
		
		// Both branches first hide the sum and the cart button. In edit mode they stay hidden.
		// Otherwise they are shown again, and the sum is hidden once more if the cart has no line
		// with a positive quantity.
		if (DISPLAY_CART_BUTTON) {
			if(auxCartItem !=null && auxCartItem.id > 0){
				topTotalSumContainer.setVisibility(View.GONE);
				topTotalSumContainer.setText("");
				imgCart.setVisibility(View.GONE);
			} else {
				
				topTotalSumContainer.setVisibility(View.GONE);
				topTotalSumContainer.setText("");
				imgCart.setVisibility(View.GONE);
			
			
			topTotalSumContainer.setVisibility(View.VISIBLE);
			imgCart.setVisibility(View.VISIBLE);
			
			// Lines with quantity 0 do not count, so a cart holding only such lines hides the sum.
			int cart_items=0;
			if (CommonUtilities.CART!=null && CommonUtilities.CART.items.size() > 0) {
				for (CartItem item : CommonUtilities.CART.items) {
					if (item.quantity > 0)
						cart_items++;
				}
			}
			if (cart_items > 0) {
				// For example, a total of 45.5 with currency name "lei" gives "45.50  lei". The
				// name carries its own leading space after the format's space.
				topTotalSumContainer.setText(String.format("%.2f %s", 
						(CommonUtilities.CART.total_price_with_transport), ((CommonUtilities.CART.currency!=null && CommonUtilities.CART.currency.name != null) ? " "+CommonUtilities.CART.currency.name : "")));
			} else {
				topTotalSumContainer.setVisibility(View.GONE);
			}

			}
		}else {
			imgCart.setVisibility(View.GONE);
			topTotalSumContainer.setVisibility(View.GONE);
		}
		
		// Prefills the instructions when editing an item that already has observations.
		if (mCartItem.observations != null) {
			editSpecial_instructions.setText(mCartItem.observations);
		}
		
		imgCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoCart();
			}
		});
	}

	protected void gotoCart() {
		if ((BaseActivity)getActivity() != null)
		((BaseActivity) getActivity()).displayCart();
	}

	/**
	 * Checks every required group's checked count against its min_selected and max_selected.
	 * Failing group names are collected, the adapter is told to display its rules, and a dialog
	 * lists the names. Returns false on any failure, which keeps both listeners from starting
	 * their tasks. Optional groups are not checked.
	 */
	public boolean continueToCart(View v) {
		
		ArrayList<String> errorList = new ArrayList<String>();
		if (pAdapterReq != null) {
			// check mandatory ones, enable if not already done
			if (pAdapterReq.groups != null && pAdapterReq.groups.size() > 0) {
				boolean all_selected = false;
				ProductOptionGroup group;

				for (int i = 0; i < pAdapterReq.groups.size(); i++) {
					group = (ProductOptionGroup) pAdapterReq.groups.get(i);
					int l_sel = 0;
					boolean lb_sel = false;
					for (ProductOption option : group.options) {
						if (option.isChecked) {
							l_sel++;
							lb_sel = true;
						}
					}

					// For example, with min 1 and max 2, a count of 0 fails with the bare group
					// name, while a count of 3 fails with " (minim 1) " appended, because lb_sel
					// is then true.
					if (l_sel >= group.min_selected &&
							l_sel <= group.max_selected)
						all_selected = true;

					if (!all_selected) {
						String errN = group.name;
						if (lb_sel) {
							errN += " (minim " + group.min_selected + ") ";
						}
						errorList.add(errN);
						pAdapterReq.setDisplayRules(true);
						pAdapterReq.notifyDataSetChanged();
					}
					// Reset so each group is judged on its own count alone.
					all_selected = false;
				}
			}
		}

		if (errorList.size() > 0) {
			String error = "";

			// Joins the names with ", ". For example, ["A", "B", "C"] gives "A, B, C". The first
			// name is taken out so that no separator comes before it.
			error += errorList.get(0);
			errorList.remove(0);
			for (String err : errorList) {
				error = error + ", " + err;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(R.string.btn_continue_simple, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.setTitle(R.string.txt_attention);
			builder.setMessage(String.format(getResources().getString(R.string.alert_select_mandatory_options), error));
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}

		return true;
	}

	/**
	 * For example, 50 dp at density 1.5 gives 50*1.5+0.5 = 75.5, truncated to 75; the +0.5
	 * rounds to the nearest pixel.
	 */
	public int getPixelsFromDips(float dips) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

	@Override
	public void onStart() {
		super.onStart();
		if ((mCartItem != null) && mCartItem.product != null) {
			String name = mCartItem.product.name;
		}
	}

	@Override
	public void onStop() {
		// The host must be a ProductsActivity, or this cast throws.
		super.onStop();
		((ProductsActivity) getActivity()).resetProductToLaunch();
	}

	/**
	 * Splits the decimal text of the total at the dot. For example, 75.0 shows "75" and ".0", and
	 * 12.5 shows "12" and ".5". The currency falls back to "lei" when the product has no currency
	 * name.
	 */
	protected void updateTotal(double total) {
		String[] splitter = String.valueOf(total).split("\\.");
		tvProductTotalInteger.setText(String.format(Locale.US, "%s", splitter[0]));
		tvProductTotalDecimal.setText(String.format(Locale.US, ".%s", splitter[1]));
		if (mCartItem.product != null
				&& mCartItem.product.currency != null && mCartItem.product.currency.name != null) {
			tvProductTotalCurrency.setText(mCartItem.product.currency.name);
		} else {
			tvProductTotalCurrency.setText("lei");
		}
	}

	// ASYNC TASK CLASS
	class ProductAsyncTask extends AsyncTask<Void, Void, ProductModel> {
		private String cacheDir;

		/**
		 * In edit mode with a product id above -1, the product held by the edited item is returned
		 * as is, with no database reads and its options list unchanged. Otherwise the product is
		 * loaded by pProductId, any cached option file is imported into the database, and the
		 * groups and active options are read back into product.options. Returns null when the
		 * product is not found, and onPostExecute then closes the fragment.
		 */
		@Override
		protected ProductModel doInBackground(Void... params) {

			ProductModel product = null;
			if(auxCartItem != null && auxCartItem.product != null && auxCartItem.product.id > -1){
						product = auxCartItem.product;
			} else {
				// A new item starts at quantity 1.
				if (mCartItem.quantity == 0)
					mCartItem.quantity = 1;
				mCartItem.product = CommonUtilities.getDBHelper().getProductDao().queryForId(pProductId);
				if (mCartItem.product != null) {
					cacheDir = CommonUtilities.getCacheDirPath(getActivity());
					try
					{
						// The option data cached for this product is read whole in 8 KB chunks as
						// UTF-8. The file is deleted in the finally block, so it is imported at
						// most once, even when the read fails.
						File mFile = new File(cacheDir + "/" + "product_" + mCartItem.product.id + ".txt");
						if (mFile.exists()) {
							InputStream is = new FileInputStream(mFile);
							final int bufferSize = 1024 * 8;
							final char[] buffer = new char[bufferSize];
							final StringWriter out = new StringWriter();
							try {
								Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								for (;;) {
									int rsz = reader.read(buffer, 0, buffer.length);
									if (rsz < 0)
										break;
									out.write(buffer, 0, rsz);
								}
								is.close();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								mFile.delete();
							}
							String jsonString = out.toString();

							// Each array element is one option group. It is stored with
							// createOrUpdate, and its "options" array is stored as options linked
							// to that group and the product currency. A JSONException stops the
							// rest of the import, but the database read below still runs.
							JSONArray aOpt = new JSONArray(jsonString);
							for (int k = 0; k < aOpt.length(); k++) {
								JSONObject jOpt = aOpt.getJSONObject(k);
								ProductOptionGroup pPOG = new ProductOptionGroup();
								pPOG = OlivieraJsonUtils.parseProductOptionGroup(jOpt, mCartItem.product);
								CommonUtilities.getDBHelper().getProductOptionGroupDao()
										.createOrUpdate(pPOG);

								if (jOpt.has("options")) {
									JSONArray aOpts = jOpt.getJSONArray("options");
									for (int w = 0; w < aOpts.length(); w++) {
										JSONObject jOpts = aOpts.getJSONObject(w);
										ProductOption pPOpt = new ProductOption();
										pPOpt = OlivieraJsonUtils.parseProductOption(jOpts, mCartItem.product.currency, pPOG);
										CommonUtilities.getDBHelper().getProductOptionDao().createOrUpdate(pPOpt);
									}
								}
							}
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// Groups are read back from the database sorted by sortorder, so groups stored
					// by earlier imports appear even when no file exists now.
					QueryBuilder<ProductOptionGroup, Integer> qbg = CommonUtilities.getDBHelper().getProductOptionGroupDao()
							.queryBuilder();
					List<ProductOptionGroup> ogs = null;
					try {
						qbg.where().eq("product_id", mCartItem.product.id);
						qbg.orderBy("sortorder", true);
						ogs = CommonUtilities.getDBHelper().getProductOptionGroupDao().query(qbg.prepare());
					} catch (SQLException e) {
						e.printStackTrace();
					}
					if (ogs != null && ogs.size() > 0) {
						for (ProductOptionGroup og : ogs) {
							QueryBuilder<ProductOption, Integer> qbopt = CommonUtilities.getDBHelper().getProductOptionDao()
									.queryBuilder();
							List<ProductOption> pos = null;
							try {
								// Only options with status true are loaded, in id order.
								qbopt.where().eq("product_option_group_id", og.id).and().eq("status", true);
								qbopt.orderBy("id", true);
								pos = CommonUtilities.getDBHelper().getProductOptionDao().query(qbopt.prepare());
							} catch (SQLException e) {
								e.printStackTrace();
							}
							if (pos != null && pos.size() > 0) {
								for (ProductOption option : pos) {
									// ProductOptionClick passes this group name to resetChecked,
									// so an empty name is filled in from the queried group.
									if (option.product_option_group != null &&
											(option.product_option_group.name == null ||
											option.product_option_group.name.equals(""))) {
										option.product_option_group.name = og.name;
									}
									// Only default options start checked; every other option
									// starts unchecked.
									if (option.is_default) {
										// Default options start checked, so their prices count in
										// the total through the option adapters.
										option.isChecked = true;
									}
									og.options.add(option);
								}
							}
							// A group is added even when it has no active options. Such a group
							// adds no rows in onPostExecute.
							mCartItem.product.options.add(og);
						}
					}
					product = mCartItem.product;
				}
			}
			return product;
		}

		@Override
		protected void onPostExecute(ProductModel result) {
			super.onPostExecute(result);
			
			if (result != null) {

				// This reads mCartItem.product rather than result. The two are the same object for
				// a new item and, via onCreateView, for an edited one.
				if (!mCartItem.product.accepts_instructions) {
					editSpecial_instructions.setVisibility(View.GONE);
					LinearLayout ll = (LinearLayout) getView().findViewById(R.id.containerSpecialInstructions);
					ll.setVisibility(View.GONE);
				}

				((ProductsActivity)getActivity()).setCustomTitle(result.name);
				// A description that is null, blank, or the literal text "null" counts as missing
				// and hides its container.
				if (result.description != null &&
						!result.description.trim().equals("null")
						&& !result.description.trim().equals(""))
				{
					((LinearLayout) getView().findViewById(R.id.llProductDescContainer)).setVisibility(View.VISIBLE);
					tvProductDesc.setText(result.description);
				} else {
					((LinearLayout) getView().findViewById(R.id.llProductDescContainer)).setVisibility(View.GONE);
				}
				tvProductQtyValue.setText(String.valueOf(mCartItem.quantity));

				String img_url = result.getPicUrlEx(CommonUtilities.SCREEN_WIDTH, 2.169491525423729);
				ivProductMain.setTag(img_url);
				pImgMgr.displayImage(img_url, ivProductMain, R.drawable.placeholder_restaurant);
				// Each option is routed by its group's required flag: required options go to
				// pAdapterReq, all others to pAdapterOpt.
				for (ProductOptionGroup poptg : mCartItem.product.options) {
					for (ProductOption popt : poptg.options) {
						if (poptg.required) {
							pAdapterReq.addItem(popt, poptg);
						} else {
							pAdapterOpt.addItem(popt, poptg);
						}
					}
				}

				// When editing, the stored total of the item is shown. A new item starts at the
				// base price plus its default options, which start checked.
				if (auxCartItem != null && auxCartItem.id > 0){
					updateTotal(auxCartItem.product_price_total);
				} else {
					updateTotal(mCartItem.product.price + pAdapterOpt.getTotalSelected() + pAdapterReq.getTotalSelected());
				}

				// Every group is expanded before measuring, because Utility measures every child
				// of each group and sets the list height to that sum.
				if (pAdapterOpt.children != null && pAdapterOpt.children.size() > 0) {
					for (int i = 0; i < pAdapterOpt.groups.size(); i++) {
						exlvProductOptions.expandGroup(i);
					}
					Utility.setListViewHeightBasedOnChildren(exlvProductOptions);
					exlvProductOptions.setVisibility(View.VISIBLE);
					exlvProductOptionsBorderBottom.setVisibility(View.VISIBLE);
				} else {
					((RelativeLayout) getView().findViewById(R.id.vProductSep5)).setVisibility(View.GONE);
					exlvProductOptions.setVisibility(View.GONE);
					exlvProductOptionsBorderBottom.setVisibility(View.GONE);
				}

				// The separator is also hidden when the product takes no instructions and has no
				// optional options.
				if (!mCartItem.product.accepts_instructions && 
						((pAdapterOpt.children != null && pAdapterOpt.children.size() == 0) || pAdapterOpt.children == null)) {
					RelativeLayout vProductSep5 = ((RelativeLayout) getView().findViewById(R.id.vProductSep5));
					vProductSep5.setVisibility(View.GONE);
				}

				if (pAdapterReq.children != null && pAdapterReq.children.size() > 0) {
					for (int i = 0; i < pAdapterReq.groups.size(); i++) {
						exlvProductReqSettings.expandGroup(i);
					}
					Utility.setListViewHeightBasedOnChildren(exlvProductReqSettings);
					exlvProductReqSettings.setVisibility(View.VISIBLE);
					exlvProductReqSettingsBorderBottom.setVisibility(View.VISIBLE);
				} else {
					exlvProductReqSettings.setVisibility(View.GONE);
					exlvProductReqSettingsBorderBottom.setVisibility(View.GONE);
				}

			} else {
				Toast.makeText(getActivity(), "Nu pot incarca produsul", Toast.LENGTH_SHORT).show();
				finish();
			}
			// The progress dialog is stopped on success and on failure alike; onPreExecute started
			// it.
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).stopProgressDlg();
			}
			pAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).startProgressDlg();
			}
			exlvProductOptions.setVisibility(View.GONE);
			exlvProductOptionsBorderBottom.setVisibility(View.GONE);
			exlvProductReqSettings.setVisibility(View.GONE);
			exlvProductReqSettingsBorderBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends a copy of the current item to the server via ServerUtilities.addToCart, using the
	 * global restaurant's currency and delivery zone and the global cart. The reply is kept in
	 * tempCart, since doInBackground returns null.
	 */
	class AddToCartAsyncTask extends AsyncTask<Void, Void, Cart> {
		private Cart tempCart;
		
		@Override
		protected Cart doInBackground(Void... params) {
			CartItem item = new CartItem();
			item.product = mCartItem.product;
			item.quantity = mCartItem.quantity;
			// Blank text is still stored, because getText().toString() gives an empty string
			// rather than null.
			specialInstructions = editSpecial_instructions.getText().toString();
			if (specialInstructions != null)
				item.observations = specialInstructions;

			tempCart = null;

			tempCart = ServerUtilities.addToCart(getActivity(), item, CommonUtilities.getGlobalRestaurant().currency.id,
					CommonUtilities.getGlobalRestaurant().delivery_zone_id,
					CommonUtilities.CART_ID,
					CommonUtilities.CART);
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).startProgressDlg();
			}
		}

		@Override
		protected void onPostExecute(Cart result) {
			super.onPostExecute(result);
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).stopProgressDlg();
			}
			// Only a non-null reply replaces the global cart and triggers rebuildQtys. On null
			// nothing changes and the fragment stays open.
			if (tempCart != null) {
				CommonUtilities.CART = tempCart;
				((BaseActivity)getActivity()).rebuildQtys();
			} 
			aAsyncTask = null;
		}
	}
	
	/**
	 * Replaces an existing cart line: the old line is removed on the server first, then the edited
	 * item is added again. CommonUtilities.CART must be non-null, because its id is read here.
	 */
	class UpdateToCartAsynctTask extends AsyncTask<Void, Void, Cart> {
		private Cart tempCart;
		@Override
		protected Cart doInBackground(Void... params) {
			CartItem item = new CartItem();
			item.product = mCartItem.product;
			item.quantity = mCartItem.quantity;
			item.cart_id = CommonUtilities.CART.id;
			// The server ids come from the edited item, so the removal targets that line.
			item.id = auxCartItem.id;
			item.item_id = auxCartItem.item_id;
			specialInstructions = editSpecial_instructions.getText().toString();
			if (specialInstructions != null) item.observations = specialInstructions;
			
			tempCart = null;
			// modify cart
	        tempCart = ServerUtilities.removeFromCart(getActivity(), item);
	        // Without the old line gone, adding the new one would leave both in the cart.
	        if (tempCart != null && tempCart.cart_id > 0) {
	        // The add runs only when the removal returned a cart with cart_id > 0. Otherwise
	        // tempCart keeps the removal result.
	        tempCart = ServerUtilities.addToCart(getActivity(), item, CommonUtilities.getGlobalRestaurant().currency.id,
					CommonUtilities.getGlobalRestaurant().delivery_zone_id,
					CommonUtilities.CART_ID,
					CommonUtilities.CART);
	        }
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).startProgressDlg();
			}
		}
		
		@Override
		protected void onPostExecute(Cart result) {
			super.onPostExecute(result);
			if(getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).stopProgressDlg();
			}
			// The reply is accepted only if it belongs to the same cart as the global one; then
			// the fragment closes. Otherwise the global cart stays as it was and the screen stays
			// open.
			if (tempCart != null && tempCart.cart_id == CommonUtilities.CART.cart_id) {
				CommonUtilities.CART = tempCart;
				finish();
			} 
			uAsyncTask = null;
		}
	}

	/**
	 * One listener is made per adapter, so group and child positions index that adapter's own
	 * groups.
	 */
	class ProductOptionClick implements ExpandableListView.OnChildClickListener {
		private ProductOptionsExAdapter adapter;

		public ProductOptionClick(ProductOptionsExAdapter optionAdapter) {
			adapter = optionAdapter;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			ProductOptionsExAdapter.POChildViewHolder hld = (ProductOptionsExAdapter.POChildViewHolder) v.getTag();
			ProductOption op = adapter.groups.get(groupPosition).options.get(childPosition);

			// Rows whose view holder or name tag is missing ignore the click.
			if (hld != null) {
				if (hld.tvProductOptionName.getTag() != null) {
					ProductOption selOpt = (ProductOption) adapter.groups.get(groupPosition).options.get(childPosition);
					ProductOptionGroup grp = (ProductOptionGroup) adapter.getGroup(groupPosition);

					if (selOpt != null && grp != null) {
						// single-choice groups act as radio buttons
						if (!selOpt.isChecked) {
							// Groups whose min and max are both 1 act as radio buttons: the other
							// choices are cleared before this one is checked. Other groups refuse
							// a new choice once the group's checked options reach max_selected.
							if( selOpt.product_option_group.max_selected == 1 &&
								1 == selOpt.product_option_group.min_selected) {
								adapter.resetChecked(selOpt.product_option_group.name);
							}
							else if (grp.max_selected == adapter.getTotalSelectedInGroup(grp)) {
								Toast.makeText(
										getActivity(),
										"Optiuni maxime atinse. Va rugam deselectati o optiune pentru a putea alege alta",
										Toast.LENGTH_LONG).show();
								return false;
							}
						}
						// The check icon on this row is set directly, and notifyDataSetChanged
						// redraws the other rows, which matters after resetChecked.
						selOpt.isChecked = !selOpt.isChecked;
						if (selOpt.isChecked)
							hld.ivRowProductOptionCheck.setBackgroundResource(R.drawable.btn_checked_on);
						else
							hld.ivRowProductOptionCheck.setBackgroundResource(R.drawable.btn_checked_off);

						adapter.notifyDataSetChanged();
						// The total uses the current quantity, matching the quantity buttons.
						updateTotal(mCartItem.quantity * (mCartItem.product.price + pAdapterOpt.getTotalSelected() + pAdapterReq.getTotalSelected()));
					}
				}
			}
			return false;
		}

	}

	View.OnClickListener updateToCartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The update task starts only if every required group passes continueToCart.
			if (continueToCart(v))
			{
				uAsyncTask = new UpdateToCartAsynctTask();
				uAsyncTask.execute(null, null, null);
			}
			
		}
	};
	
	View.OnClickListener addToCartListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The add task starts only if every required group passes continueToCart.
			if (continueToCart(v)) {
				aAsyncTask = new AddToCartAsyncTask();
				aAsyncTask.execute(null,null,null);
			}
		}
	};

	public static class Utility {
		/**
		 * Sets the list height to the natural height of all its rows, so it shows every row at
		 * once. Each group view and each child view is built fresh and measured with unspecified
		 * specs, and one divider is added per gap between rows. For example, 2 groups of 48 px
		 * with 3 children of 40 px each and 2 px dividers give 96 + 240 + 7×2 = 350.
		 */
		public static void setListViewHeightBasedOnChildren(ExpandableListView listView) {
			ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
			if (listAdapter == null) {
				// pre-condition
				return;
			}

			int totalHeight = 0;
			int totalElm = 0;
			for (int j = 0; j < listAdapter.getGroupCount(); j++) {
				// Groups are measured as expanded, matching onPostExecute, which expands every
				// group before calling this.
				View listGroup = listAdapter.getGroupView(j, true, null, listView);

				if (listGroup != null) {
					listGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					totalHeight += listGroup.getMeasuredHeight();
					totalElm++;
				}
				for (int i = 0; i < listAdapter.getChildrenCount(j); i++) {
					View listItem = listAdapter.getChildView(j, i, false, null, listView);
					listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
							0, View.MeasureSpec.UNSPECIFIED));
					totalHeight += listItem.getMeasuredHeight();
					totalElm++;
				}
			}

			totalElm--; // dividers sit only between elements

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (totalElm));
			listView.setLayoutParams(params);
		}
	}

	@Override
	public String getGAScreenName() {
		return "Detalii produs";
	}
}
