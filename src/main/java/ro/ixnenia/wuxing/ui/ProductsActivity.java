/*
 * Hosts the product screens in one content frame: populateViews adds the about page, the product
 * listing or the cart on top of what is already there, choosing by SELECTED_MENU_IDX, and
 * openProduct pushes product pages over it. Intent extras set the category, the menu index and a
 * product to open at start. Adding from the listing runs ProcessToCartAsyncTask, which imports any
 * cached option file for the product into the database, reloads its option groups and counts the
 * required ones; with none it hands off to AddToCartAsyncTask, otherwise it opens the product
 * page. The cart lives in CommonUtilities.CART and is shared with the listing rows, whose
 * quantities rebuildQuantities recomputes and whose totals calculateCartTotal sums. A back-stack
 * listener, registered only between onResume and onPause, refreshes the listing or the cart
 * whenever the top fragment changes.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;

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
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;

public class ProductsActivity extends BaseActivity implements
		OptionsFragment.OnOptionSelected {

	public static final int START_CODE = 100;
	
	/**
	 * These defaults match the getInt fallbacks in onCreate, so with no extras menu index 9 shows
	 * the product listing and category -1 is passed to it unchanged.
	 */
	public int SELECTED_CATEGORY_ID = -1;
	public int SELECTED_MENU_IDX = 9;

	/**
	 * Describe a product page to push over the listing at start; populateViews consumes them once,
	 * and resetProductToLaunch clears the first three.
	 */
	protected int SEL_PROD_ID = -1;
	protected CartItem SEL_CART_ITEM = null;
	protected boolean SHOW_CART_BUTTON_ON_PRODUCT_PAGE = false;
	protected boolean OPEN_PRODUCT_WITHOUT_CART_ITEM = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		
		initMainMenu(R.id.drawer_products);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			SELECTED_CATEGORY_ID = extras.getInt("SELECTED_CATEGORY_ID", -1);
			SELECTED_MENU_IDX = extras.getInt("SELECTED_MENU_IDX", 9);
			SEL_PROD_ID = extras.getInt("PRODUCT_ID", -1);
			// When the extra is absent this is null, and the listing is shown without a product
			// page unless OPEN_PRODUCT_WITHOUT_CART_ITEM is set.
			SEL_CART_ITEM = (CartItem) extras.get("CARTITEM");
			SHOW_CART_BUTTON_ON_PRODUCT_PAGE = extras.getBoolean("DISPLAY_CART_BUTTON", false);
			OPEN_PRODUCT_WITHOUT_CART_ITEM = extras.getBoolean("OPEN_PRODUCT_WITHOUT_CART_ITEM", false);
		}
		
		// Runs after the extras are read, so the first fragment and any product page use the
		// category and product passed in.
		populateViews();
	}
	
	public void setSelectedMenu(int idx) {
		SELECTED_MENU_IDX = idx;
	}
	
	/**
	 * Each call adds a new fragment over the current one and pushes a back-stack entry, so earlier
	 * fragments stay underneath; an index other than 8, 9 or 10 adds nothing.
	 */
	public void populateViews() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch(SELECTED_MENU_IDX) {
		case 8:	//ABOUT
				Fragment frgInfo = new RestaurantInfo();
				
				fragmentManager.beginTransaction()
				  .add(R.id.content_frame, frgInfo, "about")
				  .addToBackStack("about")
				  .commit()
				  ;
			break;
		case 9:	//PRODUSELE
				Fragment fragment = new ProductsListingFragment();
				Bundle args = new Bundle();
				args.putInt("SELECTED_CATEGORY", SELECTED_CATEGORY_ID);
				// The filter word is read from shared state at the moment the listing is created,
				// so a search set elsewhere carries into a new listing.
				args.putString("FILTER_WORD", CommonUtilities.getFilterWord());
				fragment.setArguments(args);
					
				fragmentManager.beginTransaction()
					  .add(R.id.content_frame, fragment, "prod_list")
					  .addToBackStack("prod_list")
					  .commit()
					  ;
				
				// A product page is pushed over the listing only with a positive id and a cart
				// item; otherwise the flag opens the product by id alone. Either happens once, so
				// a listing opened again later shows no product page.
				if ( SEL_PROD_ID > 0 && SEL_CART_ITEM != null ) {
					openProduct(SEL_PROD_ID, SEL_CART_ITEM, SHOW_CART_BUTTON_ON_PRODUCT_PAGE);
					SEL_CART_ITEM = null;
				} else if (OPEN_PRODUCT_WITHOUT_CART_ITEM) {
					openProduct(SEL_PROD_ID);
					OPEN_PRODUCT_WITHOUT_CART_ITEM = false;
				}				
			break;
		case 10: // CART
				Fragment frgCart = new CartFragment();
				Bundle argc = new Bundle();
				argc.putInt("SELECTED_CATEGORY", SELECTED_CATEGORY_ID);
				frgCart.setArguments(argc);
					
				fragmentManager.beginTransaction()
					  .add(R.id.content_frame, frgCart, "cart")
					  .addToBackStack("cart")
					  .commit()
					  ;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
	    // The first fragment added in onCreate is one entry, so with listing plus product page
	    // (two entries) Back pops to the listing, while with only the listing it closes the
	    // activity instead of leaving an empty frame.
	    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
	        getSupportFragmentManager().popBackStack();
	        setCustomTitle(R.string.app_name);
	        // popBackStack is asynchronous, so the top fragment may not have changed yet here; the
	        // back-stack listener repeats this check once the pop has run.
	        checkForProductListing();
	    } else {
	        finish();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Removing the listener while paused stops refreshes of a hidden screen; onResume adds it
		// again and runs the check once to catch up on changes made meanwhile.
		fragmentManager.removeOnBackStackChangedListener(p_fmBackStackChange);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(p_fmBackStackChange);
		checkForProductListing();
		// btCart comes from the base activity; its click is rebound here to displayCart each time
		// the screen resumes.
		reassignCartButton();
	}
	
	/**
	 * Refreshes title, listing quantities and cart button whenever the listing becomes the top
	 * fragment, and redraws the cart when it does.
	 */
	private void checkForProductListing() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (current instanceof ProductsListingFragment) {
			startProgressDlg();
			setCustomTitle(R.string.app_name);
			rebuildQuantities();
			reassignCartButton();
			stopProgressDlg();
		} else if (current instanceof CartFragment) {
			reloadProductFragmentData();
		}
	}
	
	private FragmentManager.OnBackStackChangedListener p_fmBackStackChange = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
        	checkForProductListing();
        }
    };

    private void reassignCartButton() {
    	// Layouts without a cart button leave btCart null, and then nothing is bound.
    	if (btCart != null) {
			btCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayCart();
				}
			});
    	}
    }
    
    
	@Override
	protected void onNetworkIsGone() {		
	}

	@Override
	protected void onNetworkIsBack() {
	}

	/**
	 * BUTON FILTRARE CATEGORIE
	 */
	public void showCategoriesFilter(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Position 0 is preselected, and the chosen position indexes getMainMenuItems, so that
		// list must keep the same order as getCategoriesStrings.
		builder.setSingleChoiceItems(
                new ArrayAdapter<String>(this, R.layout.row_dialog_categories, CommonUtilities.getCategoriesStrings()), 
                0,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// The filter word is cleared both globally and in the listing, so the new
                    	// category is shown unfiltered; the cast assumes the listing is the top
                    	// fragment when the filter button is tapped.
                    	CommonUtilities.setFilterWord(null);
                    	CategoryModel category = CommonUtilities.getMainMenuItems().get(which).getAssocCategory();
                    	SELECTED_CATEGORY_ID = category.id;
                    	((ProductsListingFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).setFilterWord(null);
                        dialog.dismiss();
                        reloadProductFragmentData();
                    }
                });
		builder.setCancelable(true);
        builder.create().show();
	}

	/**
	 * BUTON ADAUGARE IN COS + ASYNCTASK
	 */
	private ProcessToCartAsyncTask m_ProcessAsyncTask = null;
	/**
	 * Takes the tapped view, whose tag holds the ProductModel, and decides whether the product can
	 * go straight into the cart or needs its page for option choices.
	 */
	class ProcessToCartAsyncTask extends AsyncTask<View, Void, Void> {
		private int nr_optiuni_obligatorii = 0;
		private int nr_optiuni_obligatorii_valide = 0;
		private ProductModel product;
		@Override
		protected void onPreExecute() {
			startProgressDlg();
		};
		@Override
		protected Void doInBackground(View... params) {
			product = (ProductModel)params[0].getTag();
			
			if (product!=null)
			{
				// Options are rebuilt from the database on every run, so starting with an empty
				// list keeps groups from being added twice to the same model.
				product.options = new ArrayList<ProductOptionGroup>();
				try {
					// The options file is named by product id, e.g. product 42 reads
					// product_42.txt in the cache directory.
					File mFile = new File(CommonUtilities.getCacheDirPath(getApplicationContext()) + "/product_"+product.id+".txt");
					
					if (mFile.exists()) {
					
						InputStream is = new FileInputStream(mFile);
						
						final char[] buffer = new char[0x2000 + 5];
						    Writer writer = new StringWriter();
						    try {
						        Reader reader = new BufferedReader(
						                                new InputStreamReader(is, "UTF-8"));
						        int n;
						        while ((n = reader.read(buffer)) != -1) {
						            writer.write(buffer, 0, n);
						        }
						        is.close();
						    } catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								// The file is deleted once read, whether reading failed or not, so
								// its options are imported once and later runs rely on the
								// database rows alone.
								mFile.delete();
							}
							    
						    String jsonString = writer.toString();
				
						// The file must hold a JSON array of groups; a JSONException ends the
						// import there, and groups already saved stay stored.
						JSONArray aOpt = new JSONArray(jsonString);
						for (int k = 0; k < aOpt.length(); k ++) {
							JSONObject jOpt = aOpt.getJSONObject(k);
							
							ProductOptionGroup pPOG = new ProductOptionGroup();
							 
							pPOG.id = jOpt.getInt("id");
							pPOG.product = product;		//setam asupra optiunii produsul nostru!
							pPOG.max_selected = jOpt.optInt("max_selected");
							pPOG.min_selected = jOpt.optInt("min_selected");
							pPOG.name =  jOpt.optString("name");
							pPOG.question =  jOpt.optString("question");
							// optInt yields 0 for a missing key, so required defaults to false,
							// while sortorder and is_full_price use getInt and throw when absent.
							pPOG.required = jOpt.optInt("required")>0;
							pPOG.sortorder =  jOpt.getInt("sortorder");
							pPOG.is_full_price = jOpt.getInt("is_full_price")>0;
							
							// createOrUpdate works by id, so importing the same group again
							// overwrites the stored row instead of adding one.
							CommonUtilities.getDBHelper().getProductOptionGroupDao().createOrUpdate(pPOG);
							
							if(jOpt.has("options")){
								JSONArray aOpts = jOpt.getJSONArray("options");
								for(int w=0; w < aOpts.length(); w++){
									JSONObject jOpts = aOpts.getJSONObject(w);
									
									ProductOption pPOpt = new ProductOption();
									 
									pPOpt.currency = product.currency;
									if(jOpts.has("price")){
										JSONObject jPrice = jOpts.getJSONObject("price");
										
										pPOpt.actual_price =  jPrice.optDouble("actual_price");
										pPOpt.discount =  jPrice.optDouble("discount");
										// A literal "null" or an empty reason both become "", and
										// optString also yields "" when the key is missing.
										pPOpt.discount_reason = jPrice.optString("discount_reason").equalsIgnoreCase("null") || jPrice.optString("discount_reason").equalsIgnoreCase("")? "":jPrice.optString("discount_reason");
										pPOpt.price =  jPrice.optDouble("price");
									}
									pPOpt.product_option_group = pPOG;
									pPOpt.id =  jOpts.getInt("id");
									pPOpt.option_id = jOpts.getInt("option_id");
									pPOpt.name = jOpts.getString("name");
									pPOpt.status = jOpts.optInt("status")>0;
									
									CommonUtilities.getDBHelper().getProductOptionDao().createOrUpdate(pPOpt);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				//citim optiunile salvate
				QueryBuilder<ProductOptionGroup, Integer> qbg = CommonUtilities.getDBHelper().getProductOptionGroupDao().queryBuilder();
				List<ProductOptionGroup> ogs = null;
				try {
					qbg.where().eq("product_id", product.id);
					qbg.orderBy("sortorder", true);
					// Clearing the object cache makes the query return the rows just written above
					// rather than earlier cached objects.
					CommonUtilities.getDBHelper().getProductOptionGroupDao().clearObjectCache();
					ogs = CommonUtilities.getDBHelper().getProductOptionGroupDao().query(qbg.prepare());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (ogs!=null)
				if (ogs.size() > 0) {
					for (ProductOptionGroup og : ogs) {
						QueryBuilder<ProductOption, Integer> qbopt = CommonUtilities.getDBHelper().getProductOptionDao().queryBuilder();
						List<ProductOption> pos = null;
						try {
							// Only options with status true are loaded, in id order, while groups
							// come in ascending sortorder.
							qbopt.where().eq("product_option_group_id", og.id).and().eq("status", true);
							qbopt.orderBy("id", true);
							pos = CommonUtilities.getDBHelper().getProductOptionDao().query(qbopt.prepare());
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if (pos!=null)
						if (pos.size() > 0) {
							for (ProductOption option : pos) {
								if (option.product_option_group != null) {
									// Fills an empty group name on the option's own group
									// reference from the queried group, so names appear even when
									// that reference was stored without one.
									if (option.product_option_group.name == null || option.product_option_group.name.equals(""))
										option.product_option_group.name = og.name;
								}
								og.options.add(option);
							}
						}
						// A group is added even when it has no active options, and it still counts
						// below if required.
						product.options.add(og);
					}
				}
				
				
				nr_optiuni_obligatorii = 0;
				nr_optiuni_obligatorii_valide = 0;
				if (product!=null)
				if (product.options!=null)
				if (product.options.size() > 0) {
					for (int i = 0; i < product.options.size(); i ++) {
						ProductOptionGroup group = product.options.get(i);
						// A required group with min and max of 1 counts in both counters, other
						// required groups only in the first; e.g. required(1,1), required(0,3) and
						// one optional group give 2 and 1.
						if (group.required && group.max_selected == 1 && group.min_selected == 1) {
							nr_optiuni_obligatorii ++;
							nr_optiuni_obligatorii_valide ++;
						} else if (group.required) {
							nr_optiuni_obligatorii ++;
						}
					}
					return null;
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// With no required group the product is added at once with its defaults; any required
			// group sends the user to the product page to choose options.
			if (nr_optiuni_obligatorii == 0) {
				m_AddToCartAsyncTask = new AddToCartAsyncTask();
				m_AddToCartAsyncTask.execute(new ProductModel[]{product, null, null});
			} else if (nr_optiuni_obligatorii > 0) {
				openProduct(product.id);
			} else if (nr_optiuni_obligatorii_valide == 1) {
				DialogFragment newFragment = OptionsFragment.newInstance(product);
				newFragment.show(getSupportFragmentManager(), "dialog");
				reloadProductFragmentData();
			}
			
			stopProgressDlg();
			
			// Dropping the reference lets addToCartFromMenu create a fresh task on the next tap.
			m_ProcessAsyncTask = null;
		}			
	}
	/**
	 * Bound to the listing's add button; each tap builds a new task, and the view passed in must
	 * carry the ProductModel as its tag.
	 */
	public void addToCartFromMenu(View v) {
		m_ProcessAsyncTask = new ProcessToCartAsyncTask();
		if (m_ProcessAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			m_ProcessAsyncTask.execute(new View[]{v});
		}
	}
	private AddToCartAsyncTask m_AddToCartAsyncTask;
	/**
	 * Adds one unit of a product to the cart on the server, using only params[0], and stores the
	 * returned cart globally.
	 */
	class AddToCartAsyncTask extends AsyncTask<ProductModel, Void, Cart> {
		private ProductModel mProductToCart;
		private Cart tempCart;
		@Override
		protected Cart doInBackground(ProductModel...params) {
			mProductToCart = params[0];
			CartItem item = new CartItem();
			
			if (mProductToCart.options!=null)
			if (mProductToCart.options.size() > 0) {
				for (ProductOptionGroup optionGroup : mProductToCart.options) {
					for (ProductOption option : optionGroup.options) {
						// Options flagged as default are checked, so a product added without its
						// page still carries its default choices.
						if (option.is_default) {
							option.isChecked = true;
						}
					}
				}
			}
			
			item.product = mProductToCart;
			item.quantity = 1;
			
			tempCart = null;
			// The server result is kept in tempCart and doInBackground returns null, so
			// onPostExecute reads the field rather than its argument.
			tempCart = ServerUtilities.addToCart(getApplicationContext(), item, CommonUtilities.getGlobalRestaurant().currency.id, CommonUtilities.getGlobalRestaurant().delivery_zone_id, CommonUtilities.CART_ID, CommonUtilities.CART);
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			startProgressDlg();
		};
		@Override
		protected void onPostExecute(Cart result) {
			super.onPostExecute(result);
			
			// A null result keeps the previous cart, and listing quantities are rebuilt either
			// way.
			if (tempCart!=null) {
				CommonUtilities.CART = tempCart;
			}
			rebuildQuantities();
			stopProgressDlg();
			m_AddToCartAsyncTask = null;
		}			
	};
	public void openCart() {
		startProgressDlg();
		setSelectedMenu(10);
		populateViews();
		// Forces the commit from populateViews to run now, so findFragmentById returns the new
		// cart fragment rather than the one below it, which is then resumed by hand to load its
		// data.
		getSupportFragmentManager().executePendingTransactions();
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		current.onResume();
		stopProgressDlg();
	}
	public void openProductListing(){
		startProgressDlg();
		setSelectedMenu(9);
		populateViews();
		stopProgressDlg();
	}
	/**
	 * Opened by id alone, the page always shows its cart button and gets no cart item.
	 */
	public void openProduct(int product_id) {
		Fragment fragment = new ProductFragment();
		Bundle args = new Bundle();
		args.putInt("PRODUCT_ID", product_id);
		args.putBoolean("DISPLAY_CART_BUTTON", true);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
		  .add(R.id.content_frame, fragment, "product_details")
		  .addToBackStack("product_details")
		  .commit();
	}
	public void openProduct(int id, CartItem item, boolean b) {
		Fragment fragment = new ProductFragment();
		Bundle args = new Bundle();
		args.putInt("PRODUCT_ID", id);
		args.putBoolean("DISPLAY_CART_BUTTON", b);
		fragment.setArguments(args);
		// the page works on a copy, as an Intent's parcelled CARTITEM, so Back leaves the line
		Parcel copy = Parcel.obtain();
		copy.writeSerializable(item);
		copy.setDataPosition(0);
		((ProductFragment)fragment).setAuxCartItem((CartItem) copy.readSerializable());
		copy.recycle();
		getSupportFragmentManager().beginTransaction()
		  .add(R.id.content_frame, fragment, "product_details")
		  .addToBackStack("product_details")
		  .commit();
	}
	@Override
	public void onOptionSelected(boolean optionSelected) {
		if (optionSelected) {
			reloadProductFragmentData();
		}
	}
	/**
	 * Refreshes by the type of the top fragment; for a product page or the about page only the
	 * progress dialog is shown and hidden.
	 */
	protected void reloadProductFragmentData() {
		startProgressDlg();
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (current!=null)
		if (current instanceof ProductsListingFragment) {
			((ProductsListingFragment)current).setCategoryId(SELECTED_CATEGORY_ID);
			((ProductsListingFragment)current).populateProducts();
			((ProductsListingFragment)current).toggleOrderButton();
		} else if (current instanceof CartFragment) {
			((CartFragment)current).onResume();
		}
		stopProgressDlg();
	}
	public void rebuildQuantities() {
		// Runs only with a non-empty cart and a non-empty listing; otherwise listing quantities
		// are left as they are and nothing is reloaded.
		if ((CommonUtilities.CART)!=null)
		if (CommonUtilities.CART.items != null)
		if (CommonUtilities.CART.items.size() > 0)
		if (CommonUtilities.getMainProductsList() != null)
		if (CommonUtilities.getMainProductsList().size() > 0) {
			
			for (SectionItem sectionItem : CommonUtilities.getMainProductsList()) {
				for (CartItem cartSectionItem : sectionItem.mProducts) {
					// Listing quantities are zeroed first so the sums below start fresh instead of
					// adding to old counts.
					cartSectionItem.quantity = 0;		//reinitializam doar cantitatile!!
				}
			}
			
			for (CartItem cartItem : CommonUtilities.CART.items) {
				for (SectionItem sectionItem : CommonUtilities.getMainProductsList()) {
					for (CartItem cartSectionItem : sectionItem.mProducts) {
						if (cartItem.quantity > 0) {
							// Cart lines are matched by product id, so several lines of one
							// product add up; e.g. lines of product 7 with quantities 2 and 1 show
							// 3 on its listing row.
							if (cartItem.product.id == cartSectionItem.product.id) {
								cartSectionItem.quantity += cartItem.quantity;
							}
						}
					}
				}
			}
			reloadProductFragmentData();
		}
	}
	
	public void changeQuantityCartUp(View v){
		startProgressDlg();
		// The view tag is the index of the line in CommonUtilities.CART.items.
		int index = (Integer)v.getTag();
		Bundle extra = new Bundle();
		extra.putInt("index", index);
		processSelectedQuantity(1, extra);
		rebuildQuantities();
		stopProgressDlg();
	}
	public void changeQuantityCartDown(View v){
		startProgressDlg();
		int index = (Integer)v.getTag();
		Bundle extra = new Bundle();
		extra.putInt("index", index);
		processSelectedQuantity(-1, extra);
		rebuildQuantities();
		stopProgressDlg();
	}
	private void processSelectedQuantity(int qty, Bundle extra) {
		//updateam lista
		CartItem item = CommonUtilities.CART.items.get(extra.getInt("index"));
		
		item.quantity += qty;
		// The line total is unit price plus options times quantity; e.g. options 2.5, price 10 and
		// quantity 3 give 37.5. No lower bound is applied, and lines at zero or below drop out of
		// calculateCartTotal.
		item.product_price_total = (item.options_price_per_unit+item.product.price)*item.quantity;
		
		calculateCartTotal();

	}
	public void calculateCartTotal(){
		// Recomputed from zero on every call, so repeated calls do not add up totals.
		CommonUtilities.CART.total_price = 0d;		//resetam totalul
		for (CartItem cart_item : CommonUtilities.CART.items) {
			if (cart_item.quantity > 0) {
				CommonUtilities.CART.total_price += cart_item.product_price_total;
			}
		}
		
		// Delivery is added on top of the item total; e.g. 37.5 + 12 of items and 5 delivery give
		// 54.5 with transport.
		CommonUtilities.CART.total_price_with_transport = CommonUtilities.CART.total_price + CommonUtilities.CART.delivery_cost_overide;
	}
	
	
	/**
	 * Clears the start-up product so a later populateViews does not push its page again;
	 * OPEN_PRODUCT_WITHOUT_CART_ITEM is left unchanged here.
	 */
	public void resetProductToLaunch() {
		SEL_PROD_ID = -1;
		SEL_CART_ITEM = null;
		SHOW_CART_BUTTON_ON_PRODUCT_PAGE = false;
	}
	@Override
	public String getGAScreenName() {
		return "Lista de produse";
	}
}
