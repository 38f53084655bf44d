/*
 * Shows products from the shared main list held by CommonUtilities, either the one section whose
 * category matches the id passed in the arguments, or, when a filter word was passed, the database
 * products matching that word regrouped into sections. onCreateView reads the arguments,
 * onViewCreated binds the list, the cart strip and the action bar total, and onResume rebuilds the
 * adapter and refreshes the cart views each time the fragment returns. The cart total text lives
 * in the activity's action bar custom view, which RestaurantInfo also updates.
 */
package ro.ixnenia.wuxing.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.ProductsAdapter;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenTextView;
import ro.ixnenia.wuxing.views.ProductsListView;

/**
 * Shows one section of the shared main products list, picked by category id, or the search matches
 * for the filter word it was opened with, grouped into category sections.
 */
public class ProductsListingFragment extends Fragment {
	
	/**
	 * -1 means no category was chosen; populateProducts then falls back to the first section of
	 * the main list.
	 */
	private int SELECTED_CATEGORY = -1;
	/** The search word this listing was opened with, or null for its category. */
	private String filterWord;
	
	/**
	 * Holds at most one section; it keeps its previous value when the chosen id matches no section
	 * in the main list.
	 */
	public ArrayList<SectionItem> mObjects;
	public ProductsAdapter mProductsAdapter;
	public ProductsListView mListView;
	
	private LobsterButton txtPlaceOrder;
	
	public LinearLayout divToCart;
	public OxygenTextView topTotalSumContainer;
	
	/**
	 * getArguments must be non-null, so the fragment has to be created with an arguments bundle;
	 * missing keys give -1 and a null filter word.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setCategoryId(getArguments().getInt("SELECTED_CATEGORY", -1));
		setFilterWord(getArguments().getString("FILTER_WORD"));
		
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_products_listing, container, false);
		return root;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (ProductsListView) view.findViewById(R.id.pinned_header_list_view);
		divToCart = (LinearLayout) view.findViewById(R.id.divToCart);
		// Looked up in the activity's action bar rather than in this fragment's layout, so the
		// activity must be an ActionBarActivity with a custom view containing this id.
		topTotalSumContainer = (OxygenTextView) ((ActionBarActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.topTotalSumContainer);
		txtPlaceOrder = (LobsterButton)view.findViewById(R.id.txtPlaceOrder);
		txtPlaceOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ProductsActivity)getActivity()).openCart();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		populateProducts();
		toggleOrderButton();
	}
	
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d("FRAGML", "onHiddenChanged: " + String.valueOf(hidden));
	}
	
	public void setCategoryId(int category_id) {
		this.SELECTED_CATEGORY = category_id;
	}
	
	public void setFilterWord(String word) {
		this.filterWord = word;
	}
	
	
	/**
	 * Picks the section first, then either wraps it directly or runs searchProducts, and always
	 * builds a fresh ProductsAdapter so the list matches the current shared list and cart on every
	 * resume.
	 */
	public void populateProducts() {
		if (SELECTED_CATEGORY > -1) {
			for (SectionItem item: CommonUtilities.getMainProductsList()) {
				if (item.mCategory.id == SELECTED_CATEGORY) {
					mObjects = new ArrayList<SectionItem>();
					mObjects.add(item);
					break;
				}
			}
		} else {
			// primul item
			mObjects = new ArrayList<SectionItem>();
			mObjects.add(CommonUtilities.getMainProductsList().get(0));
		}
		
		if (mObjects != null) {
			// With a filter word the adapter gets the regrouped search result, which can hold
			// several sections, instead of the single chosen section.
			if (filterWord != null) {
				ArrayList<SectionItem> auxObjects = searchProducts(mObjects.get(0).mCategory.id);
				mProductsAdapter = new ProductsAdapter(getActivity(), auxObjects, auxObjects.size());
			} else {
				mProductsAdapter = new ProductsAdapter(getActivity(), mObjects, mObjects.size());
			}
			// Both branches install the new adapter; when a ProductsAdapter was already set, the
			// list is also told its data changed.
			if (mListView.getAdapter() instanceof ProductsAdapter) {
				mListView.setAdapter(mProductsAdapter);
				mProductsAdapter.notifyDataSetChanged();
			} else {
				mListView.setAdapter(mProductsAdapter);
			}
		}
	}
	
	/**
	 * Counts only cart items with a positive quantity, so a cart holding only zero-quantity lines
	 * hides the strip and total exactly like a null cart. For example, a total of 42.5 shows as
	 * "42.50 " followed by the cart's currency name.
	 */
	public void toggleOrderButton() {
		int cart_items = 0;
		
		if (CommonUtilities.CART != null) {
			if (CommonUtilities.CART.items.size() > 0) {
				for (CartItem item: CommonUtilities.CART.items) {
					if (item.quantity > 0) {
						cart_items++;
					}
				}
			}
		}
		
		if (cart_items > 0) {
			divToCart.setVisibility(View.VISIBLE);
			
			topTotalSumContainer.setText(String.format("%.2f %s", CommonUtilities.CART.total_price_with_transport, CommonUtilities.CART.getCurrencyName()));
			topTotalSumContainer.setVisibility(View.VISIBLE);
		} else {
			divToCart.setVisibility(View.GONE);
			topTotalSumContainer.setVisibility(View.GONE);
			topTotalSumContainer.setText("");
		}
	}
	
	/**
	 * Returns an empty list when the query finds nothing or throws.
	 */
	public ArrayList<SectionItem> searchProducts(int categoryId) {
		ArrayList<SectionItem> auxList = new ArrayList<SectionItem>();
		
		final QueryBuilder<ProductModel, Integer> builder = CommonUtilities.getDBHelper().getProductDao().queryBuilder();
		try {
			QueryBuilder<ProductModel, Integer> qb = builder;
			QueryBuilder<CategoryModel, Integer> categoryQb = CommonUtilities.getDBHelper().getCategoryDao().queryBuilder();
			categoryQb.orderBy("weight", true);
			// apostrofurile sunt dublate ca sa ramana in interiorul literalului SQL
			final String escapedFilterWord = filterWord.replace("'", "''");
			// Limits matches to the current restaurant, active products and its current menu
			// version, and the category join is ordered by weight.
			qb.where()
			.eq("rest_id", CommonUtilities.getGlobalRestaurant().id).and()
			.eq("status", true).and()
			.eq("menu_version", CommonUtilities.getGlobalRestaurant().menu_version).and()
			.raw("(products.name LIKE '%" + escapedFilterWord + "%'" +
					" OR products.description LIKE '%" + escapedFilterWord + "%')");

			qb.join(categoryQb);

			List<ProductModel> pList = CommonUtilities.getDBHelper().getProductDao().query(qb.prepare());
			if (pList != null) {
				if (pList.size() > 0) {
					// For each matched product every main section is scanned; the inner break
					// stops only at the first hit within a section, so a product listed in two
					// sections is added to both. Products A (category 1), B (2) and C (1) give [1:
					// A, C with count 2] and [2: B with count 1].
					for (ProductModel pProduct: pList) {
						// aducem item de produs si il adaugam intr-o categorie in buclele de jos

						// in lista de produse principala cautam
						for (int j = 0; j < CommonUtilities.getMainProductsList().size(); j++) {
							SectionItem item = CommonUtilities.getMainProductsList().get(j);
							CartItem cItem = new CartItem();
							
							for (int i = 0; i < item.mProducts.size(); i++) {
								final CartItem iCartItem = item.mProducts.get(i);
								
								if (pProduct.id == iCartItem.product.id) {
	
									boolean sectionItemFound = false;
									
									// cautam categoria din lista intermediara, nu cea principala
									for (SectionItem xItem: auxList) {
										if (xItem.mCategory.id == item.mCategory.id) {
											sectionItemFound = true;
											xItem.mProducts.add(iCartItem);
											xItem.mProductsNr++;
											
											break;
										}
									}
									
									if (!sectionItemFound) {
										final SectionItem newItem = new SectionItem();
										newItem.mCategory = item.mCategory;
										newItem.mProductsNr = 1;
										newItem.mProducts.add(iCartItem);
										auxList.add(newItem);
									}

									break;
								}
							}
						}
					}
					
					return auxList;
					
				}
			}
		} catch (SQLException e) {
			// The exception is only printed, and the method falls through to return the list
			// collected so far.
			e.printStackTrace();
		}
		
		return auxList;
	}

}
